package com.synerel.video;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

public class CommonUtil {
    /**
     * Shared static; assigned at app start by VIPHooksClass.onCreate, null before that.
     */
    public static FFmpeg fFmpeg;
}
