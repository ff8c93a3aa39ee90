/*
 * Callbacks that a plugin implements: the optional and required permissions it declares,
 * application and launch-activity lifecycle events, and player events for loading done, register,
 * login with zone, role and level, logout and level-up.
 */
package com.fensatec;

public interface IFNPlugin{
        String[] getOptionalPermissions();
        String[] getRequiredPermissions();

        void onLifecycleApplicationCreate();

        void onLifecycleLaunchActivityCreate();
        void onLifecycleLaunchActivityStart();
        void onLifecycleLaunchActivityStop();
        void onLifecycleLaunchActivityResume();
        void onLifecycleLaunchActivityPause();

        void onLoadingComplete();
        void onPlayerRegister(String openid, String accountShowName);
        void onPlayerLogin(String openid,String accountShowName,int zoneId,int roleId,int level);
        void onPlayerLogout();
        void onPlayerLevelUp(int level);
}
