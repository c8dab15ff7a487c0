/*
 * Simulates the device for the Robolectric media tests. setUp fills the shared file list that
 * MediaStoreProvider reads, registers that provider under the media store authority, and resets
 * and registers the two cameras; tests call it before opening any screen. CameraShadow keeps the
 * open camera ids in a static set, so a second open of an id fails until that camera is released.
 * RecorderShadow checks its camera and output path in prepare and times the recording from start
 * to stop. At stop it hands that length to makeVideo, which writes the file through PluginHost.
 * createSurface must run after the activity is built, because it only notifies the surface
 * callbacks already registered.
 */
package com.zennotia.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.synerel.PluginHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays the device's part that Robolectric leaves out, for the media tests and the example: a back and a
 * front camera, a media store listing given files, a media scanner that answers, and a recorder that
 * writes a real MP4 as long as the recording lasted (made with Debian's ffmpeg). Only the back camera
 * takes 1280x720 pictures.
 */
public class TestDevice {

    /**
     * Shared by every test in the JVM: setUp replaces its contents, and the provider copies it on
     * each query, so a change shows on the next query.
     */
    public static final List<File> mediaFiles = new ArrayList<>();

    public static void setUp(File... files) {
        // With no arguments the media store becomes empty, which is what the screen tests use.
        mediaFiles.clear();
        mediaFiles.addAll(Arrays.asList(files));
        // Registers MediaStoreProvider for the media store authority, so the app's ContentResolver
        // queries on that authority reach the query method below.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The held ids must be cleared before addCamera runs, because addCamera opens each camera,
        // and an id left held by an earlier test would make that open throw.
        CameraShadow.held.clear();
        // The camera id is the facing constant, so the back camera is id 0 and the front is id 1;
        // the tests' getLastOpenedCameraId checks rely on this.
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90, "1280x720,640x480");
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270, "640x480");
    }

    /**
     * Opens the camera only to give it parameters, then releases it so the id is free for the app
     * to open.
     */
    private static void addCamera(int facing, int orientation, String pictureSizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
        Camera camera = Camera.open(facing);
        // This list is what CameraShadow.setParameters checks against: asking the front camera for
        // 1280x720 throws, while 640x480 passes on both cameras, and 640x480 is also the starting
        // size.
        camera.getParameters().set("picture-size-values", pictureSizes);
        camera.getParameters().set("picture-size", "640x480");
        camera.release();
    }

    /** The preview's surface comes up, as the device's window would bring it. */
    public static void createSurface(SurfaceView view) {
        // The fake holder holds the callbacks the activity added to its SurfaceView.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Only surfaceCreated is sent, and only to the callbacks registered at this moment; a
            // callback added later is never told.
            callback.surfaceCreated(holder);
        }
    }

    /** The class names of the filter chain that the beauty screen gave its GPUImage stand-in. */
    public static List<String> filterNames(Object activity) {
        // Follows the activity's mGPUImage field to its filter and then to that filter's filters
        // list, so all three fields must exist under these names.
        Object group = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mGPUImage"), "filter");
        List<String> names = new ArrayList<>();
        for (Object filter : (List<?>) ReflectionHelpers.getField(group, "filters")) {
            // Names keep the chain's order, for example MagicBeautyFilter before
            // GPUImageMovieWriter at the highest beauty level.
            names.add(filter.getClass().getSimpleName());
        }
        return names;
    }

    /** A video with a key frame each second and a sound track, seconds long. */
    public static void makeVideo(String path, double seconds) throws Exception {
        // Builds a 64x48 test pattern at 10 frames a second plus a sine tone; -g 10 puts a key
        // frame every 10 frames, which is one per second. -shortest ends the file with the shorter
        // input, and -y overwrites an existing file. For example, seconds 2.5 gives duration=2.5,
        // 25 frames, and key frames at 0, 1 and 2 seconds.
        PluginHost.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-g", "10", "-c:a", "aac", "-shortest", path);
    }

    /** The media store: each given file, newest first, photo or video by its name. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri, selection, arguments and sortOrder are ignored. The projection must not be
            // null, since its length sizes every row.
            MatrixCursor cursor = new MatrixCursor(projection);
            List<File> files = new ArrayList<>(mediaFiles);
            // Newest first by modification time; List.sort is stable, so files with equal times
            // keep the order given to setUp.
            files.sort(Comparator.comparingLong(File::lastModified).reversed());
            for (File file : files) {
                // The suffix check is case-sensitive: only names ending in .mp4 are videos, and
                // anything else, including .MP4, counts as an image.
                int type = file.getName().endsWith(".mp4") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The DATA column gets the path and every other requested column gets the
                    // media type, whatever that column is named.
                    row[i] = projection[i].equals(MediaStore.Files.FileColumns.DATA) ? file.getPath() : type;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; it needs no setup because it reads
            // mediaFiles on each query.
            return true;
        }

        /**
         * The remaining operations are stubs: there is no type, insert returns null, and delete
         * and update report 0 rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The cameras: each serves one user at a time and takes only the picture sizes that it lists. */
    @Implements(Camera.class)
    public static class CameraShadow extends ShadowCamera {
        /**
         * Holds the ids of the cameras currently open. It is static, so it spans all Camera
         * instances and carries over between tests until setUp clears it.
         */
        private static final Set<Integer> held = new HashSet<>();

        @Implementation
        protected static Camera open(int cameraId) {
            // Set.add returns false when the id is already present. A test that opens a camera
            // itself therefore makes the app's later open of that id throw, with the message the
            // platform gives.
            if (!held.add(cameraId)) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // The base open records the id that getLastOpenedCameraId reports, and it only runs
            // once the id is free.
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void release() {
            if (!isReleased()) { // Camera.finalize releases again
                // Without the isReleased guard, a second release of an old instance would free an
                // id that a newer instance has since opened. The id is read from the base shadow's
                // private field.
                held.remove((Integer) ReflectionHelpers.getField(this, "id"));
            }
            super.release();
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Camera.Size compares by width and height, so the request passes only when that exact
            // size is listed, for example 640x480 on the front camera but not 1280x720.
            if (!parameters.getSupportedPictureSizes().contains(parameters.getPictureSize())) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    /**
     * The recorder: reset drops its camera; prepare fails without one or when its output file cannot be
     * written; stop fails unless it records; on stop, a real MP4 as long as the recording lasted.
     */
    @Implements(MediaRecorder.class)
    public static class RecorderShadow extends ShadowMediaRecorder {
        /**
         * Uptime in milliseconds at the last start; stop measures the recording's length from it.
         */
        private long startedAt;

        @Implementation
        protected void reset() {
            super.reset();
            // Clearing the camera after super.reset means prepare fails until the app calls
            // setCamera again.
            ReflectionHelpers.setField(this, "camera", null);
        }

        @Implementation
        protected void prepare() {
            try {
                if (getCamera() == null) {
                    // A missing camera fails with IOException, the same checked type the
                    // platform's prepare throws.
                    throw new IOException("prepare failed.");
                }
                // Opening the stream creates or truncates the output file. It throws
                // FileNotFoundException, an IOException, when the folder is missing, as when a
                // test deletes external storage.
                new FileOutputStream(getOutputPath()).close();
            } catch (IOException e) {
                // The IOException is rethrown as it is, so super.prepare is never reached and the
                // state stays unprepared.
                sneak(e);
            }
            super.prepare();
        }

        @Implementation
        protected void start() {
            super.start();
            // Robolectric's SystemClock moves with idleFor, so the recorded length follows
            // simulated time, not real time.
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            // A stop without a running recording, for example after a failed prepare, throws as
            // the platform's recorder does.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException();
            }
            super.stop();
            try {
                // The state is stopped before ffmpeg runs. For example, a start followed by
                // idleFor of 5 seconds gives 5000 ms, which is 5.0 seconds of video. A failure of
                // ffmpeg reaches the app as an unchecked IllegalStateException.
                makeVideo(getOutputPath(), (SystemClock.uptimeMillis() - startedAt) / 1000.0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** MediaRecorder.prepare throws IOException, which the shadow's base does not declare. */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> void sneak(Exception e) throws E {
            // The cast to the type variable is erased at run time, so the checked exception passes
            // through unchanged while callers infer E as an unchecked type and need no throws
            // clause.
            throw (E) e;
        }
    }
}
