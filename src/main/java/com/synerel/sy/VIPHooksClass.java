package com.synerel.sy;

import android.app.Application;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.synerel.video.CommonUtil;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class VIPHooksClass implements UniAppHookProxy {

    /**
     * Both hooks print a fixed marker line to standard output; onCreate also sets
     * CommonUtil.fFmpeg, which every VIPVideo job reads.
     */
    @Override
    public void onSubProcessCreate(Application application) {
        System.out.println("111111");
    }

    @Override
    public void onCreate(Application application) {
        System.out.println("222222");
        CommonUtil.fFmpeg = FFmpeg.getInstance(application);
    }
}
