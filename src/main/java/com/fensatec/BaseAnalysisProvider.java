/*
 * Gives analysis providers a base in which every lifecycle, player and ad-video callback does
 * nothing and both permission lists are empty, so a subclass overrides only what it needs. The
 * constructor stores the shared FNContext and its application context for subclasses to use.
 */
package com.fensatec;

import android.content.Context;

import com.fensatec.logger.FNLogger;
import com.fensatec.logger.IFNLogger;

import org.json.JSONObject;

public abstract class BaseAnalysisProvider implements IAnalysisProvider {
    /**
     * The logger is tagged with the runtime subclass, because getClass() runs on the instance
     * being built, not on this base class.
     */
    protected final IFNLogger logger = FNLogger.getLogger(this.getClass());
    protected FNContext fnCtx;
    protected Context appCtx;

    public BaseAnalysisProvider(final FNContext fnCtx) {
        logger.verbose("constructor");

        this.fnCtx = fnCtx;
        // A null FNContext fails here with a NullPointerException, so providers always hold a
        // context.
        this.appCtx = fnCtx.getApplicationContext();
    }

    @Override
    public void onLifecycleApplicationCreate() {

    }

    @Override
    public void onLifecycleLaunchActivityCreate() {

    }

    @Override
    public void onLifecycleLaunchActivityStart() {

    }

    @Override
    public void onLifecycleLaunchActivityResume() {

    }

    @Override
    public void onLifecycleLaunchActivityPause() {

    }

    @Override
    public void onLifecycleLaunchActivityStop() {

    }

    @Override
    public void onLoadingComplete() {

    }

    @Override
    public void onPlayerRegister(String gameAccountId, String gameRoleId) {

    }

    @Override
    public void onPlayerLogin(String gameAccountId, String gameRoleId, int gameZoneId, int gameRoleGender, int gameRoleLevel) {

    }

    @Override
    public void onPlayerLevelUp(int newGameRoleLevel) {

    }

    @Override
    public void onPlayerLogout() {

    }

    @Override
    public void onLogEvent(int eventId, JSONObject parameters) {

    }

    @Override
    public void onADVideoButtonShow(String placement) {

    }

    @Override
    public void onADVideoPlayStart(String adNetwork, String placement) {

    }

    @Override
    public void onADVideoPlayComplete(String adNetwork, String placement) {

    }

    @Override
    public String[] getRequiredPermissions() {
        // Returning empty arrays rather than null lets a subclass that needs no permissions leave
        // both methods alone.
        return new String[0];
    }

    @Override
    public String[] getOptionalPermissions() {
        return new String[0];
    }
}
