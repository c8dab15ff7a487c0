/*
 * Plain stand-in of GPUImage's filter base (see GPUImage.java): it renders nothing.
 */
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilter {
}
