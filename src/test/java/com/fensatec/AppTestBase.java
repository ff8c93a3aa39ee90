package com.fensatec;

import android.app.Application;

import com.fensatec.libweixinpay.WeiXinPlugin;
import com.teltavia.jxcq.tishenyi.AndroidStartRunner;
import com.teltavia.jxcq.tishenyi.MainActivity;
import com.teltavia.jxcq.tishenyi.SDKControl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.SdkServer;

/**
 * The app as Android starts it for each test (AndroidStartRunner: provider, then FNApplication
 * from the manifest), the SDK server's stand-in on loopback, and bounded waits for the SDK's
 * background threads. The app's statics outlive a test in the JVM, so each test ends by
 * shutting the SDK down the way a new process would find it.
 */
@RunWith(AndroidStartRunner.class)
public abstract class AppTestBase {
    protected SdkServer server;
    protected Application app;

    @Before
    public void setUpServer() throws Exception {
        server = SdkServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void shutDown() {
        posted("/box/app/account");
        FNMissions.queue.clear();
        await(() -> FNMissions.runner.getState() == Thread.State.WAITING
                || FNMissions.runner.getState() == Thread.State.NEW, "the mission runner idle");
        FNContext.destroyInstance();
        ReflectionHelpers.setStaticField(FNApplication.class, "isApplicationOnCreateCalled", false);
        ReflectionHelpers.setStaticField(WeiXinPlugin.class, "isInited", false);
        WeiXinPlugin.api = null;
        FNMissions.isAccountFinished = false;
        FNMissions.isNew = FNMissions.isReportOpenid = false;
        FNMissions.openID = null;
        FNMissions.zoneId = FNMissions.roleId = 0;
        FNMissions.loginHandler = null;
        FNOnlineTimer.pausedTime = 0;
        server.clear();
    }

    /** A start of the app in the same install: Android's start order, a factory first if given. */
    protected void restart(FNAnalysis.IAnalysisProviderFactory factory) {
        shutDown();
        if (factory != null) {
            FNContext.getInstance().getAnalysis().addAnalysisFactory(factory);
        }
        FNApplication.onApplicationCreate(app);
    }

    /** What the game's side does first: MainActivity is launched and creates SDKControl. */
    protected SDKControl game() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return SDKControl.GetInstence();
    }

    protected void accountAnswered() {
        posted("/box/app/account");
        await(() -> FNMissions.isNew, "the account reply read");
    }

    /** The form this install posted to path, holding each given key and value. */
    protected SdkServer.Request posted(String path, String... keysAndValues) {
        SdkServer.Request[] found = new SdkServer.Request[1];
        await(() -> {
            for (SdkServer.Request r : server.received()) {
                boolean match = r.path.equals(path) && FNContext.guid.equals(r.form.get("guid"));
                for (int i = 0; match && i < keysAndValues.length; i += 2) {
                    match = keysAndValues[i + 1].equals(r.form.get(keysAndValues[i]));
                }
                if (match) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        }, path + " " + Arrays.toString(keysAndValues));
        return found[0];
    }

    protected long count(String path) {
        return server.received().stream()
                .filter(r -> r.path.equals(path) && FNContext.guid.equals(r.form.get("guid"))).count();
    }

    /** Queues a report behind everything queued so far and waits until the server has it. */
    protected void drained() {
        FNMissions.addPlayerLevelReportMission(-7);
        posted("/box/stats_sdk_new", "extra", "-7");
    }

    protected static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    protected static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A caller's provider: records each event it gets, with the values it got. */
    static class Recorder extends BaseAnalysisProvider {
        final List<String> events = new CopyOnWriteArrayList<>();

        Recorder() {
            super(FNContext.getInstance());
        }

        @Override public void onLifecycleApplicationCreate() { events.add("appCreate"); }
        @Override public void onLifecycleLaunchActivityCreate() { events.add("create"); }
        @Override public void onLifecycleLaunchActivityStart() { events.add("start"); }
        @Override public void onLifecycleLaunchActivityResume() { events.add("resume"); }
        @Override public void onLifecycleLaunchActivityPause() { events.add("pause"); }
        @Override public void onLifecycleLaunchActivityStop() { events.add("stop"); }
        @Override public void onLoadingComplete() { events.add("loadingComplete"); }
        @Override public void onPlayerRegister(String openid, String name) { events.add("register " + openid + " " + name); }
        @Override public void onPlayerLogin(String openid, String name, int zoneId, int roleId, int level) {
            events.add("login " + openid + " " + name + " " + zoneId + " " + roleId + " " + level);
        }
        @Override public void onPlayerLevelUp(int level) { events.add("levelUp " + level); }
        @Override public void onPlayerLogout() { events.add("logout"); }
        @Override public void onLogEvent(int eventId, JSONObject parameters) { events.add("logEvent " + eventId + " " + parameters); }
        @Override public void onADVideoButtonShow(String placement) { events.add("adShow " + placement); }
        @Override public void onADVideoPlayStart(String network, String placement) { events.add("adStart " + network + " " + placement); }
        @Override public void onADVideoPlayComplete(String network, String placement) { events.add("adComplete " + network + " " + placement); }
    }
}
