/*
 * On provider creation, registers with FNContext's analysis a factory that logs when it is called
 * and returns null, then runs the base provider's onCreate.
 */
package com.fensatec;

import android.util.Log;

public class InitializeContentProvider extends BaseInitializeContentProvider {

    @Override
    public boolean onCreate() {
        FNContext.getInstance().getAnalysis().addAnalysisFactory(context -> {
            Log.d("[FN]", "[FensaTecAnalysisSDK][InitializeContentProvider]onCreate");

            return null;
        });
        return super.onCreate();
    }

}
