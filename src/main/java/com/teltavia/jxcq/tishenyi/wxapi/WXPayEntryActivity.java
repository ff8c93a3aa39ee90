package com.teltavia.jxcq.tishenyi.wxapi;

import com.fensatec.libweixinpay.WXPayBaseEntryActivity;

/**
 * 微信支付回调必须放这个包名路径下 不要改变
 */
public class WXPayEntryActivity extends WXPayBaseEntryActivity {
}
