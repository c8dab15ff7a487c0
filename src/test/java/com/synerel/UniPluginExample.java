/*
 * Runs one plugin method from the command line the way the host would. System properties name the
 * module and the method and give a JSON object of parameters. Any parameter that names an existing
 * file has its duration registered first.
 */
package com.synerel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Plays the uni-app host: starts the app, makes a module and calls one of its @JSMethod methods,
 * printing every value its JSCallback receives, e.g.
 * mvn -q test -Dtest=UniPluginExample -Dmodule=VIPVideo -Dmethod=vaMerge -Dparams='{"videoPath":...}'
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginHost.Scanner.class)
public class UniPluginExample {
    @Test
    public void run() throws Exception {
        JSONObject params = JSON.parseObject(System.getProperty("params", "{}"));
        for (Object value : params.values()) {
            if (new File(String.valueOf(value)).isFile()) {
                PluginHost.addDuration(String.valueOf(value));
            }
        }
        // Makes the device's usual external storage root on the test machine before the module is
        // built.
        new File("/storage/emulated/0").mkdirs();
        Object module = PluginHost.module(System.getProperty("module"));
        String name = System.getProperty("method");
        Method method = Arrays.stream(module.getClass().getMethods())
                .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no @JSMethod " + name));
        JSCallback callback = data -> System.out.println("JSCallback: " + data);
        // A method with one parameter gets only the callback; any other gets the params and the
        // callback.
        method.invoke(module, method.getParameterCount() == 1 ? new Object[]{callback} : new Object[]{params, callback});
        // Keeps the run alive until ffmpeg work ends, so its callback values get printed.
        PluginHost.awaitFFmpeg();
    }
}
