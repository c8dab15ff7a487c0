/*
 * Plain stand-in of the beauty filter that runs on GPUImage (see GPUImage.java): it renders nothing.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class MagicBeautyFilter extends GPUImageFilter {

    public MagicBeautyFilter(Context context) {
    }

    public void setBeautyLevel(int level) {
    }
}
