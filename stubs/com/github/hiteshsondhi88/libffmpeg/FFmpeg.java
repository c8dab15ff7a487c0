/* Small replacement of the FFmpeg library com.github.hiteshsondhi88.libffmpeg: the served
 * com.writingminds:FFmpegAndroid ships only Android builds of ffmpeg, which cannot run on these
 * machines, so this one runs the machine's ffmpeg; only the members this project calls. */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();

    public static FFmpeg getInstance(Context context) {
        return INSTANCE;
    }

    /** Calls onFailure when `ffmpeg -version` cannot start or fails; never throws here. */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (run(new String[]{"-version"}, new ExecuteBinaryResponseHandler(), new StringBuilder()) != 0) {
            handler.onFailure();
        }
    }

    /** Runs ffmpeg with exactly these arguments to its end, then returns; never throws here. */
    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        handler.onStart();
        StringBuilder output = new StringBuilder();
        if (run(cmd, handler, output) == 0) {
            handler.onSuccess(output.toString());
        } else {
            handler.onFailure(output.toString());
        }
        handler.onFinish();
    }

    private static int run(String[] args, ExecuteBinaryResponseHandler handler, StringBuilder output) {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "ffmpeg";
        System.arraycopy(args, 0, cmd, 1, args.length);
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    output.append(line).append('\n');
                    handler.onProgress(line);
                }
            }
            return process.waitFor();
        } catch (Exception e) {
            output.append(e);
            return -1;
        }
    }
}
