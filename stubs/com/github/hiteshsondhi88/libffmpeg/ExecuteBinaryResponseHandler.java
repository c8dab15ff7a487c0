/* Small replacement of the FFmpeg library com.github.hiteshsondhi88.libffmpeg: the served
 * com.writingminds:FFmpegAndroid ships only Android builds of ffmpeg, which cannot run on these
 * machines, so this one runs the machine's ffmpeg; only the members this project calls. */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String line) {
    }

    public void onSuccess(String output) {
    }

    public void onFailure(String output) {
    }

    public void onFinish() {
    }
}
