/*
 * Plain stand-in of GPUImage's renderer (jp.co.cyberagent.android.gpuimage). The served library renders
 * through OpenGL ES and an Android-only native library that these machines lack, so this stand-in draws
 * nothing: it keeps the filter, starts the camera's preview and saves pictures as they come. Only the
 * members this project calls.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GPUImage {

    private GPUImageFilter filter;

    public GPUImage(Context context) {
    }

    /**
     * Gives the view a renderer that draws nothing, so that its render mode can be set.
     */
    public void setGLSurfaceView(GLSurfaceView view) {
        view.setEGLContextClientVersion(2);
        view.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            @Override
            public void onDrawFrame(GL10 gl) {
            }
        });
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public void deleteImage() {
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        // Only the preview is started: degrees and both flips are ignored and no frame reaches a
        // renderer. GPUImage instead feeds the preview to its renderer with that rotation and
        // mirroring.
        camera.startPreview();
    }

    /**
     * Writes the bitmap as Pictures/folder/fileName on the public storage and hands its Uri on.
     */
    public void saveToPictures(Bitmap bitmap, String folder, String fileName, OnPictureSavedListener listener) {
        // This runs on the calling thread and writes the bitmap as given, without the kept filter,
        // unlike GPUImage, which applies the filter and saves in the background.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        File file = new File(dir, fileName);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(fileName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (listener != null) {
            // This hands on a plain file Uri at once, where GPUImage passes on the Uri that the
            // media scanner reports.
            listener.onPictureSaved(Uri.fromFile(file));
        }
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }
}
