/* Small replacement of the FFmpeg library com.github.hiteshsondhi88.libffmpeg: the served
 * com.writingminds:FFmpegAndroid ships only Android builds of ffmpeg, which cannot run on these
 * machines, so this one runs the machine's ffmpeg; only the members this project calls. */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onFailure() {
    }
}
