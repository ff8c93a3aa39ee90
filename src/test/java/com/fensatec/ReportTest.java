package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltavia.jxcq.tishenyi.SDKControl;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Shadows;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The game's reports, through SDKControl and FNAnalysisStaticInterface. */
public class ReportTest extends AppTestBase {

    /** The load time and its rule: a load under a minute is kept, a longer one or none leaves the last. */
    @Test
    public void loadingCompleteKeepsADurationUnderAMinute() {
        SDKControl game = game();
        Recorder plugin = new Recorder();
        FNContext.getInstance().addPlugin(plugin);
        FNAnalysis analysis = FNContext.getInstance().getAnalysis();
        // Backdating the launch by 4500 ms makes ReportStartTime measure about 4500 ms; the upper
        // bound of 5500 leaves room for slow test threads.
        analysis.gameLaunchTime = System.currentTimeMillis() - 4500;
        game.ReportStartTime();
        assertTrue(analysis.appLoadDuration >= 4500 && analysis.appLoadDuration < 5500);
        assertEquals(List.of("loadingComplete"), plugin.events);

        long kept = analysis.appLoadDuration;
        // 61000 ms is over a minute, so this load is not kept.
        analysis.gameLaunchTime = System.currentTimeMillis() - 61000;
        FNAnalysisStaticInterface.onLoadComplete();
        // A launch time of zero counts as no launch at all, so the duration from the first load is
        // left as it was.
        analysis.gameLaunchTime = 0;
        FNAnalysisStaticInterface.onLoadComplete();
        assertEquals(kept, analysis.appLoadDuration);
    }

    /** The UID report jumps the queue; later reports carry its open_id, zone and role. */
    @Test
    public void playerLoginReportsTheUidFirst() throws Exception {
        SDKControl game = game();
        Recorder plugin = new Recorder();
        FNContext.getInstance().addPlugin(plugin);
        // The latch holds the mission runner inside the first mission, so the reports added below
        // queue up behind it before any of them is sent.
        CountDownLatch hold = new CountDownLatch(1);
        FNMissions.queue.addFirst(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
            return true;
        });
        // The level report is queued first, so any report that is sent ahead of it must have been
        // put at the front of the queue.
        FNMissions.addPlayerLevelReportMission(5);
        // The JSON's loginType and uid become the plugin's openid and name, as the expected "login
        // wx u1 3 77 12" shows.
        game.ReportPlayerLogin("{\"loginType\":\"wx\",\"uid\":\"u1\",\"zoneId\":3,\"roleId\":77,\"level\":12}");
        hold.countDown();
        assertEquals(List.of("login wx u1 3 77 12"), plugin.events);

        // The level report queued before the login still carries u1, zone 3 and role 77, because
        // the login set them before the runner reached that report.
        posted("/box/stats_sdk_new", "extra", "5", "open_id", "u1", "zone_id", "3", "role_id", "77");
        List<String> types = server.received().stream()
                .filter(r -> FNContext.guid.equals(r.form.get("guid")) && r.path.endsWith("stats_sdk_new"))
                .map(r -> r.form.get("report_type")).collect(java.util.stream.Collectors.toList());
        // The first two stats reports are the openId report and then the level report, although
        // the login came second.
        assertEquals(Arrays.asList("openId", "normal"), types.subList(0, 2));
        posted("/box/stats_sdk_new", "report_type", "loadtime");

        // Called directly, the second argument supplies the report's open_id: u2 is sent, not
        // acct.
        FNAnalysisStaticInterface.onPlayerLogin("acct", "u2", 4, 88, 20);
        posted("/box/stats_sdk_new", "report_type", "openId", "open_id", "u2", "zone_id", "4", "role_id", "88");
    }

    /** A login JSON with a key missing reports nothing. */
    @Test
    public void malformedLoginReportsNothing() {
        SDKControl game = game();
        Recorder plugin = new Recorder();
        FNContext.getInstance().addPlugin(plugin);
        // roleId is missing here.
        game.ReportPlayerLogin("{\"loginType\":\"wx\",\"uid\":\"u1\",\"zoneId\":3,\"level\":12}");
        // Waiting for a later report to arrive makes sure anything the login might have queued has
        // already run.
        drained();
        assertEquals(List.of(), plugin.events);
        assertEquals(0, server.received().stream().filter(r -> "openId".equals(r.form.get("report_type"))).count());
    }

    /** A register tells the plugins and reports the load time. */
    @Test
    public void playerRegisterReportsTheLoadTime() {
        Recorder plugin = new Recorder();
        FNContext.getInstance().addPlugin(plugin);
        // The call goes straight to FNContext, with no game activity launched.
        FNContext.getInstance().onPlayerRegister("o1", "hero");
        assertEquals(List.of("register o1 hero"), plugin.events);
        // A register is sent as a load-time report with type 15.
        posted("/box/stats_sdk_new", "report_type", "loadtime", "type", "15");
    }

    /** A level up is a type 16 report with the level. */
    @Test
    public void levelUpReportsTheLevel() {
        SDKControl game = game();
        Recorder plugin = new Recorder();
        FNContext.getInstance().addPlugin(plugin);
        game.ReportLevel(30);
        assertEquals(List.of("levelUp 30"), plugin.events);
        posted("/box/stats_sdk_new", "type", "16", "extra", "30");
    }

    /** Providers get the parsed parameters (null when not JSON); the report has the account's flags. */
    @Test
    public void logEventReachesProvidersAndIsReported() {
        SDKControl game = game();
        // The log-event report carries flags taken from the account reply, so that reply is read
        // first.
        accountAnswered();
        Recorder provider = new Recorder();
        FNContext.getInstance().getAnalysis().addAnalysisProvider(provider);
        // step becomes the event id, 7, and the jsonParam string is parsed into the object
        // {"gold":5} that providers receive.
        game.ReportLogEvent("{\"step\":7,\"jsonParam\":\"{\\\"gold\\\":5}\"}");
        // Text that is not JSON reaches providers as null parameters.
        FNAnalysisStaticInterface.onLogEvent(8, "not json");
        assertEquals(Arrays.asList("logEvent 7 {\"gold\":5}", "logEvent 8 null"), provider.events);
        // uuid 1 and extra 0 come from the account reply waited for above.
        posted("/box/stats_sdk_new", "type", "10", "sub_type", "7", "uuid", "1", "extra", "0");
    }

    /** The ad video events reach providers and are reported with placement and network. */
    @Test
    public void adVideoEventsAreReported() {
        Recorder provider = new Recorder();
        FNContext.getInstance().getAnalysis().addAnalysisProvider(provider);
        FNAnalysisStaticInterface.onADVideoButtonShow("shop");
        FNAnalysisStaticInterface.onADVideoPlayStart("gdt", "shop");
        FNAnalysisStaticInterface.onADVideoPlayComplete("gdt", "shop");
        assertEquals(Arrays.asList("adShow shop", "adStart gdt shop", "adComplete gdt shop"), provider.events);
        // The button show puts its placement in video_sence.
        posted("/box/stats_sdk_new", "type", "5", "sub_type", "6", "video_sence", "shop");
        // For a play start, video_sence holds the network and extra holds the placement; a play
        // complete differs only in sub_type 6.
        posted("/box/stats_sdk_new", "type", "2", "sub_type", "4", "video_sence", "gdt", "extra", "shop");
        posted("/box/stats_sdk_new", "type", "2", "sub_type", "6", "video_sence", "gdt", "extra", "shop");
    }

    /** A caller's plugin, provider and factory get each event once, as passed. */
    @Test
    public void callersPluginsAndProvidersGetEachEventOnce() {
        Recorder fromFactory = new Recorder();
        // The factory is registered before FNApplication starts, so its provider also sees
        // appCreate.
        restart(context -> fromFactory);
        Recorder plugin = new Recorder();
        Recorder provider = new Recorder();
        FNContext.getInstance().addPlugin(plugin);
        // The plugin is added twice, and the provider below is too; each still records every event
        // once.
        FNContext.getInstance().addPlugin(plugin);
        FNContext.getInstance().getAnalysis().addAnalysisProvider(provider);
        FNContext.getInstance().getAnalysis().addAnalysisProvider(provider);
        FNContext.getInstance().onPlayerLogin("o1", "u1", 2, 9, 40);
        FNAnalysisStaticInterface.onADVideoButtonShow("home");
        // Two logout calls, one through each entry point, produce a single logout event.
        FNAnalysisStaticInterface.onPlayerLogout();
        FNContext.getInstance().onPlayerLogout();
        // The plain plugin gets no ad event; ad events reach providers only.
        assertEquals(Arrays.asList("login o1 u1 2 9 40", "logout"), plugin.events);
        assertEquals(Arrays.asList("login o1 u1 2 9 40", "adShow home", "logout"), provider.events);
        assertEquals(Arrays.asList("appCreate", "login o1 u1 2 9 40", "adShow home", "logout"), fromFactory.events);
    }

    /** The HTTP missions' rules: up to five tries with the same form, null values left out, a failing mission skipped. */
    @Test
    public void reportsAreTriedFiveTimesWithNullsLeftOut() throws Exception {
        accountAnswered();
        List<String> bodies = new CopyOnWriteArrayList<>();
        // The handler counts this down, so the first two requests get 500 and the third gets 200:
        // the load-time report is sent three times.
        int[] failures = {2};
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(failures[0]-- > 0 ? 500 : 200, -1);
            exchange.close();
        });
        flaky.start();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("FN_CGI_PREFIX", "http://127.0.0.1:" + flaky.getAddress().getPort());
        try {
            // A mission that throws is placed ahead of the report; the report after it is still
            // sent, so the runner goes on past the exception.
            FNMissions.queue.addLast(() -> {
                throw new IllegalStateException("a mission that fails");
            });
            FNMissions.addAppLoadTimeReportMission(1234);
            await(() -> bodies.size() == 3, "three tries");
            // From here on every request fails, so the level report uses up its five tries: 3
            // bodies plus 5 makes 8.
            failures[0] = 100;
            FNMissions.addPlayerLevelReportMission(9);
            await(() -> bodies.size() == 8, "five more tries");
            // After the fifth failure the runner goes back to waiting instead of trying again.
            await(() -> FNMissions.runner.getState() == Thread.State.WAITING, "the runner giving up");
            assertEquals(8, bodies.size());
        } finally {
            flaky.stop(0);
        }
        // A retry sends exactly the same form body.
        assertEquals(bodies.get(0), bodies.get(2));
        assertTrue(bodies.get(0).contains("value=1234") && bodies.get(0).contains("networkType=MOBILE"));
        // No login has happened, so open_id is null; it is left out, with no "null" text and no
        // empty pair.
        assertFalse(bodies.get(0).contains("open_id") || bodies.get(0).contains("null") || bodies.get(0).contains("&&"));
    }
}
