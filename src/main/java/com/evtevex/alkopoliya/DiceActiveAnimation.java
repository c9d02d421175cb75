/*
 * Repeats a "dice is active" animation on a view for as long as a flag stays set. A background
 * thread checks the volatile isAnimRun flag every 500 ms. While the flag is true, the thread sends
 * START_ANIMATION to a Handler and then waits 3700 ms, so the animation restarts once per cycle.
 * The Handler starts the loaded animation only if the weak reference still holds the view.
 * startAnimation and stopAnimation just flip the flag (stop also clears the running animation),
 * and destroy interrupts the thread and drops the view and animation.
 */
package com.evtevex.alkopoliya;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class DiceActiveAnimation {
    private int START_ANIMATION = 1;
    /**
     * Volatile because the caller thread writes it and the worker thread reads it.
     */
    private volatile boolean isAnimRun;
    private Animation anim;
    private WeakReference<View> animatedView;

    private Thread thread = new Thread() {
        @Override
        public void run() {
            while (!isInterrupted()) {
                if (!isAnimRun) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // restore the flag so the loop ends
                        interrupt();
                    }
                } else {
                    mHandler.obtainMessage(START_ANIMATION).sendToTarget();
                    try {
                        // This wait sets the repeat period, and the flag is checked again only
                        // after it ends. A stop during the wait therefore keeps the loop from
                        // re-sending after up to 3.7 s, while stopAnimation has already cleared
                        // the current run.
                        TimeUnit.MILLISECONDS.sleep(3700);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        interrupt();
                    }
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == START_ANIMATION) {
                if (animatedView != null && animatedView.get() != null) animatedView.get().startAnimation(anim);
            }
        }
    };

    public DiceActiveAnimation(Context context, View v) {
        anim = AnimationUtils.loadAnimation(context, R.anim.kubik_active_anim);
        this.isAnimRun = false;
        thread.start();
        animatedView = new WeakReference<>(v);
    }

    public void destroy() {
        thread.interrupt();
        isAnimRun = false;
        if (animatedView.get() != null) {
            animatedView.clear();
            animatedView = null;
        }

        anim.cancel();
        anim = null;
    }

    public void startAnimation() {
        // If the view is already gone the flag stays false and nothing is scheduled.
        if (animatedView.get() != null) isAnimRun = true;
    }

    public void stopAnimation() {
        if (animatedView.get() != null) {
            isAnimRun = false;
            animatedView.get().clearAnimation();
        }
    }
}
