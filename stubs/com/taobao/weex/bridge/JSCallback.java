/* Plain stand-in of the uni-app host runtime (DCloud, with its weex engine), which no registry serves;
 * only the members this project calls. */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invokeAndKeepAlive(Object data);
}
