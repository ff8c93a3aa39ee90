/*
 * Receives the WeChat SDK's payment response and builds a JSON result with isComplete, isSuccess,
 * ret and an empty resultInfo. It passes that result to WeiXinPlugin.payResult for the registered
 * WXPayHandler. A failed payment is also queued as a fail-report mission carrying the error code
 * and the response type. The activity depends on WeiXinPlugin.init having created the IWXAPI.
 */
package com.fensatec.libweixinpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fensatec.FNMissions;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayBaseEntryActivity extends Activity implements IWXAPIEventHandler {

	public static final String TAG = "WXPayEntryActivity";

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
		
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "pay result: " + resp.errCode + "  type: " + resp.getType());
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			Log.d(TAG, " type == COMMAND_PAY_BY_WX");
			JSONObject result = new JSONObject();
			
			try {
				// isComplete is true for every pay response, so it shows that WeChat replied
				// rather than what the outcome was.
				result.put("isComplete", true);
				if(resp.errCode == 0){
					result.put("isSuccess", true);
					// ret mirrors isSuccess as 1 or -1: errCode 0 gives true and 1, and errCode -2
					// gives false and -1.
					result.put("ret", 1);
				}else{
					result.put("isSuccess", false);
					result.put("ret", -1);
				}
				result.put("resultInfo", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			WeiXinPlugin.getInstance().payResult(result);

			// The failure report is queued after the handler has been notified, and only for
			// nonzero codes.
			if(resp.errCode !=0) {
				//失败时 错误上报
				FNMissions.addPayFailReportMissioin(resp.errCode,resp.getType());
			}
		}
		finish();
	}
}
