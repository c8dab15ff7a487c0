/*
 * Plain stand-in of the GPUImage movie writer filter (see GPUImage.java). It would encode the filtered
 * frames; with no renderer there are none, so it only keeps the path it records to.
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageMovieWriter extends GPUImageFilter {

    private String outputPath;

    public void startRecording(String outputPath, int width, int height) {
        this.outputPath = outputPath;
    }

    public void stopRecording() {
        outputPath = null;
    }

    public void onDestroy() {
        stopRecording();
    }
}
