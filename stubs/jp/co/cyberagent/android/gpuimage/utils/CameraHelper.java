/*
 * Plain stand-in of the camera helper that comes with GPUImage's samples (see GPUImage.java), on the
 * device's android.hardware.Camera.
 */
package jp.co.cyberagent.android.gpuimage.utils;

import android.app.Activity;
import android.hardware.Camera;

public class CameraHelper {

    public CameraHelper(Activity activity) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    /**
     * The preview's rotation for the camera's mounting and the display's rotation, mirrored for a
     * front camera.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int[] degrees = {0, 90, 180, 270};
        int rotation = degrees[activity.getWindowManager().getDefaultDisplay().getRotation() % 4];
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + rotation) % 360) % 360;
        }
        return (info.orientation - rotation + 360) % 360;
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}
