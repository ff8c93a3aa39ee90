/*
 * Queues statistics, login, account and payment-failure requests as missions on one shared deque,
 * and hands that deque to a FNMissionRunner that runRunner starts on the first add call. Each add
 * method builds an anonymous SendHttpRequestMission whose onPrepareParam fills the request fields.
 * Login, account, pay-fail and player-ID requests go to the front of the deque, and every other
 * report goes to the back. A mission's perform builds its base parameters when it is sent, not
 * when it is queued, so it reads the static openID, zoneId and roleId at that moment. Replies to
 * the login and account requests write into FNContext and into isNew and isReportOpenid, which
 * later event reports read.
 */
package com.fensatec;

import android.os.Build;
import android.util.Log;

import com.fensatec.logger.FNLogger;
import com.fensatec.logger.IFNLogger;
import com.fensatec.util.FNUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

public class FNMissions {
    private final static IFNLogger logger = FNLogger.getLogger(FNMissions.class);
    /**
     * Only the WeChat login mission calls this, and only when the reply has ret 0. If it is still
     * null then, the NullPointerException is caught and logged, and the login result is dropped.
     */
    public static FNLoginHandler loginHandler;
    /**
     * Set only by addPlayerUIDReportMission. Missions that were queued before a change but are
     * sent after it carry the new value in their base parameters.
     */
    public static String openID;
    /**
     * Filled from the account reply. Until that reply arrives it stays false, so event reports
     * sent earlier carry "0".
     */
    public static boolean isNew;
    public static boolean isReportOpenid;
    /**
     * zoneId and roleId stay 0 until addPlayerUIDReportMission runs. The base map sends them as
     * decimal strings.
     */
    public static int zoneId;
    public static int roleId;

    /**
     * Set before the account request is even sent, so the account is queried at most once while
     * this class is loaded, even if that request fails.
     */
    public static boolean isAccountFinished = false;

    // 任务队列
    static BlockingDeque<IMission> queue = new LinkedBlockingDeque<IMission>();
    /**
     * The runner gets the same deque that the add methods push into. It is built when the class
     * loads but does nothing until runRunner starts it.
     */
    static FNMissionRunner runner = new FNMissionRunner(queue);

    // 任务执行器是否已经执行
    static boolean isRunnerRuned = false;

    /**
     * Starts the runner on the first call and does nothing after that, so every add method can
     * call it after queuing.
     */
    static void runRunner(){
        if(!isRunnerRuned) {
            isRunnerRuned = true;
            runner.start();
        }
    }

    /**
     * 上报玩家登录信息
     * @param openID 玩家ID
     */
    public static void addPlayerUIDReportMission(String openID,int zoneId,int roleId) {
        // These are stored before queuing, so this report and any later-sent mission use them in
        // the base map. addFirst then puts the report ahead of everything already waiting.
        FNMissions.openID = openID;
        FNMissions.zoneId = zoneId;
        FNMissions.roleId = roleId;
        // 优先运行玩家上报
        queue.addFirst(
                new SendHttpRequestMission("/stats_sdk_new", 5) {
                    @Override
                    public void onPrepareParam(Map<String, String> param) {
                        param.put("report_type", "openId");
                        param.put("type", "1");
                        param.put("sub_type", "3");
                        // Inside the anonymous class, openID is the method parameter, not the
                        // static field. It replaces the open_id from the base map with the value
                        // captured when this call was made.
                        param.put("open_id", openID);
                        logger.debug("run PlayerUIDReportMission");
                    }
                }
        );
        runRunner();
    }

    /**
     * APP加载时间上报
     * @param duration 毫秒
     */
    public static void addAppLoadTimeReportMission(long duration) {
        queue.addLast(
                new SendHttpRequestMission("/stats_sdk_new", 5) {
                    @Override
                    public void onPrepareParam(Map<String, String> param) {
                        param.put("report_type", "loadtime");
                        param.put("type", "15");
                        param.put("sub_type", "1");
                        // Sent in milliseconds exactly as passed, unlike the game-time report,
                        // which converts to seconds.
                        param.put("value", String.valueOf(duration));
                        logger.debug("run AppLoadTimeReportMission");
                    }
                }
        );
        runRunner();
    }

    /**
     * APP游戏在线时间
     * @param duration 毫秒
     */
    public static void addEventReportGameTime(long duration) {
        queue.addLast(
                new SendHttpRequestMission("/stats_sdk_new", 5) {
                    @Override
                    public void onPrepareParam(Map<String, String> param) {
                        param.put("report_type", "duration");
                        param.put("type", "1");
                        param.put("sub_type", "12");
                        // Integer division truncates to whole seconds. For example, 179999 ms is
                        // sent as "179", and anything under 1000 ms is sent as "0".
                        param.put("value", String.valueOf(duration / 1000));
                    }
                }
        );
        runRunner();
    }

    /**
     * 上报玩家等级
     * @param level 等级
     */
    public static void addPlayerLevelReportMission(int level) {
        queue.addLast(
                new SendHttpRequestMission("/stats_sdk_new", 5) {
                    @Override
                    public void onPrepareParam(Map<String, String> param) {
                        param.put("report_type", "normal");
                        param.put("type", "16");
                        param.put("sub_type", "1");
                        // The level travels in the generic extra field, as a decimal string.
                        param.put("extra", String.valueOf(level));
                        logger.debug("run PlayerLevelReportMission");
                    }
                }
        );
        runRunner();
    }

    /**
     * 上报事件
     * @param sub_type 事件标识
     */
    public static void addEventReportMission(String sub_type,String extra,int report_type,int is_finished) {
        queue.addLast(
                new SendHttpRequestMission("/stats_sdk_new", 5) {
                    @Override
                    public void onPrepareParam(Map<String, String> param) {
                        param.put("report_type", "analytics");
                        param.put("type", "10");
                        // Both flags are read when the request is built at send time. An event
                        // queued before the account reply but sent after it therefore reflects
                        // that reply.
                        param.put("extra", isReportOpenid ? "1" : "0");
                        param.put("uuid", isNew ? "1" : "0");
                        param.put("sub_type", sub_type);
                        logger.debug("run EventReportMission");
                    }
                }
        );
        runRunner();
    }

    /**
     * 上报视频按钮显示次数
     * @param scene 视频场景
     */
    public static void addAdVideoButtonShowReportMission(String scene) {
        queue.addLast(
                new SendHttpRequestMission("/stats_sdk_new", 5) {
                    @Override
                    public void onPrepareParam(Map<String, String> param) {
                        param.put("report_type", "normal");
                        param.put("video_sence",scene);
                        param.put("type", "5");
                        param.put("sub_type", "6");
                        logger.debug("run AdVideoButtonShowReportMission");
                    }
                }
        );
        runRunner();
    }

    /**
     * 上报开始播放广告
     * @param scene 视频场景
     * @param advId 广告ID
     */
    public static void addAdVideoPlayStartReportMission(String scene,String advId) {
        queue.addLast(
                new SendHttpRequestMission("/stats_sdk_new", 5) {
                    @Override
                    public void onPrepareParam(Map<String, String> param) {
                        param.put("report_type", "normal");
                        param.put("video_sence",scene);
                        // Type 2 marks ad playback. sub_type 4 here means start and 6 in the
                        // completion report means complete, and extra carries the ad ID.
                        param.put("type", "2");
                        param.put("sub_type","4");
                        param.put("extra", advId);
                        logger.debug("run AdVideoPlayStartReportMission");
                    }
                }
        );
        runRunner();
    }

    /**
     * 上报广告播放完成
     * @param scene 视频场景
     * @param advId 广告ID
     */
    public static void addAdVideoPlayCompleteReportMission(String scene,String advId) {
        queue.addLast(
                new SendHttpRequestMission("/stats_sdk_new", 5) {
                    @Override
                    public void onPrepareParam(Map<String, String> param) {
                        param.put("report_type", "normal");
                        param.put("video_sence",scene);
                        param.put("type", "2");
                        param.put("sub_type","6");
                        param.put("extra", advId);
                        logger.debug("run AdVideoPlayCompleteReportMission");
                    }
                }
        );
        runRunner();
    }

    /**
     * 支付失败
     *
     * @param errCode
     * @param getType
     */
    public static void addPayFailReportMissioin(int errCode, int getType) {
        FNMissions.logger.debug("addPayFailReportMissioin run addPayFailReportMissioin");
        // Queued at the front so it goes out before pending statistics reports.
        queue.addFirst(
                new SendHttpRequestMission( "/app/payfail",5) {
                    @Override
                    public void onPrepareParam(Map<String, String> param) {
                        // Clearing drops the base map. This request therefore lacks package_id,
                        // zone_id and role_id, and the lines below add brand, manufacturer, cnAdid
                        // and a second openid key that the base map does not have.
                        param.clear();
                        param.put("networkType", FNUtils.getNetworkType());
                        param.put("model", Build.MODEL);
                        param.put("brand", Build.BRAND);
                        param.put("manufacturer", Build.MANUFACTURER);
                        param.put("os", Build.VERSION.RELEASE);
                        param.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
                        param.put("version", FNUtils.getAppVersionName());
                        param.put("openid", openID);
                        param.put("oaid", FNContext.oaid);
                        param.put("vaid", FNContext.vaid);
                        param.put("aaid", FNContext.aaid);
                        param.put("cnAdid", FNContext.cnAdid);
                        param.put("guid", FNContext.guid);
                        param.put("emulator", FNContext.isEmulator ? "1" : "0");

                        param.put("project_id", FNUtils.getApplicationMetaData("FN_APP_ID"));
                        param.put("open_id", openID);
                        param.put("gamePlatform", "APP");
                        param.put("sdkVersion", FNUtils.getApplicationMetaData("FN_VERSION"));
                        param.put("device", "android");
                        param.put("channel", "android");
                        param.put("ads", FNUtils.getApplicationMetaData("FN_CHANNEL_ID"));

                        // The two codes are sent as plain decimal strings, for example -1 becomes
                        // "-1".
                        param.put("errCode", errCode + "");
                        param.put("getType", getType + "");
                        FNMissions.logger.debug("run QueryAccountInfoMission");
                    }
                }
        );
        runRunner();
    }

    /**
     * 微信登录
     *
     */
    public static void addWxloginMissioin(String auth_code) {
        FNMissions.logger.debug("addWxloginMissioin run addWxloginMissioin");
        queue.addFirst(
                new SendHttpRequestMission( "/app/login",5) {
                    @Override
                    public void onPrepareParam(Map<String, String> param) {
                        // Same field set as the pay-fail request, so zone, role and package fields
                        // are not sent here either. auth_code is added at the end.
                        param.clear();
                        param.put("networkType", FNUtils.getNetworkType());
                        param.put("model", Build.MODEL);
                        param.put("brand", Build.BRAND);
                        param.put("manufacturer", Build.MANUFACTURER);
                        param.put("os", Build.VERSION.RELEASE);
                        param.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
                        param.put("version", FNUtils.getAppVersionName());
                        param.put("openid", openID);
                        param.put("oaid", FNContext.oaid);
                        param.put("vaid", FNContext.vaid);
                        param.put("aaid", FNContext.aaid);
                        param.put("cnAdid", FNContext.cnAdid);
                        param.put("guid", FNContext.guid);
                        param.put("emulator", FNContext.isEmulator ? "1" : "0");

                        param.put("project_id", FNUtils.getApplicationMetaData("FN_APP_ID"));
                        param.put("open_id", openID);
                        param.put("gamePlatform", "APP");
                        param.put("sdkVersion", FNUtils.getApplicationMetaData("FN_VERSION"));
                        param.put("device", "android");
                        param.put("channel", "android");
                        param.put("ads", FNUtils.getApplicationMetaData("FN_CHANNEL_ID"));

                        param.put("auth_code",auth_code);
                        FNMissions.logger.debug("run QueryAccountInfoMission");
                    }

                    @Override
                    protected void onResult(boolean isSuccess, String responseText) {
                        // The base method logs the outcome, then the reply is parsed below only
                        // when an HTTP 200 body was received.
                        super.onResult(isSuccess, responseText);
                        if (isSuccess) {
                            try {
                                Log.d("[FN][HTTP]wxlogin", responseText);
                                JSONObject jsonObject = new JSONObject(responseText);
                                // getInt throws if ret is missing or not numeric, which the catch
                                // below absorbs. A non-zero ret is ignored without any log.
                                int ret = jsonObject.getInt("ret");
                                if (ret == 0) {
                                    jsonObject = jsonObject.getJSONObject("data");
                                    // Each getString throws when its key is absent. Fields
                                    // assigned before the missing key keep their new values, and
                                    // the handler is not called.
                                    FNContext.openid = jsonObject.getString("openid");
                                    FNContext.unionid = jsonObject.getString("union_id");
                                    FNContext.miniOpenid = jsonObject.getString("mini_openid");
                                    FNContext.guestId = jsonObject.getString("guestid");
                                    // The handler receives only the data object, not the whole
                                    // reply.
                                    loginHandler.onLoginSuccess(jsonObject);
                                }
                            } catch (Throwable e) {
                                // This catches parse errors and anything the handler throws. The
                                // mission still counts as sent, so nothing is retried.
                                FNMissions.logger.debug(e.getMessage(), e);
                            }
                        }
                    }
                }
        );
        runRunner();
    }


    /**
     * 查询账户信息
     */
    public static void addQueryAccountInfoMission() {
        FNMissions.logger.debug("addQueryAccountInfoMission run QueryAccountInfoMission");
        // The flag is set before queuing, so a second call returns here even if the first request
        // never succeeded.
        if (isAccountFinished)
            return;
        isAccountFinished = true;
        queue.addFirst(
                new SendHttpRequestMission( "/app/account",5) {
                    @Override
                    public void onPrepareParam(Map<String, String> param) {
                        param.clear();
                        param.put("networkType", FNUtils.getNetworkType());
                        param.put("model", Build.MODEL);
                        param.put("brand", Build.BRAND);
                        param.put("manufacturer", Build.MANUFACTURER);
                        param.put("os", Build.VERSION.RELEASE);
                        param.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
                        param.put("version", FNUtils.getAppVersionName());
                        param.put("openid", openID);
                        param.put("oaid", FNContext.oaid);
                        param.put("vaid", FNContext.vaid);
                        param.put("aaid", FNContext.aaid);
                        param.put("cnAdid", FNContext.cnAdid);
                        param.put("guid", FNContext.guid);
                        param.put("emulator", FNContext.isEmulator ? "1" : "0");

                        param.put("project_id", FNUtils.getApplicationMetaData("FN_APP_ID"));
                        param.put("open_id", openID);
                        param.put("gamePlatform", "APP");
                        param.put("sdkVersion", FNUtils.getApplicationMetaData("FN_VERSION"));
                        param.put("device", "android");
                        param.put("channel", "android");
                        param.put("ads", FNUtils.getApplicationMetaData("FN_CHANNEL_ID"));

                        // This is the only extra field beyond the shared device set.
                        param.put("access_id", FNUtils.getApplicationMetaData("XG_V2_ACCESS_ID"));
                        FNMissions.logger.debug("run QueryAccountInfoMission");
                    }

                    @Override
                    protected void onResult(boolean isSuccess, String responseText) {
                        super.onResult(isSuccess, responseText);
                        if (isSuccess) {
                            try {
                                Log.d("[FN][HTTP]ACCOUNT", responseText);
                                JSONObject json = new JSONObject(responseText);
                                int ret = json.getInt("ret");
                                if (ret == 0) {
                                    JSONObject data = json.getJSONObject("data");
                                    // org.json getBoolean accepts a JSON boolean or the strings
                                    // "true"/"false". If is_reported_openid is missing, isNew has
                                    // already changed but isReportOpenid keeps its old value.
                                    isNew = data.getBoolean("is_new");
                                    isReportOpenid = data.getBoolean("is_reported_openid");
                                }
                            } catch (Throwable e) {
                                FNMissions.logger.debug(e.getMessage(), e);
                            }
                        }
                    }
                }
        );
        runRunner();
    }

    /**
     * 创建基础上报参数表
     */
    private static Map<String, String> createBaseParaMap() {
        // This is a fresh HashMap on each call, so keys set later in onPrepareParam overwrite
        // these. Because it is a HashMap, the order of fields in the encoded body is not fixed.
        Map<String, String> param = new HashMap<String, String>();
        param.put("project_id", FNUtils.getApplicationMetaData("FN_APP_ID"));
        param.put("open_id", openID);
        param.put("gamePlatform", "APP");
        param.put("sdkVersion", FNUtils.getApplicationMetaData("FN_VERSION"));
        param.put("device","android");
        param.put("channel", "android");
        param.put("ads", FNUtils.getApplicationMetaData("FN_CHANNEL_ID"));

        param.put("oaid", FNContext.oaid);
        param.put("vaid", FNContext.vaid);
        param.put("aaid", FNContext.aaid);
        param.put("guid", FNContext.guid);
        param.put("emulator", FNContext.isEmulator ? "1" : "0");

        param.put("networkType", FNUtils.getNetworkType());
        param.put("model", Build.MODEL);
        param.put("os", Build.VERSION.RELEASE);
        param.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
        param.put("version", FNUtils.getAppVersionName());

        param.put("package_id",FNUtils.getPackageName());
        param.put("zone_id",String.valueOf(zoneId));
        param.put("role_id",String.valueOf(roleId));

        return param;
    }

    /**
     * 任务
     */
    public interface IMission {
        /**
         * 执行任务
         */
        boolean perform();
    }

    /**
     * 发送HTTP请求
     */
    private static abstract class SendHttpRequestMission implements IMission {
        // 每次重试的连接/读取超时（秒）
        private final static int[] ConnectionTimeoutConfigs = new int[] {
                2, 3, 4, 5,
        };

        // URL
        private String urlString;

        // 请求重发次数
        private int maxRetryTimes;

        /**
         * The URL is fixed when the mission is created: the meta-data prefix, then "/box", then
         * the path. For example, prefix P with "/app/login" gives P/box/app/login.
         */
        public SendHttpRequestMission(String url, int maxRetryTimes) {
            this.urlString = FNUtils.getApplicationMetaData("FN_CGI_PREFIX") + "/box" + url;
            this.maxRetryTimes = maxRetryTimes;
        }

        @Override
        public boolean perform() {
            // Parameters are built once per perform call and reused on every retry, so all
            // attempts send the same body.
            Map<String, String> param = createBaseParaMap();
            onPrepareParam(param);

            Log.d("[FN][HTTP]", param.toString());
            Log.d("[FN][HTTP]", "post -> " + urlString);
            String responseText = null;
            // Attempt i uses ConnectionTimeoutConfigs[i] seconds for both connect and read, and 5
            // s once past the table. With maxRetryTimes 5, the attempts get 2, 3, 4, 5 and 5
            // seconds.
            for (int i = 0; i < maxRetryTimes; ++ i) {
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(i < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[i] * 1000 : 5000);
                    conn.setReadTimeout(i < ConnectionTimeoutConfigs.length ? ConnectionTimeoutConfigs[i] * 1000 : 5000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setInstanceFollowRedirects(true);
                    OutputStream os = conn.getOutputStream();
                    // The body is encoded again on each attempt. An encoding failure is thrown as
                    // a RuntimeException, caught below, and counts as a failed attempt.
                    byte[] data = encodePostParam(param);
                    os.write(data);
                    os.flush();
                    os.close();

                    StringBuffer response = new StringBuffer();
                    // Only status 200 counts as success. Any other code, including other 2xx
                    // codes, is logged and the next attempt starts.
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        InputStream is = conn.getInputStream();
                        // There is no charset argument, so the platform default charset decodes
                        // the body. readLine strips line breaks, so multi-line replies arrive
                        // joined with no separators.
                        BufferedReader in = new BufferedReader(new InputStreamReader(is));
                        String str;
                        while (null != (str = in.readLine())) {
                            response.append(str);
                        }
                        responseText = response.toString();
                        in.close();
                        conn.disconnect();
                        Log.d("[FN][HTTP][Response]", "received: " + responseText);
                        // onResult runs before returning true, so subclass parsing happens on the
                        // same thread that performs the request.
                        onResult(true, responseText);
                        return true;
                    }
                    Log.d("[FN][HTTP]", "http request status code: " + code );
                    conn.disconnect();
                }
                catch (Exception e) {
                    // Timeouts and I/O errors are only logged, and the loop moves on to the next
                    // attempt.
                    Log.d("[FN][HTTP]", e.getMessage(), e);
                }
            }
            // responseText is set only on the 200 path, which returns, so failure is always
            // reported with a null body.
            onResult(false, responseText);
            return false;
        }

        /**
         * Joins fields as key=value pairs separated by "&", URL-encoded in UTF-8, skipping null
         * keys and values. For example, {a: "x y"} becomes "a=x+y", and an empty map gives an
         * empty body.
         */
        static private byte[] encodePostParam(Map<String, String> param) {
            try {
                StringBuilder sb = new StringBuilder();
                for (String key : param.keySet()) {
                    if (null == key )
                        continue;
                    String value = param.get(key);
                    if (null == value)
                        continue;
                    if (sb.length() > 0)
                        sb.append("&");
                    sb.append(URLEncoder.encode(key, "UTF-8"));
                    sb.append("=");
                    sb.append(URLEncoder.encode(value, "UTF-8"));
                }
                String string = sb.toString();
                Log.d("[FN][HTTP]", "post params: " + string);
                return string.getBytes("UTF-8");
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * 填充参数表
         */
        protected abstract void onPrepareParam(Map<String, String> param);

        /**
         * 处理返回结果
         */
        protected void onResult(boolean isSuccess, String responseText) {
            // Subclasses call this first, then parse the reply. The base version only logs.
            Log.d("[FN][HTTP]", "isSuccess:" + isSuccess + " responseText:" + responseText);
        }
    }
}
