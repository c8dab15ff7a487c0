/*
 * Tests YamTakeActivity, launched by the intent that YamMediaManager.open starts. The media store
 * holds one photo and one older video, and only the camera shadow is installed, so the recorder
 * uses Robolectric's default. Events are kept as name and parameter strings. The album tests show
 * that the first checked item's type decides the event and which items it carries. The capture
 * tests check the saved paths under Pictures/candoo, the one-tick minimum and 30-second cap for
 * video, the beauty filter chain, camera switching and a camera held elsewhere.
 */
package com.zennotia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zennotia.media.take.YamTakeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
@Config(shadows = TestDevice.CameraShadow.class)
public class YamTakeActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private YamTakeActivity activity;
    private File photo;
    private File video;

    @Before
    public void open() throws Exception {
        photo = tmp.newFile("a.png");
        video = tmp.newFile("b.mp4");
        // The video is made 60 seconds older, so the store's newest-first order puts the photo at
        // position 0 and the video at position 1.
        video.setLastModified(photo.lastModified() - 60000);
        TestDevice.setUp(photo, video);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        YamMediaManager.getInstance().open(caller, (name, param) -> events.add(name + " " + param));
        // The activity is built from the intent the manager started, as a real launch would build
        // it.
        activity = Robolectric.buildActivity(YamTakeActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void check(int position) {
        GridView album = activity.findViewById(R.id.albumView);
        // A click on an already checked position unchecks it, as the second test relies on.
        album.performItemClick(null, position, position);
    }

    private void tab(int index) {
        ((android.view.ViewGroup) activity.findViewById(R.id.tabView)).getChildAt(index).performClick();
    }

    private void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void albumReportsCheckedItemsByTheFirstOnesType() {
        View next = activity.findViewById(R.id.btn_next);
        // Next stays disabled until something is checked.
        assertFalse(next.isEnabled());
        check(0);
        check(1);
        assertTrue(next.isEnabled());
        tap(R.id.btn_next);
        // Both items are reported in the order they were checked, as a list with the photo checked
        // first.
        assertEquals(Arrays.asList("onPickerPhoto [" + photo + ", " + video + "]"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoCheckedFirstIsPickedAloneAndUncheckingDisablesNext() {
        check(0);
        check(0);
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());
        // With the photo unchecked, the video is checked first, so the photo checked after it is
        // left out and only the video is reported.
        check(1);
        check(0);
        tap(R.id.btn_next);
        assertEquals(Arrays.asList("onPickerVideo " + video), events);
    }

    @Test
    public void photoIsSavedUnderPicturesCandoo() {
        tab(1);
        tap(R.id.takeView);
        idleSeconds(1);
        assertEquals(1, events.size());
        // The path is whatever follows the event name and its space.
        String path = events.get(0).substring("onTakePhoto ".length());
        assertTrue(events.get(0), events.get(0).startsWith("onTakePhoto ") && path.contains("/Pictures/candoo/IMG_"));
        assertTrue(new File(path).length() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoIsReportedAfterTwoTicksAndCappedAt30Seconds() {
        tab(2);
        tap(R.id.takeView);
        // One simulated second is a single tick, which the screen treats as too short.
        idleSeconds(1);
        tap(R.id.takeView);
        // One tick is too short: nothing is reported and the screen stays.
        assertTrue(events.isEmpty());
        assertFalse(activity.isFinishing());

        tap(R.id.takeView);
        // The new recording runs past the 30-second cap, so it must stop and report by itself.
        idleSeconds(40);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).matches("onTakeVideo .*/Pictures/candoo/VIDEO_.*\\.mp4"));
        assertEquals("30秒", ((TextView) activity.findViewById(R.id.timeTextView)).getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void beautyLevelOneLeavesTheFilterOutAndSwitchCameraTurnsToTheFrontOne() {
        tab(1);
        tap(R.id.beauty_btn_0);
        // Level one, beauty_btn_0, leaves only the movie writer in the chain.
        assertEquals(Arrays.asList("GPUImageMovieWriter"), TestDevice.filterNames(activity));
        TextView level4 = activity.findViewById(R.id.beauty_btn_3);
        // An unselected level shows white text, and the selected level turns black.
        assertEquals(Color.WHITE, level4.getCurrentTextColor());
        tap(R.id.beauty_btn_4);
        // The highest level puts MagicBeautyFilter ahead of the writer.
        assertEquals(Arrays.asList("MagicBeautyFilter", "GPUImageMovieWriter"), TestDevice.filterNames(activity));
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.beauty_btn_4)).getCurrentTextColor());

        // On the photo tab the app has opened the back camera, id 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        tap(R.id.btn_switch_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aCameraHeldByAnotherAppTakesNothingUntilSwitching() {
        // Holding id 0 through CameraShadow makes the app's open of the back camera fail, so
        // taking a picture yields no event.
        Camera other = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        tab(1);
        tap(R.id.takeView);
        assertTrue(events.isEmpty());
        tap(R.id.btn_switch_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        other.release();
    }

    @Test
    public void closeSendsCancel() {
        // Closing reports onCancel with an empty parameter and finishes the screen.
        tap(R.id.btn_close);
        assertEquals(Arrays.asList("onCancel "), events);
        assertTrue(activity.isFinishing());
    }
}
