/*
 * Checks the startup path and what happens around it. It covers what FNApplication and the
 * start-up provider set in FNContext, which activity is taken as the game activity and drives the
 * plugins, the online-time report with its pause bookkeeping, and SDKControl's crash-reporting and
 * push setup. It also checks the keyboard resize rule and FNContext.destroyInstance. Each test
 * starts from the app that AndroidStartRunner has already created, and AppTestBase's shutDown
 * resets the statics afterwards.
 */
package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.fensatec.util.device_id.guid.GuidHelper;
import com.tencent.bugly.crashreport.CrashReport;
import com.teltavia.jxcq.tishenyi.MainActivity;
import com.teltavia.jxcq.tishenyi.SDKControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The start, the game activity, the online time, shut down. */
public class StartTest extends AppTestBase {

    /** FNApplication sets FNContext up once, ids and the account query on their own thread. */
    @Test
    public void applicationStartSetsUpTheContext() {
        // The guid is read before anything else in the test, and it must equal the id stored in
        // GuidHelper's preferences.
        String guid = FNContext.guid;
        assertEquals(GuidHelper.getDeviceId(app), guid);
        assertTrue(FNContext.isDebug);
        IdSupplier[] device = new IdSupplier[1];
        // The id SDK is asked directly here, so its values can be compared with the ones FNContext
        // received.
        MdidSdkHelper.InitSdk(app, true, (support, supplier) -> device[0] = supplier);
        // The ids arrive through a callback on another thread, so the test waits for the last one
        // set.
        await(() -> FNContext.aaid != null, "the device ids");
        assertEquals(device[0].getOAID(), FNContext.oaid);
        assertEquals(device[0].getVAID(), FNContext.vaid);
        assertEquals(device[0].getAAID(), FNContext.aaid);
        accountAnswered();
        assertEquals("1500012345", posted("/box/app/account").form.get("access_id"));
        assertTrue(FNOnlineTimer.tickerStartTime > 0);

        // restart runs shutDown, which clears the server, so the posted call below sees only the
        // second start's account query.
        restart(null);
        // The guid survives a restart because it is read back from preferences, not generated
        // again.
        assertEquals(guid, FNContext.guid);
        posted("/box/app/account");
        await(() -> !FNMissions.isNew, "the second start's account reply");
    }

    /** The start-up provider, and the account query's rule: one query, however often it is asked for. */
    @Test
    public void startUpProviderRegistersItsFactoryAndTheAccountIsQueriedOnce() {
        // The provider ran during Robolectric's start-up, before Application.onCreate.
        assertTrue(logged("[FN]", "[InitializeContentProvider]onCreate"));
        // The start-up provider registers exactly one factory.
        assertEquals(1, FNContext.getInstance().getAnalysis().analysisProviderFactories.size());
        assertTrue(new InitializeContentProvider().onCreate());
        accountAnswered();
        // The account is asked for again after the reply; drained lets that request run through
        // the queue before the count is taken.
        FNMissions.addQueryAccountInfoMission();
        drained();
        assertEquals(1, count("/box/app/account"));
    }

    /** Only the FN_MAIN_ACTIVITY activity drives the plugins, and is the game activity; two destroy cleanly. */
    @Test
    public void mainActivityLifecycleReachesThePlugins() {
        Recorder plugin = new Recorder();
        FNContext.getInstance().addPlugin(plugin);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The launched MainActivity is recorded as the game activity.
        assertSame(main.get(), FNContext.getInstance().getGameActivity());
        // A plain Activity's whole lifecycle adds nothing to the plugin's events.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        main.pause().stop();
        assertEquals(Arrays.asList("create", "start", "resume", "pause", "stop"), plugin.events);
        // A second MainActivity is created while the first is still alive; after both are
        // destroyed, no game activity is left.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
        main.destroy();
        second.destroy();
        assertNull(FNContext.getInstance().getGameActivity());
    }

    /** The online time and its pause rule: a pause-to-resume gap counts, a first resume does not. */
    @Test
    public void onlineTimeIsReportedEveryThreeMinutesLessThePause() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first resume comes with no pause before it, so no paused time is added.
        assertEquals(0, FNOnlineTimer.pausedTime);
        // Advancing the main looper by one timer period makes the online timer send its duration
        // report.
        ShadowLooper.idleMainLooper(FNOnlineTimer.durationPeroid, TimeUnit.MILLISECONDS);
        Map<String, String> report = posted("/box/stats_sdk_new", "report_type", "duration").form;
        assertEquals("12", report.get("sub_type"));
        assertTrue(Long.parseLong(report.get("value")) >= 0);

        main.pause();
        // Moving the pause time back by 5000 ms makes the resume add about 5000 ms; the bound of
        // 6000 leaves room for test timing.
        FNContext.getInstance().getAnalysis().lastPauseTime -= 5000;
        main.resume();
        assertTrue(FNOnlineTimer.pausedTime >= 5000 && FNOnlineTimer.pausedTime < 6000);
    }

    /** MainActivity creates SDKControl, which sets Bugly up and registers for push. */
    @Test
    public void sdkControlSetsUpCrashReportingAndPush() {
        SDKControl control = game();
        assertNotNull(control);
        assertEquals("a1b2c3d4e5", CrashReport.getAppID());
        // The log line from the onSuccess callback shows that registerPush reached the push SDK's
        // success path.
        assertTrue(logged("TPNSBridge", "registerPush success"));
    }

    /** The content follows the visible frame only when a keyboard takes over a sixth. */
    @Test
    public void keyboardResizesTheContent() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        int full = content.getRootView().getHeight();
        ShadowDisplay display = Shadows.shadowOf(ShadowDisplay.getDefaultDisplay());

        // A visible height of two thirds means the keyboard takes a third, which is more than a
        // sixth. For example, with a full height of 1800 the content is set to 1200.
        display.setHeight(full * 2 / 3);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full * 2 / 3, content.getLayoutParams().height);

        // A visible height of nine tenths hides only a tenth, less than a sixth. For example, with
        // 1800 the visible height is 1620, and the content goes back to the full 1800.
        display.setHeight(full * 9 / 10);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, content.getLayoutParams().height);
    }

    /** After destroyInstance the activity callbacks are gone and the next context is new. */
    @Test
    public void destroyInstanceUnregistersAndStartsFresh() {
        // Waiting for the account query makes sure startup's background work has run before the
        // context is destroyed.
        posted("/box/app/account");
        FNContext old = FNContext.getInstance();
        Recorder plugin = new Recorder();
        old.addPlugin(plugin);
        FNContext.destroyInstance();
        FNContext fresh = FNContext.getInstance();
        assertNotSame(old, fresh);
        assertTrue(fresh.getPlugins().isEmpty());
        // Launching MainActivity after destroyInstance leaves the old plugin with no events, so
        // the old context no longer gets activity callbacks.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(List.of(), plugin.events);
        assertNull(old.getGameActivity());
        // Puts the old context back as the singleton, so the base class's shutDown destroys that
        // one.
        ReflectionHelpers.setStaticField(FNContext.class, "smInstance", old);
    }
}
