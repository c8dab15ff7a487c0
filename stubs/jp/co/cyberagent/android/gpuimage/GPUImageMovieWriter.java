/*
 * Plain stand-in of the GPUImage movie writer filter (see GPUImage.java). It would encode the filtered
 * frames; with no renderer there are none, so it writes nothing.
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageMovieWriter extends GPUImageFilter {

    public void startRecording(String outputPath, int width, int height) {
    }

    public void stopRecording() {
    }

    public void onDestroy() {
    }
}
