/*
 * Plays one session through YamMediaManager, chosen by system properties, and prints every
 * listener event and whether the screen finished instead of asserting. job selects the scenario
 * and defaults to album. files gives the comma-separated paths the media store lists, info the
 * clip settings as JSON, seconds the recording length, pick the album positions, and level the
 * beauty level. The screen class comes from the intent the manager started, unless screen=media
 * replaces it with YamMediaActivity. Only the recorder shadow is installed, so cameras run on
 * Robolectric's plain shadow, without the held-id and picture-size checks.
 */
package com.zennotia.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the calling app: opens the media screen, goes through the job named by -Djob and prints each
 * event. See the README for the command lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.RecorderShadow.class})
public class YamMediaExample {

    private Activity activity;

    @Test
    public void run() throws Exception {
        String job = System.getProperty("job", "album");
        List<File> files = new ArrayList<>();
        // Empty entries are skipped, so an absent property gives an empty media store and
        // "a.png,,b.mp4" gives two files.
        for (String path : System.getProperty("files", "").split(",")) {
            if (!path.isEmpty()) {
                files.add(new File(path));
            }
        }
        TestDevice.setUp(files.toArray(new File[0]));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        YamMediaManager.OnEventListener listener = (name, param) -> System.out.println(name + " -> " + param);
        if (job.equals("clip")) {
            // The clip job reads its settings from info; the default is an empty JSON object.
            YamMediaManager.getInstance().openRecordWithClip(caller, JSONObject.parseObject(System.getProperty("info", "{}")), listener);
        } else {
            YamMediaManager.getInstance().open(caller, listener);
        }
        // The intent the manager started from the caller; its component decides which screen is
        // built below.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        if ("media".equals(System.getProperty("screen"))) {
            intent.setClass(caller, YamMediaActivity.class);
        }
        // The activity is built from that intent, so the screen sees what the manager passed, as
        // in a real launch.
        activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        SurfaceView preview = activity.findViewById(R.id.sv_recorder_surface);
        // Only screens whose layout has the preview view get a surface.
        if (preview != null) {
            TestDevice.createSurface(preview);
        }

        // Integer.getInteger reads the system property as an int and falls back to 3 when it is
        // absent.
        int seconds = Integer.getInteger("seconds", 3);
        switch (job) {
            case "album":
                GridView album = activity.findViewById(R.id.albumView);
                // Positions are clicked in the given order, so "1,0" checks the second item before
                // the first.
                for (String position : System.getProperty("pick", "0").split(",")) {
                    album.performItemClick(null, Integer.parseInt(position), 0);
                }
                tap(R.id.btn_next);
                break;
            case "photo":
                tab(1);
                tap(R.id.takeView);
                break;
            case "video":
                tab(2);
                tap(R.id.takeView);
                // The recording lasts this many simulated seconds, which the recorder shadow turns
                // into that length of video.
                idle(seconds);
                tap(R.id.takeView);
                break;
            case "clip":
                tap(R.id.takeView);
                idle(seconds);
                tap(R.id.takeView);
                break;
            case "beauty":
                tab(1);
                tap(R.id.btn_beauty);
                int[] levels = {R.id.beauty_btn_0, R.id.beauty_btn_1, R.id.beauty_btn_2, R.id.beauty_btn_3, R.id.beauty_btn_4};
                // Levels 1 to 5 map to beauty_btn_0 to beauty_btn_4; any other value is outside
                // the array.
                tap(levels[Integer.getInteger("level", 1) - 1]);
                System.out.println("filters: " + TestDevice.filterNames(activity));
                break;
            case "switch":
                tab(1);
                // Printed before and after the switch; with TestDevice's cameras this reads 0 and
                // then 1.
                System.out.println("camera: " + ShadowCamera.getLastOpenedCameraId());
                tap(R.id.btn_switch_camera);
                System.out.println("camera: " + ShadowCamera.getLastOpenedCameraId());
                break;
            default:
                // An unknown job closes the screen, which reports onCancel.
                tap(R.id.btn_close);
        }
        // Two more simulated seconds let delayed work such as saving and finishing run before the
        // result is printed.
        idle(2);
        System.out.println("screen closed: " + activity.isFinishing());
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // idle(0) runs the tasks already due without moving the clock.
        idle(0);
    }

    private void tab(int index) {
        ((ViewGroup) activity.findViewById(R.id.tabView)).getChildAt(index).performClick();
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
