package com.synerel.video;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

public class CommonUtil {
    /**
     * Shared static; stays null until assigned, so every reader must handle null.
     */
    public static FFmpeg fFmpeg;
}
