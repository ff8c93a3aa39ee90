/*
 * Exposes static entry points, kept from shrinking by @Keep, that log their arguments and forward
 * each call unchanged to the FNAnalysis held by the FNContext singleton, so callers need no object
 * reference. onLoadComplete maps to onLoadingComplete, and every other method has the same name on
 * FNAnalysis.
 */
package com.fensatec;

import androidx.annotation.Keep;

import com.fensatec.logger.FNLogger;
import com.fensatec.logger.IFNLogger;

@Keep
public class FNAnalysisStaticInterface {
    private static final IFNLogger logger =  FNLogger.getLogger(FNAnalysisStaticInterface.class);

    public static void onLoadComplete() {
        logger.debug("onLoadComplete");
        FNContext.getInstance().getAnalysis().onLoadingComplete();
    }

    public static void onPlayerLogin(final String gameAccountId, final String gameRoleId,
                                     final int gameZoneId, final int gameRoleGender,
                                     final int gameRoleLevel) {
        // Logs zone and gender, which FNAnalysis.onPlayerLogin does not log. The gender arrives
        // there as its role parameter and goes into the player UID mission.
        logger.debug("onPlayerLogin " + gameAccountId + " " + gameRoleId + " " + gameZoneId + " " + gameRoleGender + " " + gameRoleLevel);
        FNContext.getInstance().getAnalysis().onPlayerLogin(gameAccountId, gameRoleId, gameZoneId, gameRoleGender, gameRoleLevel);
    }

    public static void onPlayerLevelUp(final int newGameRoleLevel) {
        logger.debug("onPlayerLevelUp " + newGameRoleLevel);
        FNContext.getInstance().getAnalysis().onPlayerLevelUp(newGameRoleLevel);
    }

    /**
     * The parameters stay a string here. Parsing happens in FNAnalysis.onLogEvent, where bad JSON
     * becomes null parameters.
     */
    public static void onLogEvent(final int eventId, final String jsonParameters) {
        logger.debug("onLogEvent " + eventId + " " + jsonParameters);
        FNContext.getInstance().getAnalysis().onLogEvent(eventId, jsonParameters);
    }

    public static void onADVideoButtonShow(String placement) {
        logger.debug("onADVideoButtonShow " + placement);
        FNContext.getInstance().getAnalysis().onADVideoButtonShow(placement);
    }

    public static void onADVideoPlayStart(String adNetwork, String placement) {
        logger.debug("onADVideoPlayStart " + adNetwork + " " + placement);
        FNContext.getInstance().getAnalysis().onADVideoPlayStart(adNetwork, placement);
    }

    public static void onADVideoPlayComplete(String adNetwork, String placement) {
        logger.debug("onADVideoPlayComplete " + adNetwork + " " + placement);
        FNContext.getInstance().getAnalysis().onADVideoPlayComplete(adNetwork, placement);
    }

    public static void onPlayerLogout() {
        logger.debug("onPlayerLogout");
        FNContext.getInstance().getAnalysis().onPlayerLogout();
    }
}
