/*
 * Holds the process-wide WeChat IWXAPI and ties login and payment together. init registers the app
 * id, and getAuthCode sends an authorization request. order posts a form-encoded order on a
 * background thread with up to three attempts, then turns a ret 0 reply into a PayReq through
 * doPay. The entry activities call authResult or payResult to reach the handlers set with
 * setGetAuthCodeCallback and setWXPayCallback. The static api field is null until init runs, and
 * the static helpers dereference it, so they throw NullPointerException if called earlier.
 */
package com.fensatec.libweixinpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.fensatec.FNContext;
import com.fensatec.util.FNUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinPlugin {

	private static final String TAG = "WeiXinPlugin";
	
	/**
	 * Upper bound on POST attempts in order; any attempt index past the timeout array uses a
	 * 5-second fallback.
	 */
	private int maxRetryTimes = 3;
	/**
	 * Attempt i waits ConnectionTimeoutConfigs[i] seconds for connect and again for read, so the
	 * three attempts allow 2, 5 and 9 seconds.
	 */
	private int[] ConnectionTimeoutConfigs = { 2, 5, 9 };

	
	/**
	 * Written by init and read by every static helper and by both entry activities.
	 */
	public static IWXAPI api;
	private static boolean isInited;
	private static WeiXinPlugin instance;

	private WeiXinPlugin() {

	}

	/**
	 * Creates the single instance lazily, taking the lock only while it is still null.
	 */
	public static WeiXinPlugin getInstance() {
		if (instance == null) {
			synchronized (WeiXinPlugin.class) {
				if(instance == null) {
					instance = new WeiXinPlugin();
				}
			}
		}
		return instance;
	}
	
	public void init(final Context context) {
		// FNLogin calls init on every WeChat login, but only the first call registers the app and
		// the refresh receiver; the flag is set before the work, so a failed registration is not
		// retried by calling init again.
		if (isInited) return;
		
		isInited = true;
		// The id is read by FNUtils under the key FN_APP_ID, and the receiver below captures it,
		// so re-registration uses the same id.
		String appId = FNUtils.getApplicationMetaData("FN_APP_ID");
		api = WXAPIFactory.createWXAPI(context, appId, true);
		boolean isSuccess = api.registerApp(appId);
		Log.d(TAG, "api.registerApp ConstantsAPI:"+appId);
		// Re-registers the app each time WeChat broadcasts ACTION_REFRESH_WXAPP.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// 将该app注册到微信
				api.registerApp(appId);
			}
		}, new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP));
		Log.d(TAG, isSuccess ? "success" : "fail");
	}

	/************************************
	 * weixin api
	 *****************************************/

	public IWXAPI getIWXAPI() {
		return api;
	}

	/**
	 * 微信检查
	 */
	public static boolean checkWXPaySupport() {
		Log.d(TAG, "----> check wx pay support !");
		// Pay is supported only when the installed WeChat reports an API level at or above
		// PAY_SUPPORTED_SDK_INT; doPay returns silently when it is not.
		return api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT;
	}

	public static boolean isWXAppInstalled() {
		return api.isWXAppInstalled();
	}

	public static void getAuthCode(String scope, String state) {
		// The reply arrives later in WXBaseEntryActivity.onResp, not as a return value, so the
		// auth callback must be set before this call.
		SendAuth.Req req = new SendAuth.Req();
		req.scope = scope;
		req.state = state;
		api.sendReq(req);
		Log.d(TAG, "----> wx getAuthCode! scope : " + scope);
	}

	public static void doShare(int scene, String title, String desc, String url) {
	}
	
	
	/**
	 * 获得授权code的回调函数
	 */
	private WXGetAuthCodeHandler getAuthCodehandler; 

	/**
	 * Replaces any earlier handler, so only the latest one receives authResult.
	 */
	public void setGetAuthCodeCallback(WXGetAuthCodeHandler callback){
		getAuthCodehandler = callback;
	}
	
	/**
	 * 获取授权code后的回调函数
	 */
	public void authResult(JSONObject result){
		// With no handler set, the auth result is dropped.
		if(getAuthCodehandler != null){
			
			getAuthCodehandler.onGetAuthCodeResult(result);
		}
	}

	/******************** 微信支付********************************/
	
	/**
	 * 创建订单
	 */
	public void order(final JSONObject json) {

		// The HTTP work runs on a new thread because Android forbids network calls on the main
		// thread. order returns at once, and its outcome shows only through doPay and the pay
		// callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String gameOpenId = "";
				String zoneId = "";
				String roleId = "";
				String modelId = "";
				String packageId = "";
				String price = "";
				String params = "";
				String title = "";
				String desc = "";
				String pid = "";

				// A missing key leaves its field as an empty string; a JSONException stops the
				// reads and leaves the later fields empty.
				try {
					if (json.has("price")) {
						price = json.getString("price");
					}
					if (json.has("params")) {
						params = json.getString("params");
					}
					if (json.has("title")) {
						title = json.getString("title");
					}
					if (json.has("desc")) {
						desc = json.getString("desc");
					}
					if (json.has("pid")) {
						pid = json.getString("pid");
					}
					if (json.has("game_openid")) {
						gameOpenId = json.getString("game_openid");
					}
					if (json.has("zone_id")) {
						zoneId = json.getString("zone_id");
					}
					if (json.has("role_id")) {
						roleId = json.getString("role_id");
					}
					if (json.has("model_id")) {
						modelId = json.getString("model_id");
					}
					if (json.has("package_id")) {
						packageId = json.getString("package_id");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A HashMap keeps no fixed order, so the field order in the POST body is not fixed
				// either.
				Map<String, String> paramsMap = new HashMap<>();
				paramsMap.put("game_appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
				paramsMap.put("game_openid", gameOpenId);
				paramsMap.put("zone_id", zoneId);
				paramsMap.put("role_id", roleId);
				paramsMap.put("model_id", modelId);
				paramsMap.put("package_id", packageId);
				paramsMap.put("price", price);
				paramsMap.put("params", params);
				paramsMap.put("title", title);
				paramsMap.put("desc", desc);
				paramsMap.put("pid", pid);

				paramsMap.put("networkType", FNUtils.getNetworkType());
				paramsMap.put("model", Build.MODEL);
				paramsMap.put("brand", Build.BRAND);
				paramsMap.put("manufacturer", Build.MANUFACTURER);
				paramsMap.put("os", Build.VERSION.RELEASE);
				paramsMap.put("version", FNUtils.getAppVersionName());
				// Identifiers that are null are left out of the body because encodePostParam skips
				// null values.
				paramsMap.put("oaid", FNContext.oaid);
				paramsMap.put("vaid", FNContext.vaid);
				paramsMap.put("aaid", FNContext.aaid);
				paramsMap.put("guid", FNContext.guid);
				paramsMap.put("emulator", FNContext.isEmulator ? "1" : "0");
				paramsMap.put("sdkVersion", FNUtils.getApplicationMetaData("FN_VERSION"));
				paramsMap.put("trade_type", "APP");
				// 固定 APP WAP JSAPI NATIVE
				boolean isSuccess = false;

				String result = null;

				// The endpoint is the FN_CGI_PREFIX meta-data value followed by
				// /wxpay/v2/app_order.
				String cgi = FNUtils.getApplicationMetaData("FN_CGI_PREFIX")+"/wxpay/v2/app_order";
				Log.d("[FN][HTTP]", "post -> " + cgi);
				// Each attempt opens a new connection. A non-200 status or any exception moves on
				// to the next attempt with a longer timeout, and after three failures result stays
				// null.
				for (int i = 0; i < maxRetryTimes; i++) {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(cgi).openConnection();
						conn.setRequestMethod("POST");
						// Attempt 0 waits 2000 ms, attempt 1 waits 5000 ms and attempt 2 waits
						// 9000 ms.
						conn.setConnectTimeout(1000 *(i < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[i] : 5 ));
						conn.setReadTimeout(1000 *(i < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[i] : 5 ));

						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
						conn.setRequestProperty("Cache-Control", "no-cache");
						conn.setInstanceFollowRedirects(true);

						OutputStream os = conn.getOutputStream();
						os.write(encodePostParam(paramsMap));
						os.flush();

						int responseCode = conn.getResponseCode();

						// Only HTTP 200 counts; the body is read line by line and joined without
						// the line breaks.
						if (responseCode == HttpURLConnection.HTTP_OK) {
							StringBuffer data = new StringBuffer();

							InputStream is = conn.getInputStream();
							BufferedReader rd = new BufferedReader(new InputStreamReader(is));
							String line;
							while ((line = rd.readLine()) != null) {
								data.append(line);
							}
							result = data.toString();
							Log.d(TAG, "received: " + result);
							isSuccess = true;
							// Retrying stops at the first 200 response.
							break;
						} else {
							Log.d(TAG, "http request status code: " + responseCode);
						}
						conn.disconnect();
					} catch (Exception e) {
						Log.d(TAG, e.getMessage(), e);
					}
				}
				// Runs on the worker thread, so doPay's sendReq is also made off the main thread.
				onResult(isSuccess, result);
			}
		}).start();
	}

	private void onResult(boolean isSuccess, String result) {		
		// A network failure ends the flow without notifying the pay handler.
		if (!isSuccess) return;
		
		try {
			JSONObject ret = new JSONObject(result);
			int retcode = ret.getInt("ret");
			// Only ret 0 goes on to payment; any other code is ignored, and a missing data field
			// throws a JSONException that is only logged.
			switch (retcode) {
			case 0:
				JSONObject data = ret.getJSONObject("data");
				String appId = data.getString("appid");
				String partnerId = data.getString("partnerid");
				String prepayId = data.getString("prepayid");
				String pack = data.getString("package");
				String nonceStr = data.getString("noncestr");
				String timeStamp = data.getString("timestamp");
				String sign = data.getString("sign");
				String extData ="";

				// extData is optional and defaults to an empty string, while each other field is
				// required.
				if(data.has("extData")){
					extData = data.getString("extData");
				}

				doPay(appId, partnerId, prepayId, nonceStr, timeStamp, pack, sign,extData);

				break;

			default:
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an application/x-www-form-urlencoded body and URL-encodes each key and value in
	 * UTF-8, so title "a b" becomes title=a+b.
	 */
	private byte[] encodePostParam(Map<String, String> params) {
		try {
			StringBuilder sb = new StringBuilder();
			for (String key : params.keySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				if (key == null) {
					continue;
				}
				String obj = params.get(key);
				if (obj == null) {
					continue;
				}
				sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(obj, "UTF-8"));
			}
			String data = sb.toString();
			Log.d(TAG, "post params: " + data);
			return data.getBytes("UTF-8");
		} catch (Throwable e) {
			// Encoding errors are rethrown unchecked; inside order, the retry loop's catch takes
			// them and counts the attempt as failed.
			throw new RuntimeException(e);
		}
	}
	
    public static void doPay(final String appId,final String partnerId, final String prepayId, final String nonceStr, final String timeStamp, final String pack,final String sign,final String extData) {

        // Without pay support the request is dropped, and no result reaches the pay handler.
        if(!checkWXPaySupport()){
            return;
        }
		Log.d(TAG, "dopay send pay req");
		PayReq payreq = new PayReq();
		payreq.appId = appId;
		payreq.partnerId = partnerId;
		payreq.prepayId = prepayId;
		payreq.nonceStr = nonceStr;
		payreq.timeStamp = timeStamp;
		payreq.packageValue = pack;
		payreq.sign = sign;
		payreq.extData = extData;
		// The result comes back later through WXPayBaseEntryActivity.onResp.
		api.sendReq(payreq);
	}

	/**
	 * 支付结果回调 handler
	 */
	private WXPayHandler payhandler;

	/**
	 * 设置支付结果回调
	 */
	public void setWXPayCallback(WXPayHandler callback){
		// Replaces any previous handler, so payResult from WXPayBaseEntryActivity reaches only the
		// latest one.
		payhandler = callback;
		Log.d(TAG, "setWXPayCallback");
	}
	
	/**
	 * 支付完成后的回调接口
	 */
	public void payResult(JSONObject result){
		Log.d(TAG, "payResult: "+ result.toString());
		// With no handler set, the result is only logged.
		if(payhandler != null){
			Log.d(TAG, "payResult not null");
			payhandler.onPayResultHandler(result);
		}else{
			Log.d(TAG, "payResult is null");
		}
	}
}
