/* Plain stand-in of the uni-app host runtime (DCloud, with its weex engine), which no registry serves;
 * only the members this project calls. */
package com.taobao.weex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSMethod {
    boolean uiThread() default true;
}
