/*
 * Drives YamMediaActivity on TestDevice's cameras and recorder, recording each listener event as
 * name, a space and the parameter so that assertions compare plain strings. Before each test, the
 * manager is opened from a throwaway activity, the screen is built directly, and its preview
 * surface is created before any tap. Taps run the main looper until idle, and tab switches do not.
 */
package com.zennotia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.RecorderShadow.class, TestDevice.CameraShadow.class})
public class YamMediaActivityTest {

    private final List<String> events = new ArrayList<>();
    private YamMediaActivity activity;

    @Before
    public void open() {
        TestDevice.setUp();
        // An event with an empty parameter shows as its name followed by a space, as in the
        // expected "onCancel ".
        YamMediaManager.getInstance().open(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                (name, param) -> events.add(name + " " + param));
        activity = Robolectric.buildActivity(YamMediaActivity.class).setup().get();
        TestDevice.createSurface(activity.findViewById(R.id.sv_recorder_surface));
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // idle runs only the tasks already due; tests that need timers to fire advance the clock
        // with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // In these tests index 1 is the photo tab and index 2 the video tab.
    private void tab(int index) {
        ((ViewGroup) activity.findViewById(R.id.tabView)).getChildAt(index).performClick();
    }

    @Test
    public void photoIsSavedAsCandooPhotoAfterSwitchingCamera() {
        tab(1);
        tap(R.id.btn_switch_camera);
        // Id 1 is the front camera, because TestDevice registers cameras under their facing
        // constant.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        tap(R.id.takeView);
        // Advances one simulated second so the photo is saved and reported before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File photo = new File(Environment.getExternalStorageDirectory(), "candoo_photo.png");
        assertEquals(Arrays.asList("onTakePhoto " + photo), events);
        assertTrue(photo.length() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoStopsItselfAt30Seconds() {
        tab(2);
        tap(R.id.takeView);
        // Forty simulated seconds is past the 30-second limit, so the recording must stop by
        // itself; the single event and the 30秒 label show that it did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("30秒", ((TextView) activity.findViewById(R.id.timeTextView)).getText().toString());
        assertEquals(Arrays.asList("onTakeVideo " + new File(Environment.getExternalStorageDirectory(), "candoo_video.mp4")), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecordingThatCannotStartReportsNothing() {
        // No storage for the video: the recorder cannot be prepared.
        assertTrue(Environment.getExternalStorageDirectory().delete());
        tab(2);
        tap(R.id.takeView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // The front camera is held by another app.
        Camera other = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        tap(R.id.btn_switch_camera);
        tap(R.id.takeView); // ends the recording that never started
        tap(R.id.takeView); // starts one without a camera
        // Neither the failed prepare nor the missing camera may produce an event.
        assertEquals(Arrays.asList(), events);
        other.release();
    }

    @Test
    public void closeSendsCancel() {
        tap(R.id.btn_close);
        // Closing reports onCancel with an empty parameter and nothing else.
        assertEquals(Arrays.asList("onCancel "), events);
    }
}
