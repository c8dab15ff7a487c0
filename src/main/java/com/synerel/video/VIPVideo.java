/*
 * Exposes FFmpeg video splitting, audio concatenation, video-plus-audio muxing, file moving, media
 * rescans and DES string encryption to Weex JavaScript. Each JS method first stores its callback
 * on the shared instance from getInstance(), and every later report goes through that stored
 * callback with invokeAndKeepAlive, so one callback can fire many times. Splitting runs in two
 * stages: splitVideoFile fills pathArr and cmdArr, then executeSegment runs the commands one after
 * another, each started from the previous one's onFinish, and sends the full path list once
 * currentNum reaches sumNum. The merge methods build one command string and hand it to
 * executeFFmpeg, which relays each FFmpeg event as a code/message JSON object. encrypt and decrypt
 * share generateKey, a fixed IV and Base64 text.
 */
package com.synerel.video;

import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class VIPVideo extends WXSDKEngine.DestroyableModule {
    /**
     * Callback that every report uses. It is read through getInstance(), so only the copy on the
     * shared instance matters, and each new JS call replaces the callback that earlier,
     * still-running tasks report to.
     */
    private JSCallback jsCallback;
    private static VIPVideo instance;
    /**
     * Lazily creates one shared instance on first call. All JS entry points route their state
     * through it, whichever module object Weex invoked.
     */
    public static VIPVideo getInstance() {
        if (instance == null) {
            instance = new VIPVideo();
        }
        return instance;
    }
    /**
     * Parent folder for the timestamped output folder that createFileBySysTime makes for split
     * parts.
     */
    private String rootPath = "/storage/emulated/0/";
    /**
     * 算法名
     */
    private static final String ALGORITHM = "DES";
    /**
     * 加解密统一使用的编码方式
     */
    private static final String CHARSET = "utf-8";
    /**
     * 算法/模式/补码方式
     */
    private static final String CIPHER_ALGORITHM = "DES/CBC/PKCS5Padding";
    /**
     * 偏移量
     * 要求固定八位
     */
    private static final String IV_PARAMETER = "19960213";

    @JSMethod(uiThread = true)
    public void test(JSCallback cb) {
        // Only loads the FFmpeg binary. The handler overrides onFailure alone, so JS hears only
        // "onFailure" or "onException" and gets no success report.
        getInstance().jsCallback = cb;
        try {
            CommonUtil.fFmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    getInstance().jsCallback.invokeAndKeepAlive("onFailure");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            getInstance().jsCallback.invokeAndKeepAlive("onException");
        }
    }

    @JSMethod(uiThread = true)
    public void segmentation(JSONObject params, JSCallback callback) {
        // Reports from here on are plain strings such as "onPathNoExist", except the final
        // "onAllSuccess" JSON object sent by executeSegment.
        getInstance().jsCallback = callback;
        try {
            try {
                CommonUtil.fFmpeg.loadBinary(new LoadBinaryResponseHandler() {
                    @Override
                    public void onFailure() {
                        getInstance().jsCallback.invokeAndKeepAlive("onFailure");
                    }
                });
            } catch (FFmpegNotSupportedException e) {
                // Handle if FFmpeg is not supported by device
                getInstance().jsCallback.invokeAndKeepAlive("onException");
            }

            // Every option has a default when its key is absent: empty path, one-second parts,
            // stream copy, and merging of the remainder.
            String videoPath = "";
            if (params.containsKey("path")) {
                videoPath = params.getString("path");
            }
            int second = 1;
            if (params.containsKey("second")) {
                second = params.getInteger("second");
            }
            // Stored in a field rather than a local because splitVideoFile reads it when it picks
            // the command form.
            accurate = false;
            if (params.containsKey("accurate")) {
                accurate = params.getBoolean("accurate");
            }
            // When true, the leftover seconds join the last part. When false, an extra part is
            // added instead.
            boolean isCombine = true;
            if (params.containsKey("merge")) {
                isCombine = params.getBoolean("merge");
            }

            // Missing file stops here with "onPathNoExist" before any folder is created or command
            // is queued.
            File file = new File(videoPath);
            if (!file.exists()) {
                getInstance().jsCallback.invokeAndKeepAlive("onPathNoExist");
                return;
            }
            // Whole seconds, truncated. A metadata failure yields 0, which still produces one part
            // in merge mode.
            int videoLength = getLocalVideoDuration(videoPath);
            System.out.println("视频时长：" + videoLength);
            splitVideoFile(videoPath, videoLength, second, isCombine);
        } catch (Exception e) {
            // Any runtime error in parsing or splitting, for example a path with no "." in
            // splitVideoFile, is sent to JS as the bare exception message.
            getInstance().jsCallback.invokeAndKeepAlive(e.getMessage());
        }
    }

    /**
     * Selects re-encoding (true) or stream copy (false) for the commands built by splitVideoFile.
     */
    private boolean accurate;
    /**
     * Output file paths in part order. After the last part finishes, they are sent to JS as a JSON
     * array.
     */
    private List<String> pathArr = new ArrayList<>();
    /**
     * FFmpeg argument strings in the same order as pathArr. executeSegment reads entry currentNum
     * - 1.
     */
    private List<String> cmdArr = new ArrayList<>();

    public int getLocalVideoDuration(String videoPath) {
        int duration = 0;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(videoPath);
            String durationText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);//时长(毫秒)
            // METADATA_KEY_DURATION is in milliseconds. Integer division drops the fraction, for
            // example 130500 ms gives 130.
            duration = Integer.parseInt(durationText) / 1000;

            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);//宽
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);//高
            mmr.release();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return duration;
    }

    public void splitVideoFile(String videoPath, float videoLength, int second, boolean isCombine) {
        // Both lists are cleared so a new split never reuses parts or commands from an earlier
        // call.
        pathArr.clear();
        cmdArr.clear();
        final String filePath;
        // Every part of one split goes into a fresh folder. If the folder can't be made, the
        // method returns before queuing commands and JS gets no report.
        File file = createFileBySysTime();
        if (file != null) {
            filePath = file.getPath() + "/";
        } else {
            System.out.println("分割视频失败，创建目录失败");
            return;
        }
        //视频分割的段数
        int count;
        //剩余时长
        float leftTime;
        if (isCombine) {
            // Example with merge, 130 s and second = 60: count = 2 and leftTime = 10, giving parts
            // [0 s, 60 s) and [60 s, 130 s). A video shorter than second still gives one part,
            // because count is at least 1.
            count = Math.max((int) (videoLength / second), 1);
            leftTime = videoLength % second;
        } else {
            // Example without merge, 130 s and second = 60: count = 130 / 60 + 1 = 3, each part 60
            // s long starting at 0, 60 and 120. The last part simply ends where the video ends.
            count = (int) (videoLength / second) + 1;
            leftTime = 0;
        }
        int startSecond;
        // sumNum tells executeSegment how many finishes to wait for before reporting
        // "onAllSuccess".
        sumNum = count;
        System.out.println("将视频分割为" + count + "段，每段约" + second + "分钟，剩余分钟：" + leftTime);
        // Takes the extension including the dot, e.g. ".mp4", so parts keep the source container.
        // If the path has no dot, lastIndexOf returns -1 and substring throws.
        String prefix = videoPath.substring(videoPath.lastIndexOf("."));
        for (int i = 0; i < count; i++) {
            String onename = "第" + i + "个视频";
            float singleDuration;
            // The timestamp has millisecond precision and the index is appended, so names inside
            // one folder stay distinct even when two iterations share a timestamp.
            String timeNow = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            String fileName;
            if (isCombine) {
                if (i == count - 1) {
                    startSecond = i * second;
                    // Only the last part in merge mode is longer, by the remainder from the modulo
                    // above.
                    singleDuration = second + leftTime;
                    fileName = timeNow + "_" + i + prefix;
                } else {
                    startSecond = i * second;
                    singleDuration = second;
                    fileName = timeNow + "_" + i + prefix;
                }
            } else {
                startSecond = i * second;
                singleDuration = second;
                fileName = timeNow + "_" + i + prefix;
            }
            // The path is recorded before the command is built, keeping pathArr and cmdArr aligned
            // index for index.
            pathArr.add(filePath + fileName);
            try {
                //准确
                String cmd;
                // With -ss before -i, FFmpeg seeks on the input. Without "-c copy" the part is
                // re-encoded, so its cut points follow the requested times rather than the
                // source's keyframes.
                if (accurate) {
                    cmd = "-ss " + startSecond + " -i " + videoPath + " -t " + singleDuration + " " + filePath + fileName;
                } else {
                    // "-c copy" copies streams without re-encoding. This is faster, but a cut can
                    // only land on an existing keyframe.
                    cmd = "-ss " + startSecond + " -i " + videoPath + " -c copy -t " + singleDuration + " " + filePath + fileName;
                }
                System.out.println("----------------------------");
                System.out.println(onename);
                System.out.println("执行命令：" + cmd);
                // The string is later split on single spaces, so a path containing a space becomes
                // several separate FFmpeg arguments.
                cmdArr.add(cmd);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(onename + "分割失败!!!!!!");
            }
        }
        // FFmpeg runs one command at a time: each part starts when the one before it finishes.
        executeSegment(cmdArr.get(0));
    }

    /**
     * Uses a folder name with second precision, and an existing folder counts as success, so two
     * splits within the same second share one folder.
     */
    private File createFileBySysTime() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        String nowTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(date);
        String path = rootPath + nowTime;
        File file = new File(path);
        if (file.exists() || file.mkdir()) {
            System.out.println("创建成功" + path);
        } else {
            System.out.println("当前路径不存在，创建失败");
            return null;
        }
        return file;
    }

    /**
     * Total number of segment commands for the current split, set by splitVideoFile.
     */
    int sumNum = 0;
    /**
     * 1-based number of the segment now running. executeSegment resets it to 1 after the last part
     * so the next split starts over.
     */
    int currentNum = 1;

    /**
     * 音频合并
     */
    @JSMethod(uiThread = true)
    public void audioMerge(JSONObject params, JSCallback callback) {
        // Concatenates two audio files with FFmpeg's concat: protocol and copies the audio codec,
        // so both inputs should share one format. Missing input files are reported as an "onError"
        // object before FFmpeg is touched.
        getInstance().jsCallback = callback;
        String path1 = "";
        if (params.containsKey("onePath")) {
            path1 = params.getString("onePath");
        }
        String path2 = "";
        if (params.containsKey("twoPath")) {
            path2 = params.getString("twoPath");
        }
        String savePath = "";
        if (params.containsKey("targetPath")) {
            savePath = params.getString("targetPath");
        }

        //判断导入是否成功
        File file1 = new File(path1);
        if (!file1.exists()) {
            JSONObject object = new JSONObject();
            object.put("code","onError");
            object.put("message","音频路径不存在");
            getInstance().jsCallback.invokeAndKeepAlive(object);
            return;
        }
        File file2 = new File(path2);
        if (!file2.exists()) {
            JSONObject object = new JSONObject();
            object.put("code","onError");
            object.put("message","音频路径不存在");
            getInstance().jsCallback.invokeAndKeepAlive(object);
            return;
        }
        // The two paths are joined by "|" inside a single argument. savePath is not checked, and
        // an empty value leaves FFmpeg without an output.
        String cmd = "-i concat:" + path1 + "|" + path2 + " -acodec copy " + savePath;
        try {
            CommonUtil.fFmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    JSONObject object = new JSONObject();
                    object.put("code", "onFailure");
                    object.put("message", "加载失败");
                    getInstance().jsCallback.invokeAndKeepAlive(object);
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            JSONObject object = new JSONObject();
            object.put("code", "onException");
            object.put("message", e.getMessage());
            getInstance().jsCallback.invokeAndKeepAlive(object);
        }
        // Runs right after loadBinary is started, without waiting for its handler.
        executeFFmpeg(cmd);
    }


    /**
     * 视频音频合成
     */
    @JSMethod(uiThread = true)
    public void vaMerge(JSONObject params, JSCallback callback) {
        // Muxes one video and one audio file into savePath, copying both codecs so nothing is
        // re-encoded. Each missing input gets its own "onError" message.
        getInstance().jsCallback = callback;
        String videoPath = "";
        if (params.containsKey("videoPath")) {
            videoPath = params.getString("videoPath");
        }
        String audioPath = "";
        if (params.containsKey("audioPath")) {
            audioPath = params.getString("audioPath");
        }
        String savePath = "";
        if (params.containsKey("targetPath")) {
            savePath = params.getString("targetPath");
        }

        //判断导入是否成功
        File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            JSONObject object = new JSONObject();
            object.put("code","onError");
            object.put("message","视频路径不存在");
            getInstance().jsCallback.invokeAndKeepAlive(object);
            return;
        }
        File audioFile = new File(audioPath);
        if (!audioFile.exists()) {
            JSONObject object = new JSONObject();
            object.put("code","onError");
            object.put("message","音频路径不存在");
            getInstance().jsCallback.invokeAndKeepAlive(object);
            return;
        }
        System.out.println("进来了");
        // Two -i inputs followed by the output path. As in executeFFmpeg, the string is split on
        // spaces, so paths must not contain spaces.
        String cmd = "-i " + videoPath + " -i " + audioPath + " -vcodec copy -acodec copy " + savePath;
        try {
            CommonUtil.fFmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    JSONObject object = new JSONObject();
                    object.put("code", "onFailure");
                    object.put("message", "加载失败");
                    getInstance().jsCallback.invokeAndKeepAlive(object);
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            JSONObject object = new JSONObject();
            object.put("code", "onException");
            object.put("message", e.getMessage());
            getInstance().jsCallback.invokeAndKeepAlive(object);
        }
        executeFFmpeg(cmd);
    }



    /**
     * Runs one FFmpeg command and forwards every lifecycle event (start, progress lines, success,
     * failure, finish) to JS as {code, message}. If another command is still running, the library
     * throws and JS gets "onException" instead.
     */
    private void executeFFmpeg(String cmd) {
        try {
            final String[] newcmd = cmd.split(" ");
            System.out.println("执行的命令：" + Arrays.toString(newcmd));
            CommonUtil.fFmpeg.execute(newcmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    JSONObject object = new JSONObject();
                    object.put("code", "onFailure");
                    object.put("message", s);
                    getInstance().jsCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onSuccess(String s) {
                    JSONObject object = new JSONObject();
                    object.put("code", "onSuccess");
                    object.put("message", s);
                    System.out.println("onSuccess");
                    getInstance().jsCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onProgress(String s) {
                    JSONObject object = new JSONObject();
                    object.put("code", "onProgress");
                    object.put("message", s);
                    System.out.println("onProgress");
                    getInstance().jsCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onStart() {
                    JSONObject object = new JSONObject();
                    object.put("code", "onStart");
                    object.put("message", "开始转换");
                    System.out.println("onStart");

                    getInstance().jsCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onFinish() {
                    JSONObject object = new JSONObject();
                    object.put("code", "onFinish");
                    object.put("message", "转换完成");
                    System.out.println("onFinish");
                    getInstance().jsCallback.invokeAndKeepAlive(object);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
            JSONObject object = new JSONObject();
            object.put("code", "onException");
            object.put("message", e.getMessage());
            getInstance().jsCallback.invokeAndKeepAlive(object);
        }
    }

    /**
     * Runs one split command and chains the next one from onFinish. Example with sumNum = 3: the
     * first finish raises currentNum to 2 and runs cmdArr[1], the second raises it to 3 and runs
     * cmdArr[2], and the third matches sumNum and sends the path list.
     */
    private void executeSegment(String cmd) {
        try {
            final String[] newcmd = cmd.split(" ");
            System.out.println("执行的命令：" + Arrays.toString(newcmd));
            CommonUtil.fFmpeg.execute(newcmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    System.out.println("onFailure");
                    // Per-part events reach JS as bare strings, with no message text, unlike
                    // executeFFmpeg.
                    getInstance().jsCallback.invokeAndKeepAlive("onFailure");
                }

                @Override
                public void onSuccess(String s) {
                    System.out.println("onSuccess");
                    getInstance().jsCallback.invokeAndKeepAlive("onSuccess");
                }

                @Override
                public void onProgress(String s) {
                    System.out.println("onProgress");
                    getInstance().jsCallback.invokeAndKeepAlive("onProgress");
                }

                @Override
                public void onStart() {
                    System.out.println("onStart");
                    getInstance().jsCallback.invokeAndKeepAlive("onStart");
                }

                @Override
                public void onFinish() {
                    getInstance().jsCallback.invokeAndKeepAlive("onFinish");
                    // onFinish follows both success and failure of a part, so the chain moves on,
                    // and "onAllSuccess" is sent even if a part failed.
                    if (currentNum == sumNum) {
                        String path = JSONObject.toJSONString(pathArr);
                        JSONObject object = new JSONObject();
                        object.put("code", "onAllSuccess");
                        object.put("data", path);
                        getInstance().jsCallback.invokeAndKeepAlive(object);
                        // Reset so the next split counts from 1 again. sumNum is overwritten by
                        // the next splitVideoFile.
                        currentNum = 1;
                    } else {
                        currentNum++;
                        executeSegment(cmdArr.get(currentNum - 1));
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Handle if FFmpeg is already running
            System.out.println("onException");
            getInstance().jsCallback.invokeAndKeepAlive("onException");
        }
    }



    /**
     * 移动文件
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = true)
    public void moveFile(JSONObject params, JSCallback callback) {
        // Moves oldPath to newPath by renaming. JS gets code "0" after the media scan completes,
        // or code "1" from renameFile if the rename fails.
        getInstance().jsCallback = callback;
        String oldPath = "";
        if (params.containsKey("oldPath")) {
            oldPath = params.getString("oldPath");
        }
        String newPath = "";
        if (params.containsKey("newPath")) {
            newPath = params.getString("newPath");
        }

        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        createFile(oldFile, newFile, new CopyListener() {
            @Override
            public void complete() {
                JSONObject object = new JSONObject();
                object.put("code", "0");
                object.put("message", "移动成功");
                getInstance().jsCallback.invokeAndKeepAlive(object);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void refreshFolder(JSONObject params, JSCallback callback) {
        // Asks the media scanner to index one path so gallery apps see added or changed media,
        // then reports code "0" when the scan completes.
        getInstance().jsCallback = callback;
        String path = "";
        if (params.containsKey("path")) {
            path = params.getString("path");
        }
        MediaScannerConnection.scanFile(mWXSDKInstance.getContext(), new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    /*
                     *   path：已扫描完毕的路径
                     *   uri：Uri
                     * */
                    public void onScanCompleted(String path, Uri uri) {
                        JSONObject object = new JSONObject();
                        object.put("code", "0");
                        object.put("message", "刷新完成");
                        getInstance().jsCallback.invokeAndKeepAlive(object);
                    }
                });
    }

    /**
     * 文件操作
     *
     * @param path
     * @param newPath
     * @param copyListener
     */
    private void createFile(File path, File newPath, CopyListener copyListener) {
        // A missing target is first created as an empty file, and an IOException there is only
        // printed. Both branches then go on to renameFile with absolute paths.
        if (!newPath.exists()) {
            try {
                newPath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String oldFile = path.getAbsolutePath();
            renameFile(oldFile, newPath.getAbsolutePath(), copyListener);
        } else {
            String oldFile = path.getAbsolutePath();
            if (!TextUtils.isEmpty(oldFile)) {
                //file
                renameFile(oldFile, newPath.getAbsolutePath(), copyListener);
            }
        }
    }

    /**
     * 重命名文件   =  剪切文件
     *
     * @param oldFile      旧文件路径
     * @param newFile      新文件名路径
     * @param copyListener
     */
    private void renameFile(String oldFile, String newFile, CopyListener copyListener) {
        // Empty paths return silently, and no callback is sent.
        if (TextUtils.isEmpty(oldFile)) {
            return;
        }
        if (TextUtils.isEmpty(newFile)) {
            return;
        }
        File oldPath = new File(oldFile);
        // renameTo is a single rename and returns false instead of throwing. It can fail across
        // mount points, and that case is reported as code "1".
        if (!oldPath.renameTo(new File(newFile))) {
            JSONObject object = new JSONObject();
            object.put("code", "1");
            object.put("message", "移动失败");
            getInstance().jsCallback.invokeAndKeepAlive(object);
            return;
        }
        // After a successful rename the source normally no longer exists. The delete runs only if
        // it is still present.
        if (oldPath.exists()) {
            oldPath.delete();//删除源文件
        }
        // Both old and new paths are scanned so the media index drops the old entry and adds the
        // new one. The listener runs once per scanned path.
        MediaScannerConnection.scanFile(mWXSDKInstance.getContext(), new String[]{oldFile, newFile}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    /*
                     *   path：已扫描完毕的路径
                     *   uri：Uri
                     * */
                    public void onScanCompleted(String path, Uri uri) {
                        copyListener.complete();
                    }
                });
    }


    /**
     * Base64加密字符串
     *
     * @param key     加密密钥
     * @param content 待加密的字符串
     * @return 加密后的base64编码字符串
     */
    public String encrypt(String key, String content) {
        // The key must be at least 8 characters. Its UTF-8 form then has at least 8 bytes, which
        // DESKeySpec requires. A null content returns null without touching the cipher.
        if (key == null || key.length() < 8) {
            throw new RuntimeException("加密失败，key不能小于8位");
        }
        if (content == null) {
            return null;
        }
        try {
            Key secretKey = generateKey(key);
            // 加密的字符串
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // CBC needs an 8-byte IV. encrypt and decrypt build it from the same constant, so text
            // encrypted here only decrypts with that same IV.
            IvParameterSpec iv = new IvParameterSpec(IV_PARAMETER.getBytes(CHARSET));
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            // PKCS5 padding rounds up to the next multiple of 8 bytes. For example, 5 bytes become
            // 8 and Base64 gives 12 characters, and exactly 8 bytes become 16, giving 24
            // characters.
            byte[] contentBytes = cipher.doFinal(content.getBytes(CHARSET));
            // base64加密
            return new String(Base64.getEncoder().encode(contentBytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After any exception, which is printed, the input is returned unchanged instead of
        // ciphertext.
        return content;
    }

    /**
     * Base64解密字符串
     *
     * @param key             解密密钥
     * @param encryptContent 待解密的base64编码字符串
     * @return 解密后的字符串
     */
    public String decrypt(String key, String encryptContent) {
        // Mirrors encrypt: the same key length rule, null in gives null out, and any failure
        // returns the input unchanged.
        if (key == null || key.length() < 8) {
            throw new RuntimeException("加密失败，key不能小于8位");
        }
        if (encryptContent == null) {
            return null;
        }
        try {
            Key secretKey = generateKey(key);
            // 解密（密文）
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(IV_PARAMETER.getBytes(CHARSET));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] resultBytes = null;
            // base64解密
            resultBytes = Base64.getDecoder().decode(encryptContent.getBytes(CHARSET));
            return new String(cipher.doFinal(resultBytes), CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptContent;
    }

    /**
     * 生成key
     *
     * @param password key
     * @return key
     * @throws Exception
     */
    private Key generateKey(String password) throws Exception {
        // DESKeySpec uses only the first 8 bytes of the array, so two keys that share their first
        // 8 bytes produce the same DES key.
        DESKeySpec dks = new DESKeySpec(password.getBytes(CHARSET));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
        return keyFactory.generateSecret(dks);
    }


    /**
     * Holds nothing to release. The shared instance and its lists stay reachable through the
     * static field.
     */
    @Override
    public void destroy() {
    }
}
