package com.teltavia.jxcq.tishenyi;

import android.app.Application;

import com.fensatec.FNContext;
import com.fensatec.FNOnlineTimer;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubs.SdkServer;

/**
 * README's start command: starts the app under Robolectric as Android does, with the SDK
 * server's stand-in (stubs/) answering on loopback. Robolectric plays Android's part
 * (AndroidStartRunner): it creates the start-up provider and FNApplication from the manifest;
 * this class then takes MainActivity through its lifecycle and lets the online timer's three
 * minutes pass once. The app's log (android.util.Log) goes to the terminal, then what the server
 * received.
 */
@RunWith(AndroidStartRunner.class)
public class AppStart {
    private SdkServer server;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        server = SdkServer.start();
        Application app = RuntimeEnvironment.getApplication();
        say("Android created " + app.getClass().getName());
        awaitPost("/box/app/account", r -> true);
        say("FNContext: guid " + FNContext.guid + ", debug " + FNContext.isDebug + ", oaid " + FNContext.oaid
                + ", vaid " + FNContext.vaid + ", aaid " + FNContext.aaid);

        say("MainActivity: create, start, resume");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        say("game activity " + FNContext.getInstance().getGameActivity() + ", SDKControl "
                + SDKControl.GetInstence() + ", Bugly app id " + CrashReport.getAppID());

        say("three minutes of the online timer pass");
        ShadowLooper.idleMainLooper(FNOnlineTimer.durationPeroid, TimeUnit.MILLISECONDS);
        awaitPost("/box/stats_sdk_new", r -> "duration".equals(r.form.get("report_type")));

        say("MainActivity: pause, stop, destroy");
        main.pause().stop().destroy();

        say("The SDK server stand-in received:");
        for (SdkServer.Request request : server.received()) {
            System.out.println("  " + request);
        }
    }

    private void awaitPost(String path, Predicate<SdkServer.Request> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (SdkServer.Request request : server.received()) {
                if (request.path.equals(path) && match.test(request)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the server received no " + path);
    }

    private static void say(String line) {
        System.out.println("==> " + line);
    }
}
