/*
 * Tests YamRecordClipActivity and YamVideoClipManager with both device shadows, so recordings are
 * real ffmpeg files whose length follows simulated time. record opens the clip screen through
 * openRecordWithClip with clipTime 2 and maxTime 30, builds it from the started intent, brings up
 * its surface and taps record once. YamVideoClipManager is a singleton whose fields persist
 * between tests, so each settings test sets the values it relies on first.
 */
package com.zennotia.media.mp4parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.synerel.PluginHost;
import com.zennotia.media.R;
import com.zennotia.media.TestDevice;
import com.zennotia.media.YamMediaManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.RecorderShadow.class, TestDevice.CameraShadow.class})
public class YamRecordClipActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // The same instance that openRecordWithClip writes its settings to.
    private final YamVideoClipManager manager = YamVideoClipManager.getInstance();

    private final List<Object> events = new ArrayList<>();

    private Activity record() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        YamMediaManager.getInstance().openRecordWithClip(caller, JSONObject.parseObject("{\"clipTime\":2,\"maxTime\":30}"),
                (name, param) -> events.add(name + " " + param));
        Activity activity = Robolectric.buildActivity(YamRecordClipActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        TestDevice.createSurface(activity.findViewById(R.id.sv_recorder_surface));
        activity.findViewById(R.id.takeView).performClick();
        return activity;
    }

    @Test
    public void recordsAndReportsTheLastClipTimeSeconds() throws Exception {
        // Cameras must be registered before the screen opens them.
        TestDevice.setUp();
        Activity activity = record();
        // Five simulated seconds make a 5.0-second recording; keeping the last two seconds gives a
        // clip of about 2.0 seconds, checked within 0.2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.findViewById(R.id.takeView).performClick();

        assertEquals(1, events.size());
        String clip = events.get(0).toString().substring("onTakeVideo ".length());
        assertTrue(clip, clip.endsWith("_clip.mp4"));
        assertEquals(2.0, PluginHost.duration(clip), 0.2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCameraHeldByAnotherAppRecordsNothing() {
        TestDevice.setUp();
        // The back camera is held, so the screen cannot record, and the second tap has nothing to
        // stop or report.
        Camera other = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        record().findViewById(R.id.takeView).performClick();
        assertEquals(List.of(), events);
        other.release();
    }

    @Test
    public void missingOrNonPositiveValuesLeaveTheSettings() {
        // clipTime 0 and maxTime -3 are rejected, so clipTime stays 10 and maxTime stays 30. width
        // is absent and stays 1280, while the positive height of 480 is applied.
        manager.clipTime = 10;
        manager.width = 1280;
        // The caller is created but not set up, and the listener is null, since only the stored
        // settings are checked.
        YamMediaManager.getInstance().openRecordWithClip(Robolectric.buildActivity(Activity.class).get(),
                JSONObject.parseObject("{\"clipTime\":0,\"maxTime\":-3,\"height\":480}"), null);
        assertEquals(10, manager.clipTime);
        assertEquals(30, manager.maxTime);
        assertEquals(1280, manager.width);
        assertEquals(480, manager.height);
    }

    @Test
    public void aRecordingShorterThanClipTimeIsKeptWhole() throws Exception {
        String video = new File(tmp.getRoot(), "short.mp4").getPath();
        TestDevice.makeVideo(video, 3);
        // A 3-second video with clipTime 10 is shorter than the clip, so the result keeps all 3
        // seconds.
        manager.clipTime = 10;
        assertEquals(3.0, PluginHost.duration(manager.clip(video)), 0.2);
    }
}
