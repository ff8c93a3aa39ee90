/*
 * Declares a callback that receives the login result as a JSONObject.
 */
package com.fensatec;

import org.json.JSONObject;

public interface FNLoginHandler {
    void onLoginSuccess(JSONObject authInfo);
}
