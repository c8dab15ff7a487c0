/*
 * Holds one process-wide instance that launches the capture screens and forwards their named
 * events to a single listener supplied by the caller. Each open call that takes a listener
 * replaces the previous one, and the activities report back through onEventNotify.
 * openRecordWithClip first copies positive settings from a JSON object into the
 * YamVideoClipManager singleton, then starts the clip recording screen.
 */
package com.zennotia.media;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.zennotia.media.mp4parser.YamRecordClipActivity;
import com.zennotia.media.mp4parser.YamVideoClipManager;
import com.zennotia.media.take.YamTakeActivity;

public class YamMediaManager {

    /**
     * Created lazily on the first getInstance call; the second null check inside the lock stops
     * two threads from both creating it.
     */
    private static YamMediaManager instance;
    private OnEventListener mOnEventListener = null;

    public static YamMediaManager getInstance() {
        if (instance == null) {
            synchronized (YamMediaManager.class) {
                if (instance == null) {
                    instance = new YamMediaManager();
                }
            }
        }
        return instance;
    }

    private YamMediaManager() {

    }

    /**
     * Leaves any listener from an earlier call in place, so events still go to it.
     */
    public void open(Context context) {
        Intent intent = new Intent(context, YamTakeActivity.class);
        context.startActivity(intent);
    }

    public void open(Context context, OnEventListener listener) {
        mOnEventListener = listener;
        Intent intent = new Intent(context, YamTakeActivity.class);
        context.startActivity(intent);
    }

    /**
     * Events are dropped when no listener has been set.
     */
    public void onEventNotify(String callbackName, Object param) {
        if (mOnEventListener != null) {
            mOnEventListener.onEvent(callbackName, param);
        }
    }

    /**
     * 视频录制，截取片段，进行处理
     * @param info 视频配置信息
     */
    public void openRecordWithClip(Context context, JSONObject info, OnEventListener listener) {

        // The listener is replaced even when info is null.
        mOnEventListener = listener;
        if (info != null) {
            if (info.containsKey("clipTime")) {
                // A value of zero or below leaves YamVideoClipManager's current setting, e.g.
                // clipTime 0 keeps what was set before; each key below follows the same rule.
                int clipTime = info.getIntValue("clipTime");
                if (clipTime > 0) {
                    YamVideoClipManager.getInstance().clipTime = clipTime;
                }
            }
            if (info.containsKey("maxTime")) {
                int maxTime = info.getIntValue("maxTime");
                if (maxTime > 0) {
                    YamVideoClipManager.getInstance().maxTime = maxTime;
                }
            }
            if (info.containsKey("autoFocusTime")) {
                int autoFocusTime = info.getIntValue("autoFocusTime");
                if (autoFocusTime > 0) {
                    YamVideoClipManager.getInstance().autoFocusTime = autoFocusTime;
                }
            }
            if (info.containsKey("width")) {
                int width = info.getIntValue("width");
                if (width > 0) {
                    YamVideoClipManager.getInstance().width = width;
                }
            }
            if (info.containsKey("height")) {
                int height = info.getIntValue("height");
                if (height > 0) {
                    YamVideoClipManager.getInstance().height = height;
                }
            }
            if (info.containsKey("bitRate")) {
                int bitRate = info.getIntValue("bitRate");
                if (bitRate > 0) {
                    YamVideoClipManager.getInstance().bitRate = bitRate;
                }
            }
        }
        // Started only after the settings are written, so they are already in place when the
        // activity is launched.
        Intent intent = new Intent(context, YamRecordClipActivity.class);
        context.startActivity(intent);
    }

    public interface OnEventListener {
        void onEvent(String callbackName, Object param);
    }
}
