/* Small replacement of the FFmpeg library com.github.hiteshsondhi88.libffmpeg: the served
 * com.writingminds:FFmpegAndroid ships only Android builds of ffmpeg, which cannot run on these
 * machines, so this one runs the machine's ffmpeg; only the members this project calls. */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.Consumer;

public class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();
    private boolean running;

    public static FFmpeg getInstance(Context context) {
        // The context is ignored here, unlike the library, which uses it to reach the app's files
        // where its own ffmpeg binary is kept.
        return INSTANCE;
    }

    /** Calls onFailure when `ffmpeg -version` cannot start or fails; never throws here. */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // This blocks the calling thread until `ffmpeg -version` exits, unlike the library, which
        // loads its binary in the background.
        if (run(new String[]{"-version"}, line -> { }, new StringBuilder()) != 0) {
            handler.onFailure();
        }
    }

    /**
     * Starts ffmpeg with exactly these arguments on a thread named "ffmpeg" and returns. Each line of its
     * output, then its end, comes to the handler on the main thread. One command runs at a time: a call
     * before the running one has ended throws.
     */
    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException();
        }
        running = true;
        Handler main = new Handler(Looper.getMainLooper());
        handler.onStart();
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int code = run(cmd, line -> main.post(() -> handler.onProgress(line)), output);
            main.post(() -> {
                running = false;
                if (code == 0) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            });
        }, "ffmpeg").start();
    }

    private static int run(String[] args, Consumer<String> progress, StringBuilder output) {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "ffmpeg";
        System.arraycopy(args, 0, cmd, 1, args.length);
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    output.append(line).append('\n');
                    progress.accept(line);
                }
            }
            return process.waitFor();
        } catch (Exception e) {
            output.append(e);
            return -1;
        }
    }
}
