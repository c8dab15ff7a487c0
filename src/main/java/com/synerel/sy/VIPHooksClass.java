package com.synerel.sy;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class VIPHooksClass implements UniAppHookProxy {

    /**
     * Both hooks only print a fixed marker line to standard output.
     */
    @Override
    public void onSubProcessCreate(Application application) {
        System.out.println("111111");
    }

    @Override
    public void onCreate(Application application) {
        System.out.println("222222");
    }
}
