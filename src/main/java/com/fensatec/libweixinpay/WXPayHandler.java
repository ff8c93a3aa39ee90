/*
 * Callback that gets a payment result as a JSON object.
 */
package com.fensatec.libweixinpay;

import org.json.JSONObject;

public interface WXPayHandler {
	public void onPayResultHandler(JSONObject result);
}
