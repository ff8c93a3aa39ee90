/*
 * Checks the WeChat login and pay paths under Robolectric, where the WeChat app is not installed.
 * Each test starts a flow through FNLogin or the game's Pay, then feeds WeChat's answers straight
 * into the entry activities' onResp. It checks the result through the base class's helpers for
 * posted forms, log lines and awaited conditions. Handler results are collected in
 * CopyOnWriteArrayList because the test polls them with await while the handlers add to them.
 */
package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensatec.libweixinpay.FNLogin;
import com.fensatec.libweixinpay.WeiXinPlugin;
import com.teltavia.jxcq.tishenyi.SDKControl;
import com.teltavia.jxcq.tishenyi.wxapi.WXEntryActivity;
import com.teltavia.jxcq.tishenyi.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Login and pay through WeChat's SDK, WeChat itself not installed. */
public class WeChatTest extends AppTestBase {

    /** A guest login fills FNContext's ids from the reply and reaches the handler. */
    @Test
    public void guestLoginFillsTheIdsAndCallsTheHandler() throws Exception {
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        // A guest login has no WeChat code, so the login form carries an empty auth_code.
        FNLogin.Login(FNLogin.GustLogin, got::add);
        posted("/box/app/login", "auth_code", "");
        // The handler runs only after the server's reply arrives, so the test waits for it instead
        // of reading got at once.
        await(() -> got.size() == 1, "the login handler");
        JSONObject data = got.get(0);
        // The reply's fields are expected to be copied unchanged into FNContext's static ids.
        assertEquals(data.getString("openid"), FNContext.openid);
        assertEquals(data.getString("union_id"), FNContext.unionid);
        assertEquals(data.getString("mini_openid"), FNContext.miniOpenid);
        assertEquals(data.getString("guestid"), FNContext.guestId);
    }

    /** The auth request goes out before any pay; only a successful answer posts its code. */
    @Test
    public void wechatLoginPostsTheCodeWeChatAnswers() throws Exception {
        List<JSONObject> got = new CopyOnWriteArrayList<>();
        FNLogin.Login(FNLogin.WxLogin, got::add);
        // The log line is checked without waiting, so the auth request must go out within the
        // Login call itself.
        assertTrue(logged("WeiXinPlugin", "wx getAuthCode! scope : snsapi_userinfo"));

        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // Each answer gets a fresh activity, as WeChat would start one per answer.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(cancelled);
        SendAuth.Resp ok = new SendAuth.Resp();
        // errCode stays at its default 0, which the SDK treats as ERR_OK, so this answer counts as
        // a success.
        ok.code = "c0de";
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(ok);

        posted("/box/app/login", "auth_code", "c0de");
        await(() -> got.size() == 1, "the login handler");
        assertEquals(FNContext.openid, got.get(0).getString("openid"));
        // Exactly one login post shows that the cancelled answer posted nothing.
        assertEquals(1, count("/box/app/login"));
    }

    /** The order is posted; its prepay reply goes no further while WeChat can't pay. */
    @Test
    public void payPostsTheOrderAndStaysUnpaidWithoutWeChat() {
        SDKControl game = game();
        // zone_id and role_id are JSON numbers here but arrive in the form as the strings "3" and
        // "77", with trade_type APP added.
        game.Pay("{\"price\":\"6.00\",\"pid\":\"gem60\",\"title\":\"60 gems\",\"game_openid\":\"u1\",\"zone_id\":3,\"role_id\":77}");
        posted("/wxpay/v2/app_order", "price", "6.00", "pid", "gem60", "title", "60 gems",
                "game_openid", "u1", "zone_id", "3", "role_id", "77", "trade_type", "APP");
        // The support-check log shows the prepay reply was read; with no WeChat the check fails,
        // so the pay request is never sent.
        await(() -> logged("WeiXinPlugin", "check wx pay support"), "the order reply read");
        assertFalse(logged("WeiXinPlugin", "dopay send pay req"));
    }

    /** WeChat's pay answer reaches the game's handler; a failure is reported, its reply no login. */
    @Test
    public void payResultReachesTheHandlerAndFailuresAreReported() throws Exception {
        List<JSONObject> logins = new CopyOnWriteArrayList<>();
        // Logging in first lets the server know this guid, so its payfail reply carries user data;
        // the final size check shows that reply does not reach the login handler again.
        FNLogin.Login(FNLogin.GustLogin, logins::add);
        await(() -> logins.size() == 1, "the login handler");
        SDKControl game = game();
        game.Pay("{\"price\":\"1.00\",\"pid\":\"p1\"}");
        PayResp failed = new PayResp();
        // ERR_COMM is -1, so the report reads ret -1 and isSuccess false; the default 0 of the
        // second answer gives ret 1 and isSuccess true.
        failed.errCode = BaseResp.ErrCode.ERR_COMM;
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(failed);
        PayResp paid = new PayResp();
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(paid);

        assertTrue(logged("H5Client", "{\"isComplete\":true,\"isSuccess\":false,\"ret\":-1,\"resultInfo\":\"\"}"));
        assertTrue(logged("H5Client", "{\"isComplete\":true,\"isSuccess\":true,\"ret\":1,\"resultInfo\":\"\"}"));
        // getType 5 is the PayResp type for a WeChat pay command.
        posted("/box/app/payfail", "errCode", "-1", "getType", "5");
        drained();
        // A single payfail post shows that the successful answer reports nothing.
        assertEquals(1, count("/box/app/payfail"));
        assertEquals(1, logins.size());
    }

    /** The checks answer from the WeChat SDK: no WeChat here. */
    @Test
    public void wechatChecksAnswerFromTheSdk() {
        // init runs before the checks, which take their answer from the SDK.
        WeiXinPlugin.getInstance().init(app);
        assertFalse(WeiXinPlugin.isWXAppInstalled());
        assertFalse(WeiXinPlugin.checkWXPaySupport());
    }
}
