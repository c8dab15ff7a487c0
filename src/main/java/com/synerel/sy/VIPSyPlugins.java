/*
 * Exposes a uni-app module method that returns the display labels of the installed packages to
 * JavaScript as JSON. getAppNames queries the PackageManager, prints system and non-system entries
 * under separate markers on standard output, and adds each label to one list whatever its system
 * flag. The callback gets code "0" with the list, or code "1" with the exception message if any
 * Throwable is thrown.
 */
package com.synerel.sy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VIPSyPlugins extends UniModule {

    @JSMethod(uiThread = true)
    public void getAppNames(JSCallback callback) {
        // Both the success and the failure reply are built in this one map.
        Map map = new HashMap(16);
        List<String> list = new ArrayList();
        try {
            Context context = mWXSDKInstance.getContext();
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_SERVICES);
            System.out.println("------------------------");
            System.out.println(packageInfos.size());
            for (PackageInfo pInfo : packageInfos) {
                //判：pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 说明非系统应用
                if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    String title = pInfo.applicationInfo.loadLabel(pm).toString();
                    String packageName = pInfo.packageName;
                    System.out.println("------------非系统应用------------");
                    System.out.println(title);
                    System.out.println(packageName);
                    list.add(title);

                } else {
                    String title = pInfo.applicationInfo.loadLabel(pm).toString();
                    String packageName = pInfo.packageName;
                    System.out.println("-------------系统应用-----------");
                    System.out.println(title);
                    System.out.println(packageName);
                    list.add(title);
                }
            }
            map.put("code", "0");
            // The list is serialized on its own and then nested, so the data field holds a JSON
            // string: labels A and B arrive as "[\"A\",\"B\"]" and need a second parse on the
            // JavaScript side.
            map.put("data", JSON.toJSONString(list));
            // invokeAndKeepAlive leaves the callback usable for later invocations.
            callback.invokeAndKeepAlive(JSON.toJSONString(map));
        } catch (Throwable e) {
            e.printStackTrace();
            map.put("code", "1");
            map.put("message", e.getMessage());
            callback.invokeAndKeepAlive(JSON.toJSONString(map));
        }

    }
}
