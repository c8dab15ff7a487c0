/*
 * Checks each plugin job end to end, with ffmpeg making tiny media files in a temporary folder and
 * the module made as the host makes it. Every callback value lands in got. codes() reduces those
 * values to code strings and clears got, so each assertion sees only what the last calls sent.
 * Jobs that run ffmpeg are followed by awaitFFmpeg before results are read.
 */
package com.synerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.synerel.sy.VIPHooksClass;
import com.synerel.sy.VIPSyPlugins;
import com.synerel.video.CommonUtil;
import com.synerel.video.VIPVideo;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The jobs of the uni-app plugin, joined as its host joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginHost.Scanner.class)
public class UniPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Object> got = new ArrayList<>();
    /**
     * Values arrive either as JSON objects or as plain strings, and the tests read both.
     */
    private final JSCallback callback = got::add;

    private static VIPVideo video() throws Exception {
        return (VIPVideo) PluginHost.module("VIPVideo");
    }

    /** The codes of the values received so far, which are then forgotten. */
    private List<String> codes() {
        List<String> codes = new ArrayList<>();
        for (Object value : got) {
            // A JSONObject gives its code field. Any other value is cast to String, so another
            // type throws ClassCastException.
            codes.add(value instanceof JSONObject ? ((JSONObject) value).getString("code") : (String) value);
        }
        got.clear();
        return codes;
    }

    private String media(String name, String source) throws Exception {
        String path = new File(tmp.getRoot(), name).getPath();
        // Makes a file from an ffmpeg lavfi test source, e.g. a 3 s 64x48 pattern at 10 frames per
        // second. The output format follows the file name's extension.
        PluginHost.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", source, path);
        return path;
    }

    @Test
    public void appStartPrintsMarkersAndSetsUpFFmpeg() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared first, so the last assertion shows that the hooks set it and no earlier test
        // did.
        CommonUtil.fFmpeg = null;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured with autoflush and restored in finally, so a failing hook does not
        // leave later output redirected.
        System.setOut(new PrintStream(printed, true));
        try {
            new VIPHooksClass().onSubProcessCreate(app);
            new VIPHooksClass().onCreate(app);
        } finally {
            System.setOut(out);
        }
        // Each hook prints exactly one line, onSubProcessCreate's first.
        assertEquals("111111\n222222\n", printed.toString());
        assertNotNull(CommonUtil.fFmpeg);
    }

    @Test
    public void getAppNamesAnswersLabelsOrCode1() throws Exception {
        // Installs a package with a fixed label, so the answer's list must contain Demo.
        PackageInfo demo = new PackageInfo();
        demo.packageName = "com.demo";
        demo.applicationInfo = new ApplicationInfo();
        demo.applicationInfo.packageName = "com.demo";
        demo.applicationInfo.nonLocalizedLabel = "Demo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(demo);
        VIPSyPlugins plugins = (VIPSyPlugins) PluginHost.module("VIPSyPlugins");
        // The first call uses the instance module() set; the second uses one made with a null
        // context, which is answered with code 1.
        plugins.getAppNames(callback);
        plugins.mWXSDKInstance = new WXSDKInstance(null);
        plugins.getAppNames(callback);
        JSONObject names = JSON.parseObject((String) got.get(0));
        assertEquals("0", names.getString("code"));
        assertTrue(JSON.parseArray(names.getString("data")).contains("Demo"));
        assertEquals("1", JSON.parseObject((String) got.get(1)).getString("code"));
    }

    @Test
    public void testLoadsFFmpeg() throws Exception {
        video().test(callback);
        // Passes only when test sends nothing back.
        assertEquals(List.of(), got);
    }

    @Test
    public void segmentationCutsPartsIntoANewFolder() throws Exception {
        String path = media("v.mp4", "testsrc=duration=3:size=64x48:rate=10");
        PluginHost.addDuration(path);
        File storage = new File("/storage/emulated/0");
        // mkdirs returns true only when it made the folder, so the cleanup removes only what this
        // test created.
        boolean made = storage.mkdirs();
        VIPVideo video = video();
        List<String> parts = new ArrayList<>();
        try {
            // accurate is passed only in this first split; the other two rely on the module's own
            // handling of its absence.
            List<String> first = split(video, Map.of("path", path, "second", 1, "accurate", true), parts);
            List<String> second = split(video, Map.of("path", path, "second", 2), parts);
            List<String> whole = split(video, Map.of("path", path, "second", 5), parts);
            assertEquals(3, first.size());
            assertEquals(1, second.size());
            // The merged last part lasts second + leftTime: here all 3 s.
            assertEquals(3.0, PluginHost.duration(second.get(0)), 0.2);
            // A video shorter than second is one part.
            assertEquals(3.0, PluginHost.duration(whole.get(0)), 0.2);
            // Every reported part must exist; parts collects them from all three splits for the
            // cleanup.
            parts.forEach(part -> assertTrue(part, new File(part).isFile()));
            video.segmentation(new JSONObject(Map.of("path", path + ".none")), callback);
            // A missing source is answered with onPathNoExist alone, without waiting for ffmpeg.
            assertEquals(List.of("onPathNoExist"), codes());
        } finally {
            for (String part : parts) {
                new File(part).delete();
                // Each part's folder is deleted after its file; deleting a folder that still holds
                // files fails, so a shared folder goes with its last part.
                new File(part).getParentFile().delete();
            }
            // Climbs from the storage folder deleting each empty folder, and stops at the first
            // that cannot be deleted.
            for (File dir = storage; made && dir.delete(); dir = dir.getParentFile()) {
            }
        }
    }

    private List<String> split(VIPVideo video, Map<String, Object> params, List<String> parts) throws Exception {
        video.segmentation(new JSONObject(params), callback);
        PluginHost.awaitFFmpeg();
        // The last value received is read as the one whose data field carries the part paths as a
        // JSON array.
        JSONObject all = (JSONObject) got.get(got.size() - 1);
        // containsAll ignores order and repeats, such as several onProgress values. codes() also
        // clears got for the next split.
        assertTrue(codes().containsAll(List.of("onStart", "onProgress", "onSuccess", "onFinish", "onAllSuccess")));
        List<String> paths = JSON.parseArray(all.getString("data"), String.class);
        parts.addAll(paths);
        return paths;
    }

    @Test
    public void audioMergeJoinsTwoFiles() throws Exception {
        // Joining a 1 s file with itself must last about 2 s.
        String path = media("a.aac", "sine=duration=1"), target = tmp.getRoot() + "/aa.aac";
        VIPVideo video = video();
        video.audioMerge(new JSONObject(Map.of("onePath", path, "twoPath", path, "targetPath", target)), callback);
        PluginHost.awaitFFmpeg();
        assertTrue(codes().contains("onSuccess"));
        assertEquals(2.0, PluginHost.duration(target), 0.2);
        // A missing second file fails at once with onError, before any target is needed.
        video.audioMerge(new JSONObject(Map.of("onePath", path, "twoPath", path + ".none")), callback);
        assertEquals(List.of("onError"), codes());
    }

    @Test
    public void vaMergePutsAudioOnVideo() throws Exception {
        String path = media("v.mp4", "testsrc=duration=1:size=64x48:rate=10"), target = tmp.getRoot() + "/va.mp4";
        String audio = media("a.aac", "sine=duration=1");
        VIPVideo video = video();
        video.vaMerge(new JSONObject(Map.of("videoPath", path, "audioPath", audio, "targetPath", target)), callback);
        PluginHost.awaitFFmpeg();
        assertTrue(codes().contains("onSuccess"));
        // ffprobe prints one line per stream, so the target must hold exactly one video stream and
        // then one audio stream.
        assertEquals("video\naudio", PluginHost.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", target));
        video.vaMerge(new JSONObject(Map.of("videoPath", path, "audioPath", audio + ".none")), callback);
        assertEquals(List.of("onError"), codes());
    }

    @Test
    public void moveFileMovesAndHasBothPathsScanned() throws Exception {
        File old = tmp.newFile("old.txt"), moved = new File(tmp.getRoot(), "new.txt");
        VIPVideo video = video();
        video.moveFile(new JSONObject(Map.of("oldPath", old.getPath(), "newPath", moved.getPath())), callback);
        assertTrue(moved.isFile() && !old.exists());
        assertEquals(List.of("0", "0"), codes()); // one answer a scanned path
        // A move that cannot be made keeps the file and says so.
        video.moveFile(new JSONObject(Map.of("oldPath", moved.getPath(), "newPath", tmp.getRoot() + "/none/new.txt")), callback);
        assertTrue(moved.isFile());
        assertEquals(List.of("1"), codes());
    }

    @Test
    public void refreshFolderHasThePathScanned() throws Exception {
        video().refreshFolder(new JSONObject(Map.of("path", tmp.getRoot().getPath())), callback);
        // Expects one scan answer, code 0, for the folder.
        assertEquals(List.of("0"), codes());
    }

    @Test
    public void encryptDecryptRoundTripsWithAKeyOf8() throws Exception {
        VIPVideo video = video();
        // The key is 8 characters long; a 7-character key makes both encrypt and decrypt throw.
        String secret = video.encrypt("12345678", "hello");
        assertNotEquals("hello", secret);
        assertEquals("hello", video.decrypt("12345678", secret));
        assertThrows(RuntimeException.class, () -> video.encrypt("1234567", "hello"));
        assertThrows(RuntimeException.class, () -> video.decrypt("1234567", secret));
    }
}
