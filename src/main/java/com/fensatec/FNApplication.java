/*
 * Passes the application to FNContext.onLifecycleApplicationCreate when it is created. A static
 * flag makes this hand-off happen only once per process, even if onApplicationCreate is also
 * called directly.
 */
package com.fensatec;

import android.app.Application;

import com.fensatec.logger.FNLogger;
import com.fensatec.logger.IFNLogger;

public class FNApplication extends Application {
    private static final IFNLogger logger =  FNLogger.getLogger(FNApplication.class);

    @Override
    public void onCreate() {
        logger.verbose("onCreate");
        super.onCreate();
        onApplicationCreate(this);
    }

    private static boolean isApplicationOnCreateCalled = false;
    public static void onApplicationCreate(Application app) {
        if (!isApplicationOnCreateCalled) {
            isApplicationOnCreateCalled = true;
            logger.debug("application created");
            FNContext.getInstance().onLifecycleApplicationCreate(app);
        }
    }
}
