/*
 * Holds the analysis providers and the timing fields the activity callbacks fill in, and turns
 * game events into provider callbacks and FNMissions report tasks. Providers are added directly or
 * created by registered factories when addProviderFromFactory runs, and each added provider is
 * also passed to FNContext as a plugin. Log and ad-video events go to every provider in list order
 * before a mission is queued. Player register, login and level-up only queue missions.
 */
package com.fensatec;

import android.content.Context;

import com.fensatec.logger.FNLogger;
import com.fensatec.logger.IFNLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FNAnalysis {

    private static final IFNLogger logger =  FNLogger.getLogger(FNAnalysis.class);

    protected FNContext fnCtx ;
    protected Context appCtx;

    public interface IProviderHandler {
        void handleProvider(IAnalysisProvider provider);
    }

    protected List<IAnalysisProvider> providers = new ArrayList<>();

    /**
     * Epoch milliseconds written by FNActivityLifecycleCallbacks. Zero means not yet recorded.
     */
    public long gameLaunchTime = 0;
    public long gameStartTime = 0;
    public long appLoadDuration = 0;
    public long lastResumeTime = 0;
    public long lastPauseTime = 0;
    
    // 扩展的AnalysisProvider 工厂
    public interface IAnalysisProviderFactory {
        IAnalysisProvider create(FNContext context);
    }
    
    /**
     * A set, so registering the same factory twice keeps one copy. Iteration order is unspecified.
     */
    Set<IAnalysisProviderFactory> analysisProviderFactories = new HashSet<>();

    public FNAnalysis(final FNContext fnCtx) {
        this.fnCtx = fnCtx;
        this.appCtx = fnCtx.getApplicationContext();
    }

    // 注册AnalysisProvider工厂
    public void addAnalysisFactory(IAnalysisProviderFactory factory) {
        analysisProviderFactories.add(factory);
    }
    
    // 根据工厂添加AnalysisProvider
    public void addProviderFromFactory() {
        // Each call asks every factory again. A null result is skipped, and a provider already in
        // the list is not listed twice.
        for (IAnalysisProviderFactory factory : analysisProviderFactories) {
            IAnalysisProvider provider = factory.create(fnCtx);
            if (provider != null) {
                addAnalysisProvider(provider);
            }
        }
    }
    
    public void addAnalysisProvider(final IAnalysisProvider provider) {
        // Duplicates are kept out of the list by equals, but addPlugin is still called every time,
        // even for a provider already present.
        if (!providers.contains(provider)) {
            providers.add(provider);
        }
        fnCtx.addPlugin(provider);
    }

    public void forEachProviders(final IProviderHandler handler) {
        // The size is read on every pass, so a provider added by a handler also receives the same
        // event.
        for (int n = 0; n < providers.size(); n++) {
            final IAnalysisProvider provider = providers.get(n);
            handler.handleProvider(provider);
        }
    }

    public void onLoadingComplete() {
        logger.debug("onLoadingComplete");
        final long curTime = new Date().getTime();
        // Counts only a recorded launch less than 60000 ms old. For example, launched at 1000 and
        // completed at 9500 gives 8500 ms. A gap of 60000 or more leaves appLoadDuration
        // unchanged.
        if (gameLaunchTime != 0 && ((curTime - gameLaunchTime) < 60000)) {
            appLoadDuration = curTime - gameLaunchTime;
            logger.debug("game loading duration: " + appLoadDuration + "ms");
        }
    }

    public void onPlayerRegister(final String gameAccountId, final String gameRoleId) {
        logger.debug("onPlayerRegister(" + gameAccountId + ", " + gameRoleId + ")");
        // Reports appLoadDuration, which is still zero if loading never completed within the
        // window.
        FNMissions.addAppLoadTimeReportMission(appLoadDuration);
    }

    public void onPlayerLogin(final String gameAccountId, final String gameRoleId,
                            final int gameZoneId, final int role, final int gameRoleLevel) {
        logger.debug("onPlayerLogin(" + gameAccountId + ", " + gameRoleId + ", " + gameRoleLevel + ")");
        FNMissions.addAppLoadTimeReportMission(appLoadDuration);
        FNMissions.addPlayerUIDReportMission(gameRoleId, gameZoneId, role);
    }

    public void onPlayerLevelUp(final int newGameRoleLevel) {
        logger.debug("onPlayerLevelUp(" + newGameRoleLevel + ")");
        FNMissions.addPlayerLevelReportMission(newGameRoleLevel);
    }

    public void onPlayerLogout() {
        logger.debug("onPlayerLogout()");
    }

    public void onLogEvent(final int eventId, final String jsonParameters) {
        logger.debug("onLogEvent(" + eventId + ", " + jsonParameters + ")");
        JSONObject jsonParams = null;
        // Anything thrown while parsing is swallowed, so providers get null parameters and the
        // mission is still queued.
        try {
            jsonParams = new JSONObject(jsonParameters);
        } catch(Throwable ignored) {
        }
        final JSONObject params = jsonParams;
        forEachProviders(provider -> {
            provider.onLogEvent(eventId, params);
        });
        // The mission takes the ids stored on FNMissions, not anything from the JSON parameters.
        FNMissions.addEventReportMission(String.valueOf(eventId), FNMissions.openID, FNMissions.zoneId, FNMissions.roleId);
    }

    public void onADVideoButtonShow(String placement) {
        logger.debug("onADVideoButtonShow()");
        forEachProviders(provider -> {
            provider.onADVideoButtonShow(placement);
        });
        FNMissions.addAdVideoButtonShowReportMission(placement);
    }

    public void onADVideoPlayStart(String adNetwork, String placement) {
        logger.debug("onADVideoPlayStart()");
        forEachProviders(provider -> {
            provider.onADVideoPlayStart(adNetwork, placement);
        });
        FNMissions.addAdVideoPlayStartReportMission(adNetwork, placement);
    }

    public void onADVideoPlayComplete(String adNetwork, String placement) {
        logger.debug("onADVideoPlayComplete()");
        forEachProviders(provider -> {
            provider.onADVideoPlayComplete(adNetwork, placement);
        });
        FNMissions.addAdVideoPlayCompleteReportMission(adNetwork, placement);
    }
}
