/*
 * Posts runnables to one Handler shared by every instance and keeps a list of each distinct
 * runnable, compared by identity, so its owner can cancel one or all later. The list belongs to
 * each instance, and a runnable stays in it after running until removeCallback or removeCallbacks
 * drops it.
 */
package com.zennotia.media;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class TimeTaskHandler {

    /**
     * Static, so all instances post to the looper of the thread on which the class was first
     * initialised.
     */
    private static Handler mHandler = new Handler();
    private List<Runnable> mRunnables = new ArrayList<Runnable>();

    public void post(Runnable r) {
        if (null != r) {
            mHandler.post(r);
            this.addRunnable(r);
        }
    }

    public void postDelayed(Runnable r, long delayMillis) {
        if (null != r) {
            if (delayMillis <= 0) {
                mHandler.post(r);
            }else {
                mHandler.postDelayed(r, delayMillis);
            }
            this.addRunnable(r);
        }
    }

    public void removeCallbacks() {
        for (Runnable r : mRunnables) {
            mHandler.removeCallbacks(r);
        }
        mRunnables.clear();
    }

    public void removeCallback(Runnable r) {
        for (Runnable rn : mRunnables) {
            if (rn == r) {
                mHandler.removeCallbacks(r);
                mRunnables.remove(r);
                break;
            }
        }
    }

    private void addRunnable(Runnable r) {
        boolean isHave = false;
        for (Runnable rn : mRunnables) {
            if (rn == r) {
                isHave = true;
                break;
            }
        }
        if (!isHave) {
            mRunnables.add(r);
        }
    }
}
