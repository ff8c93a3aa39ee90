/*
 * Callback that receives the JSON authorization result that WXBaseEntryActivity builds and
 * WeiXinPlugin forwards.
 */
package com.fensatec.libweixinpay;

import org.json.JSONObject;

public interface WXGetAuthCodeHandler {
	public void onGetAuthCodeResult(JSONObject result);
}
