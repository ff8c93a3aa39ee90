package com.teltavia.jxcq.tishenyi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.teltavia.jxcq.tishenyi.util.AndroidBug5497Workaround;

/**
 * The launcher activity (FN_MAIN_ACTIVITY in the manifest) that hosts the game's client; the
 * game reaches the SDK through SDKControl.GetInstence() and FNAnalysisStaticInterface.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        AndroidBug5497Workaround.assistActivity(this);
        new SDKControl(this);
    }
}
