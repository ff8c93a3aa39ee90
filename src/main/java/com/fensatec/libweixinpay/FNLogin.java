/*
 * Starts a login either through WeChat authorization or as a guest, and both paths end by queueing
 * a login mission through FNMissions, with an auth code or with an empty string. The WeChat path
 * registers a callback on the WeiXinPlugin singleton before it initializes the plugin and sends
 * the auth request. That order matters because the code WXBaseEntryActivity returns later reaches
 * that callback.
 */
package com.fensatec.libweixinpay;

import android.util.Log;

import com.fensatec.FNContext;
import com.fensatec.FNLoginHandler;
import com.fensatec.FNMissions;

import org.json.JSONException;
import org.json.JSONObject;

public class FNLogin {

    public static final int GustLogin = 1;
    public static final int WxLogin = 2;

    public static void Login(int loginType , FNLoginHandler callback){

        FNMissions.loginHandler = callback;

        if(loginType == WxLogin) {

            WeiXinPlugin.getInstance().setGetAuthCodeCallback(new WXGetAuthCodeHandler() {
                @Override
                public void onGetAuthCodeResult(JSONObject result) {
                    Log.d("MainActivity", "onGetAuthCodeResult: " + result.toString());
                    try {
                        // A result whose isSuccess is false queues no mission, and a missing key
                        // is only logged.
                        if (result.getBoolean("isSuccess")) {
                            FNMissions.addWxloginMissioin(result.getString("auth_code"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            WeiXinPlugin.getInstance().init(FNContext.getInstance().getApplicationContext());
            WeiXinPlugin.getAuthCode("snsapi_userinfo", "");
        } else {
            //游客登录
            FNMissions.addWxloginMissioin("");
        }
    }
}
