package com.teltavia.jxcq.tishenyi.wxapi;

import com.fensatec.libweixinpay.WXBaseEntryActivity;

/**
 * 微信登录回调必须放这个包名路径下 不要改变
 */
public class WXEntryActivity extends WXBaseEntryActivity {
}
