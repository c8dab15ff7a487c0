/* Plain stand-in of the uni-app host runtime (DCloud, with its weex engine), which no registry serves;
 * only the members this project calls. */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
