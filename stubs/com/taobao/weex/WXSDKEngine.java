/* Plain stand-in of the uni-app host runtime (DCloud, with its weex engine), which no registry serves;
 * only the members this project calls. */
package com.taobao.weex;

public class WXSDKEngine {
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
