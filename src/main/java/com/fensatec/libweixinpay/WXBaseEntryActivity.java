/*
 * Receives the WeChat SDK's response to an authorization request and turns it into a JSON object
 * with isSuccess and auth_code. It hands that object to WeiXinPlugin.authResult, which forwards it
 * to the callback FNLogin registered. It uses the IWXAPI that WeiXinPlugin.init creates, so init
 * must have run before this activity starts.
 */
package com.fensatec.libweixinpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXBaseEntryActivity extends Activity implements IWXAPIEventHandler {

	public static final String TAG = "WXEntryActivity";

    private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WeiXinPlugin.getInstance().getIWXAPI();
		api.handleIntent(this.getIntent(), this);
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Keeps getIntent() pointing at the newest intent when the activity is reused instead of
		// recreated.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "log result: " + resp.errCode + "  type: " + resp.getType());
		if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH){
			Log.d(TAG, " type == COMMAND_SENDAUTH");
			// The cast is safe only inside this branch, where the type check guarantees a SendAuth
			// response.
			SendAuth.Resp webret = (SendAuth.Resp)resp;
			String code = webret.code;
			
			JSONObject ret = new JSONObject();
			
			try {
				// Only errCode 0 counts as success, but the returned code is put in either case.
				if(resp.errCode == 0){
					ret.put("isSuccess", true);
				}else{
					ret.put("isSuccess", false);
				}
				ret.put("auth_code", code);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			WeiXinPlugin.getInstance().authResult(ret);
		}
		// Finishes after any response, including types other than SENDAUTH, so the activity always
		// closes once WeChat replies.
		finish();
	}
}
