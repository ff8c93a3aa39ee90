/*
 * Watches every activity of the app and forwards the lifecycle events of one designated main
 * activity into its own androidx lifecycle, which other code observes through getLifecycle. The
 * main activity is found by scanning the package's activities for a meta-data flag, and its class
 * name is cached. Alongside, it writes timestamps into the shared FNAnalysis. Launch and start
 * times are set when the main activity is created, and start, resume and pause times on any
 * activity. Each pause-to-resume gap is added to FNOnlineTimer.pausedTime.
 */
package com.fensatec;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.fensatec.logger.FNLogger;
import com.fensatec.logger.IFNLogger;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class FNActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks, LifecycleOwner {
    private static final IFNLogger logger =  FNLogger.getLogger(FNActivityLifecycleCallbacks.class);
    /**
     * Name of the activity class flagged FN_MAIN_ACTIVITY. It stays empty until a scan finds one,
     * so the scan repeats on each callback until then.
     */
    private String mainActivityClassName;

    /**
     * Held weakly so this object does not keep the main activity alive. It is cleared and set to
     * null when that activity is destroyed.
     */
    WeakReference<Activity> curMainActivity;
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public FNActivityLifecycleCallbacks() {
    }

    @Override

    public void onActivityCreated(@NonNull final Activity activity, @Nullable final Bundle savedInstanceState) {
        logger.verbose("On Activity lifecycle: ON_CREATE");
        if (isMainActivity(activity)) {
            logger.debug("Game Activity lifecycle: ON_CREATE");
            curMainActivity = new WeakReference<>(activity);
            // Drives the registry from the main activity only, so observers of getLifecycle never
            // see other activities' states.
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
            // FNAnalysis.onLoadingComplete measures load duration from this launch time. Start
            // time begins at the same instant.
            FNContext.getInstance().getAnalysis().gameLaunchTime = new Date().getTime();
            FNContext.getInstance().getAnalysis().gameStartTime = FNContext.getInstance().getAnalysis().gameLaunchTime;
        }
    }

    @Override
    public void onActivityStarted(@NonNull final Activity activity) {
        logger.verbose("On Activity lifecycle: ON_START");
        if (isMainActivity(activity)) {
            logger.debug("Game Activity lifecycle: ON_START");
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
        // Set for any activity, not only the main one, so it holds the most recent start anywhere
        // in the app.
        FNContext.getInstance().getAnalysis().gameStartTime = new Date().getTime();
    }

    @Override
    public void onActivityResumed(@NonNull final Activity activity) {
        logger.verbose("On Activity lifecycle: ON_RESUME");
        if (isMainActivity(activity)) {
            logger.debug("Game Activity lifecycle: ON_RESUME");
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }
        FNContext.getInstance().getAnalysis().lastResumeTime = new Date().getTime();
        // Adds the gap from the last pause to this resume to FNOnlineTimer.pausedTime, e.g. paused
        // at 10000 ms and resumed at 13500 ms adds 3500. Before any pause there is no gap.
        if (FNContext.getInstance().getAnalysis().lastPauseTime != 0) {
            FNOnlineTimer.pausedTime += FNContext.getInstance().getAnalysis().lastResumeTime - FNContext.getInstance().getAnalysis().lastPauseTime;
        }
    }

    @Override
    public void onActivityPaused(@NonNull final Activity activity) {
        logger.verbose("On Activity lifecycle: ON_PAUSE");
        if (isMainActivity(activity)) {
            logger.debug("Game Activity lifecycle: ON_PAUSE");
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
        // Recorded for any activity. onActivityResumed subtracts it to measure how long the app
        // stayed paused.
        FNContext.getInstance().getAnalysis().lastPauseTime = new Date().getTime();
    }

    @Override
    public void onActivityStopped(@NonNull final Activity activity) {
        logger.verbose("On Activity lifecycle: ON_STOP");
        if (isMainActivity(activity)) {
            logger.debug("Game Activity lifecycle: ON_STOP");
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull final Activity activity,
                                            @NonNull final Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull final Activity activity) {
        logger.verbose("On Activity lifecycle: ON_DESTROY");
        if (isMainActivity(activity)) {
            logger.debug("Game Activity lifecycle: ON_DESTROY");
            // A second main activity's destroy finds the reference already dropped.
            if (curMainActivity != null) {
                curMainActivity.clear();
            }
            curMainActivity = null;
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        }
    }


    /**
     * check if current 'activity' is main activity.
     */
    private boolean isMainActivity(final Activity activity) {
        // Scans only while no main activity is cached. After a match, later calls just compare
        // names.
        if (TextUtils.isEmpty(mainActivityClassName)) {
            PackageManager pm = activity.getPackageManager();

            // Queries the package manager with an intent naming only this package, then checks
            // each resolved activity in the order returned.
            Intent intent = new Intent();
            intent.setPackage(activity.getPackageName());

            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo res = list.get(i);

                String className = res.activityInfo.name;

                Bundle metaData = null;
                try {
                    ActivityInfo info = pm.getActivityInfo(
                            new ComponentName(activity.getApplicationContext(), className),
                            PackageManager.GET_META_DATA);
                    metaData = info.metaData;
                } catch (Throwable e) {
                    logger.debug("get metadata fail", e);
                }
                if (metaData != null) {
                    // The first activity whose meta-data sets FN_MAIN_ACTIVITY to true wins. A
                    // missing key counts as false.
                    if (metaData.getBoolean("FN_MAIN_ACTIVITY", false)) {
                        mainActivityClassName = res.activityInfo.name;
                        logger.debug("Main activity class: " + mainActivityClassName );
                        break;
                    }
                }
            }
        }

        // Compares the runtime class name exactly, so a subclass of the main activity does not
        // match. While nothing is cached, equals(null) is false and no activity counts as main.
        return (activity.getClass().getName().equals(mainActivityClassName));
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }
}
