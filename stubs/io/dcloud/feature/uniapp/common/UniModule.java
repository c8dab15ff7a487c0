/* Plain stand-in of the uni-app host runtime (DCloud, with its weex engine), which no registry serves;
 * only the members this project calls. */
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

public class UniModule {
    public WXSDKInstance mWXSDKInstance;
}
