/*
 * Keeps a content view sized to the window's visible area as the soft keyboard shows or hides.
 * Each constructor picks a target view and registers a global-layout listener on it. The default
 * target is the first child of android.R.id.content, or that frame itself when it has no child;
 * otherwise it is a given ViewGroup. On each layout pass, possiblyResizeChildOfContent compares
 * the visible height with the last one handled and rewrites the target's layout height. The
 * listener holds the instance, so the assist methods need not keep a reference to it.
 */
package com.teltavia.jxcq.tishenyi.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    public static void assistActivity (Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    public static void assistActivity(Activity activity,ViewGroup viewGroup){
        new AndroidBug5497Workaround(activity,viewGroup);
    }

    private View mChildOfContent;
    /**
     * Last visible height acted on. It starts at 0, so the first layout pass always resizes.
     */
    private int usableHeightPrevious;
    /**
     * This is the view's own params object. It is edited in place, then set on the view again.
     */
    private ViewGroup.LayoutParams frameLayoutParams;
    private boolean isRootContentView = false;
    private Activity activity;

    private AndroidBug5497Workaround(Activity activity) {
        this.activity = activity;

        isRootContentView = false;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        if (mChildOfContent == null) {
            mChildOfContent = activity.findViewById(android.R.id.content);
        }
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        // The target must already have layout params, so the content view must be set before
        // assistActivity is called.
        frameLayoutParams = mChildOfContent.getLayoutParams();
    }

    private AndroidBug5497Workaround(Activity activity,ViewGroup viewGroup){
        this.activity = activity;
        isRootContentView = true;

        mChildOfContent = viewGroup;
        viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Unchanged heights are skipped. This also ends the cycle, because requestLayout below
        // triggers another layout pass that sees the same height.
        if (usableHeightNow != usableHeightPrevious) {
            int rootViewHeight = mChildOfContent.getRootView()
                    .getHeight();
            int usableHeightSansKeyboard = rootViewHeight;
            // Below API 19, the top of the visible frame is subtracted from the root height.
            if (Build.VERSION.SDK_INT < 19){
                Rect r = new Rect();
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                decorView.getWindowVisibleDisplayFrame(r);
                usableHeightSansKeyboard = rootViewHeight - r.top;
            }
            int heightDifference = Math.abs(usableHeightSansKeyboard - usableHeightNow);

            // A change larger than a sixth counts as the keyboard being shown. Example: root 1920
            // gives a threshold of 320. A visible height of 1100 gives a difference of 820, so the
            // height is set to 1100. A visible height of 1850 gives 70, so the full 1920 is used.
            if (heightDifference > (usableHeightSansKeyboard / 6)) {
                frameLayoutParams.height = usableHeightNow;

            } else {
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.setLayoutParams(frameLayoutParams);
            mChildOfContent.requestLayout();
            Log.i("min77", "computeUsableHeight 刷新 rootViewHeight = "
                    + usableHeightSansKeyboard + " ,frameLayoutParams.height = "
                    + frameLayoutParams.height +
                    " , usableHeightPrevious = " + usableHeightPrevious);
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        Log.i("min77", "computeUsableHeight  = " + (r.bottom - r.top));
        // The visible frame shrinks when the keyboard covers part of the window.
        return (r.bottom - r.top);
    }
}
