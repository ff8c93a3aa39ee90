/*
 * Keeps one process-wide context that owns the plugin list, a background HandlerThread with its
 * Handler, a main-thread Handler and an FNAnalysis, plus static device and account identifiers.
 * The host calls onLifecycleApplicationCreate once from Application.onCreate. That call stores the
 * Application, reads the guid and FN_DEBUG flag, starts a thread that collects device ids and
 * emulator status, registers activity callbacks whose lifecycle this object observes, and starts
 * the online timer. Game and lifecycle events go to every registered plugin in insertion order,
 * and game events then go to analysis. A plugin must be added before an event to receive it.
 */
package com.fensatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.fensatec.logger.FNLogger;
import com.fensatec.logger.IFNLogger;
import com.fensatec.util.FNUtils;
import com.fensatec.util.device_id.guid.GuidHelper;
import com.fensatec.util.device_id.oaid.OAIDHelper;
import com.snail.antifake.jni.EmulatorDetectUtil;

import java.util.ArrayList;
import java.util.List;

public class FNContext implements LifecycleObserver {
    /**
     * Callback run once per plugin by forEachPlugin, so each fan-out below only has to say what to
     * call on a single plugin.
     */
    public interface IPluginHandler{
        void handlePlugin(IFNPlugin fnPlugin);
    }

    // 单例
    private static volatile FNContext smInstance = null;

    final static IFNLogger logger = FNLogger.getLogger(FNContext.class);

    /**
     * Kept in registration order with no duplicates (see addPlugin); getPlugins hands out this
     * same list object.
     */
    private List<IFNPlugin> plugins;// 插件集合

    /**
     * Started in the constructor and stopped only by destroy; tasks posted to bgThreadHandler run
     * on it one at a time.
     */
    private HandlerThread bgWorkerThread;// 后台线程
    private Handler bgThreadHandler;

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * posts them.
     */
    private Handler uiThreadHandler;

    /**
     * Written by the device-info thread started in onLifecycleApplicationCreate, so it reads false
     * until that thread finishes the emulator check.
     */
    public static boolean isEmulator = false;// 是否模拟器
    // 是否debug
    public static boolean isDebug = false;

    // uid
    public static String guid;
    // 匿名
    public static String guestId;
    public static String openid;
    public static String unionid;
    public static String miniOpenid;
    public static String cnAdid;
    // 设备信息
    public static String oaid;
    /**
     * vaid and aaid, like oaid, are filled from the id lines in OnIdsAvalid and stay null until it
     * runs, or if its text lacks that key.
     */
    public static String vaid;
    public static String aaid;

    public String generateStandAloneGameUID() {
        return "";
    }

    /**
     * Null until onLifecycleApplicationCreate runs; getApplicationContext returns it directly.
     */
    private Application application;

    private FNAnalysis analysis;// 数据统计收集

    /**
     * Created in onLifecycleApplicationCreate; getGameActivity and destroy both use it, and its
     * lifecycle drives the annotated methods at the end of the class.
     */
    private FNActivityLifecycleCallbacks activityLifecycleCallbacks;

    private FNContext() {
        plugins = new ArrayList<>();

        bgWorkerThread = new HandlerThread("FNAnalysisWorkerThread");
        bgWorkerThread.start();

        // The thread was started first because getLooper waits until the thread's looper exists,
        // so this handler is bound to the worker thread.
        bgThreadHandler = new Handler(bgWorkerThread.getLooper());

        uiThreadHandler = new Handler(Looper.getMainLooper());

        bgThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("FNContext background thread started");
            }
        });

        // Built last so FNAnalysis receives an instance whose handlers and plugin list are already
        // set.
        this.analysis = new FNAnalysis(this);

        logger.verbose("FNContext Singleton instance created");
    }

    /**
     * Double-checked locking: the volatile field lets later callers skip the lock, and the second
     * null test inside the lock stops two racing first callers from each building an instance.
     */
    public static FNContext getInstance() {
        if (smInstance == null) {
            synchronized (FNContext.class) {
                if (smInstance == null) {
                    smInstance = new FNContext();
                }
            }
        }
        return smInstance;
    }


    /**
     * Destroys the current instance and clears the reference, so the next getInstance builds a new
     * context with a fresh worker thread and isInitialized false.
     */
    public static void destroyInstance() {
        if (null != smInstance) {
            smInstance.destroy();
            smInstance = null;
        }
    }

    /**
     * Returns the live list, so changes made through it affect every later fan-out.
     */
    public List<IFNPlugin> getPlugins() {
        return this.plugins;
    }

    public void forEachPlugin(IPluginHandler pluginHandler){
        // Walks by index in registration order; a handler that throws stops the walk for the
        // remaining plugins.
        for (int i = 0; i < plugins.size(); ++i) {
            pluginHandler.handlePlugin(plugins.get(i));
        }
    }

    /**
     * 注册插件
     */
    public void addPlugin(IFNPlugin plugin) {
        // contains uses equals, so adding the same plugin twice keeps one entry, and that plugin
        // is notified once per event.
        if (!this.plugins.contains(plugin)) {
            this.plugins.add(plugin);
        }
    }

    public Context getApplicationContext() {
        return this.application;
    }

    public Handler getBgThreadHandler() {
        return this.bgThreadHandler;
    }

    public Handler getUiThreadHandler() {
        return this.uiThreadHandler;
    }

    public Activity getGameActivity() {
        // Null before onLifecycleApplicationCreate has created the callbacks, or while they hold
        // no current main activity.
        if (this.activityLifecycleCallbacks != null && this.activityLifecycleCallbacks.curMainActivity != null) {
            return this.activityLifecycleCallbacks.curMainActivity.get();
        }

        return null;
    }

    /**
     * Unregisters the activity callbacks and quits the worker thread's looper, after which
     * messages still queued on bgThreadHandler do not run.
     */
    public void destroy() {
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        bgWorkerThread.quit();
    }

    public FNAnalysis getAnalysis() {
        return this.analysis;
    }

    /**
     * Each event method below notifies every plugin first and then analysis, so plugins see the
     * event before analysis handles it.
     */
    public void onLoadingComplete() {
        logger.debug("FNContext onLoadingComplete");
        forEachPlugin(fnPlugin -> {
            fnPlugin.onLoadingComplete();
        });
        analysis.onLoadingComplete();
    }

    public void onPlayerLogin(String openid, String username, int interServerId, int roleId, int level) {
        logger.debug("FNContext onPlayerLoginSuccess(" + openid + ", " + username + ", " + level
                     + ")");

        this.forEachPlugin((IFNPlugin fnPlugin) -> {
            fnPlugin.onPlayerLogin(openid, username, interServerId, roleId, level);
        });
        analysis.onPlayerLogin(openid, username, interServerId, roleId, level);
    }

    public void onPlayerRegister(String openid, String username) {
        logger.debug("FNContext onPlayerRegister(" + openid + ", " + username + ")");

        this.forEachPlugin((IFNPlugin fnPlugin) -> {
            fnPlugin.onPlayerRegister(openid, username);
        });
        analysis.onPlayerRegister(openid, username);
    }

    public void onPlayerLevelUp(int roleLv) {
        logger.debug("FNContext onPlayerLevelUp(" + roleLv + ")");

        this.forEachPlugin((IFNPlugin fnPlugin) -> {
            fnPlugin.onPlayerLevelUp(roleLv);
        });
        analysis.onPlayerLevelUp(roleLv);
    }

    public void onPlayerLogout() {
        logger.debug("FNContext onPlayerLogout()");

        this.forEachPlugin((IFNPlugin fnPlugin) -> {
            fnPlugin.onPlayerLogout();
        });
        analysis.onPlayerLogout();
    }

    // Application onCreate()
    void onLifecycleApplicationCreate(Application app) {
        // Checked without the lock, then again inside it, so only the first call runs the setup
        // even when two threads arrive together.
        if (!isInitialized) {
            logger.debug("FNContext onLifecycleApplicationCreate");

            synchronized (this) {
                if (!isInitialized) {
                    isInitialized = true;
                    logger.debug("FNContext initialize");

                    // Stored first because the guid lookup, the device-info thread and callback
                    // registration all read this.application.
                    this.application = app;

                    FNContext.guid = GuidHelper.getDeviceId(this.application);// uid
                    String debuggable = FNUtils.getApplicationMetaData("FN_DEBUG");
                    // Only the exact lowercase string "true" enables debug; calling equals on the
                    // literal also copes with a null result.
                    FNContext.isDebug = "true".equals(debuggable);

                    // Runs on its own thread so the id lookup and emulator check don't block
                    // Application.onCreate; the static fields it sets may read as null or false in
                    // the meantime.
                    Thread deviceInfoThd = new Thread(() -> {
                        OAIDHelper oaidHelper = new OAIDHelper(new OAIDHelper.AppIdsUpdater() {
                            @Override
                            public void OnIdsAvalid(@NonNull String ids) {
                                // Parses lines like "OAID: abc": splitting on ':' gives "OAID" and
                                // " abc", and the value is trimmed to "abc". The key is matched
                                // untrimmed, so " OAID" is ignored. A value containing ':' keeps
                                // only the part before its second colon, and lines without a colon
                                // are skipped.
                                String[] idArray = ids.split("\n");
                                for (String id : idArray) {
                                    String[] idInfo = id.split(":");
                                    if (idInfo.length >= 2) {
                                        logger.debug("FNContext oaid line:" + id + " ," +
                                                     idInfo[0].trim() + "," + idInfo[1].trim());
                                        switch (idInfo[0]) {
                                            case "OAID":
                                                FNContext.oaid = idInfo[1].trim();
                                                break;
                                            case "VAID":
                                                FNContext.vaid = idInfo[1].trim();
                                                break;
                                            case "AAID":
                                                FNContext.aaid = idInfo[1].trim();
                                                break;
                                        }
                                    }

                                }
                                logger.debug("FNContext oaid " + ids + " ," + "111111111111111111111");
                                // The account-info query is queued once the ids are parsed,
                                // whichever keys were found.
                                FNMissions.addQueryAccountInfoMission();
                            }
                        });
                        int oaIdRet = oaidHelper.getDeviceIds(app);
                        logger.debug("FNContext oaid ret" + String.valueOf(oaIdRet));
                        // For return codes other than 0 and 1008614 the query is queued here; for
                        // those two codes this thread queues nothing and leaves it to OnIdsAvalid.
                        if (oaIdRet != 0 && oaIdRet != 1008614) {
                            FNMissions.addQueryAccountInfoMission();
                        }

                        // Runs after the id request returns, so isEmulator is the last value this
                        // thread sets.
                        isEmulator = EmulatorDetectUtil.isEmulator(
                                this.application.getApplicationContext());
                    });
                    deviceInfoThd.start();

                    // Application生命周期
                    activityLifecycleCallbacks = new FNActivityLifecycleCallbacks();
                    // Observing the callbacks' lifecycle is what drives the @OnLifecycleEvent
                    // methods below.
                    activityLifecycleCallbacks.getLifecycle().addObserver(this);
                    this.application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

                    // Providers are added before plugins are told about application creation; only
                    // plugins already added by this point receive that call, and later ones miss
                    // it.
                    analysis.addProviderFromFactory();

                    // 插件执行 onLifecycleApplicationCreate
                    this.forEachPlugin((IFNPlugin fnPlugin) -> {
                        fnPlugin.onLifecycleApplicationCreate();
                    });

                    // The online timer starts last, after callbacks, providers and plugins are set
                    // up.
                    FNOnlineTimer.start(FNOnlineTimer.durationPeroid);
                }
            }
        }
    }

    /**
     * Runs when the lifecycle of activityLifecycleCallbacks reaches ON_CREATE, so only after
     * onLifecycleApplicationCreate has added this observer; the four methods below do the same for
     * start, resume, pause and stop.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void onLifecycleLaunchActivityCreate() {
        logger.debug("FNContext onLifecycleLaunchActivityCreate");
        // 插件执行
        this.forEachPlugin((IFNPlugin fnPlugin) -> {
            fnPlugin.onLifecycleLaunchActivityCreate();
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onLifecycleLaunchActivityStart() {
        logger.debug("FNContext onLifecycleLaunchActivityStart");
        // 插件执行
        this.forEachPlugin((IFNPlugin fnPlugin) -> {
            fnPlugin.onLifecycleLaunchActivityStart();
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onLifecycleLaunchActivityResume() {
        logger.debug("FNContext onLifecycleLaunchActivityResume");
        // 插件执行
        this.forEachPlugin((IFNPlugin fnPlugin) -> {
            fnPlugin.onLifecycleLaunchActivityResume();
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onLifecycleLaunchActivityPause() {
        logger.debug("FNContext onLifecycleLaunchActivityPause");
        // 插件执行
        this.forEachPlugin((IFNPlugin fnPlugin) -> {
            fnPlugin.onLifecycleLaunchActivityPause();
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onLifecycleLaunchActivityStop() {
        logger.debug("FNContext onLifecycleLaunchActivityStop");
        // 插件执行
        this.forEachPlugin((IFNPlugin fnPlugin) -> {
            fnPlugin.onLifecycleLaunchActivityStop();
        });
    }

    // 是否初始化
    private boolean isInitialized;
}
