/*
 * Supplies what the plugin's tests need from outside the JVM: the host's start-up, ffmpeg and
 * ffprobe runs, and media facts the Robolectric device lacks. module reads
 * nativeplugin/package.json to run the hooks class and build a named module with a WXSDKInstance.
 * awaitFFmpeg drains the main looper until no thread named ffmpeg is left, so callbacks arrive
 * before assertions. Scanner answers scans at once.
 */
package com.synerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The uni-app host's part, and the device's parts that Robolectric leaves out, for the example and the tests. */
public class PluginHost {
    /** Starts the app with the descriptor's hooks class and makes the module the descriptor names. */
    public static Object module(String name) throws Exception {
        // The descriptor path is relative to the working directory. The hooks class's onCreate
        // runs again on every call, before the module is made.
        Application app = RuntimeEnvironment.getApplication();
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("nativeplugin/package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        ((UniAppHookProxy) Class.forName(android.getString("hooksClass")).getDeclaredConstructor().newInstance()).onCreate(app);
        for (JSONObject plugin : android.getJSONArray("plugins").toJavaList(JSONObject.class)) {
            if (plugin.getString("name").equals(name)) {
                Object module = Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                // Sets the module's public mWXSDKInstance field by reflection; getField throws
                // NoSuchFieldException when there is no such public field.
                module.getClass().getField("mWXSDKInstance").set(module, new WXSDKInstance(app));
                return module;
            }
        }
        throw new IllegalArgumentException("no module " + name + " in nativeplugin/package.json");
    }

    /** Runs a program to its end and returns its output; throws when it fails. */
    public static String run(String... cmd) throws Exception {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // stderr is merged in, and output is read to its end before waitFor, so a chatty program
        // cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes()).trim();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", cmd) + ": " + output);
        }
        return output;
    }

    /** Runs the main thread's queue, as the host's main loop would, until no ffmpeg command runs. */
    public static void awaitFFmpeg() throws InterruptedException {
        boolean busy;
        do {
            // busy is sampled before the looper runs and checked again after the sleep. A command
            // started by a callback in this pass is therefore waited for too.
            busy = ffmpegRuns();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (busy || ffmpegRuns());
    }

    private static boolean ffmpegRuns() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("ffmpeg"));
    }

    public static double duration(String path) throws Exception {
        // ffprobe prints the container duration alone, in seconds, e.g. 3.000000.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path));
    }

    /** Tells the device's MediaMetadataRetriever a media file's real duration, taken with ffprobe. */
    public static void addDuration(String path) {
        try {
            // Stored in whole milliseconds, so 2.9996 s becomes 3000.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(Math.round(duration(path) * 1000)));
        } catch (Exception notMedia) {
            // ffprobe finds no duration: the device knows none either
        }
    }

    /** The device's media scanner: reports each path as scanned. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Each path is reported at once, on the calling thread, with a file URI.
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }
}
