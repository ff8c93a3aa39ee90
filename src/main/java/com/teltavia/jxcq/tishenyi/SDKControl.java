/*
 * Bridges the app to several SDKs. The constructor starts crash reporting, registers for push and
 * caches the analytics context and its analysis object. The Report methods parse JSON strings into
 * typed fields and forward them to that context. Pay sets up the WeiXin pay plugin with callbacks
 * that only log, then places the order.
 */
package com.teltavia.jxcq.tishenyi;

import android.app.Activity;

import com.fensatec.FNAnalysis;
import com.fensatec.FNContext;
import com.fensatec.libtpns.TPNSBridge;
import com.fensatec.libweixinpay.WXGetAuthCodeHandler;
import com.fensatec.libweixinpay.WXPayHandler;
import com.fensatec.libweixinpay.WeiXinPlugin;
import com.tencent.bugly.crashreport.CrashReport;
import com.teltavia.jxcq.tishenyi.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKControl {
	/**
	 * Set by the constructor, so GetInstence returns null until an SDKControl is built, and the
	 * most recently built instance after that.
	 */
	static SDKControl m_Inst = null;
	Activity m_Activity = null;
	FNContext m_fnCtx = null;
	FNAnalysis m_analysis = null;


	public SDKControl(Activity activity){
		m_Activity = activity;
		m_Inst = this;
		CrashReport.initCrashReport(m_Activity.getApplicationContext());
		TPNSBridge.sharedInstance(m_Activity).registerPush();

		m_fnCtx = FNContext.getInstance();
		m_analysis = m_fnCtx.getAnalysis();
	}

	public static SDKControl GetInstence(){
		return m_Inst;
	}

	public void ReportPlayerLogin(String jsonStr){

		try {
			JSONObject jsonObject=new JSONObject(jsonStr);
			// A missing key or a value of the wrong type throws JSONException, which is caught
			// below, so no login is reported. Example input:
			// {"loginType":"a","uid":"7","zoneId":1,"roleId":2,"level":3}.
			m_fnCtx.onPlayerLogin(
					jsonObject.getString("loginType"),
					jsonObject.getString("uid"),
					jsonObject.getInt("zoneId"),
					jsonObject.getInt("roleId"),
					jsonObject.getInt("level")
			);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void ReportLevel(int lv){
		m_fnCtx.onPlayerLevelUp(lv);
	}

	public void ReportStartTime(){
		m_fnCtx.onLoadingComplete();
	}

	public void ReportLogEvent(String jsonStr){

		try {
			JSONObject jsonObject=new JSONObject(jsonStr);
			// Needs an int "step" and a string "jsonParam". The inner JSON is passed on as text,
			// not parsed.
			m_analysis.onLogEvent(
					jsonObject.getInt("step"),
					jsonObject.getString("jsonParam")
			);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void Pay(String jsonStr){
		// The init call and both callbacks are set again on every Pay call. The callbacks only log
		// what they receive.
		WeiXinPlugin.getInstance().init(m_Activity);
		JSONObject json = null;
		try {
			// If parsing fails, json stays null and the order call below still runs with it.
			json = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		WeiXinPlugin.getInstance().setGetAuthCodeCallback(new WXGetAuthCodeHandler(){
			@Override
			public void onGetAuthCodeResult(JSONObject jsonRes) {
				LogUtil.d("onGetAuthCodeResult: "+jsonRes.toString());
			}
		});
		WeiXinPlugin.getInstance().setWXPayCallback(new WXPayHandler(){
			@Override
			public void onPayResultHandler(JSONObject jsonRes) {
				LogUtil.d("onPayResultHandler: "+jsonRes.toString());
			}
		});
		WeiXinPlugin.getInstance().order(json);

	}
}
