/*
 * Runs a screen that previews the back camera and records one video, toggled by the shutter. When
 * recording stops, it cuts the video down with YamVideoClipManager and reports the result. The
 * preview opens once the surface exists and again on resume; onPause ends any recording and frees
 * the camera. A recording ends on the second tap or when the one-second tick reaches maxTime.
 * stopRecord then clips the file, has the clip scanned, sends onTakeVideo with the clip's path and
 * closes the screen; the close button or a failed clip sends onCancel instead.
 */
package com.zennotia.media.mp4parser;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zennotia.media.R;
import com.zennotia.media.TimeTaskHandler;
import com.zennotia.media.YamMediaManager;
import com.zennotia.media.album.YamAlbumManager;
import com.zennotia.media.camera.AutoFitSurfaceView;
import com.zennotia.media.view.YamMediaTakeView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records on the plain camera with the settings of YamVideoClipManager, then keeps the last clipTime
 * seconds of the recording and reports that clip.
 */
public class YamRecordClipActivity extends AppCompatActivity {

    private final YamVideoClipManager mClipManager = YamVideoClipManager.getInstance();
    private TimeTaskHandler mHandler = new TimeTaskHandler();
    /**
     * Whole seconds recorded so far, shown in mTimeTextView and reset to 0 by startRecord.
     */
    private int mTimeCount = 0;

    /**
     * Posts itself again after 1000 ms until maxTime is reached. With maxTime 30, the thirtieth
     * run shows 30 and stops the recording instead of posting again.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            mTimeCount++;
            mTimeTextView.setText(String.format("%02d秒", mTimeCount));
            if (mTimeCount >= mClipManager.maxTime) {
                stopRecord();
            } else {
                mHandler.postDelayed(mTimeRunnable, 1000);
            }
        }
    };

    /**
     * Starts a focus pass and posts itself again every autoFocusTime seconds. It uses mCamera, so
     * stopCameraPreview removes it before releasing the camera.
     */
    private Runnable mAutoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            mCamera.autoFocus(null);
            mHandler.postDelayed(mAutoFocusRunnable, mClipManager.autoFocusTime * 1000L);
        }
    };

    private Camera mCamera = null;
    private MediaRecorder mMediaRecorder = null;
    private SurfaceHolder mSurfaceHolder = null;
    private AutoFitSurfaceView mRecorderSurfaceView = null;
    private TextView mTimeTextView = null;
    private String mVideoPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_clip);

        mTimeTextView = findViewById(R.id.timeTextView);
        mRecorderSurfaceView = findViewById(R.id.sv_recorder_surface);
        // The preview is turned 90 degrees, so its ratio is height:width.
        mRecorderSurfaceView.setAspectRatio(mClipManager.height, mClipManager.width);
        // Type 2 fills the screen with the preview and crops what overflows.
        mRecorderSurfaceView.setScaleType(2);
        mRecorderSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The holder is kept mainly as a sign that the surface exists, so onResume knows
                // whether it can start the preview itself.
                mSurfaceHolder = surfaceHolder;
                startCameraPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                mSurfaceHolder = null;
            }
        });

        YamMediaTakeView takeView = findViewById(R.id.takeView);
        takeView.setTakeType(2);
        takeView.setOnTakeListener(new YamMediaTakeView.OnTakeListener() {
            @Override
            public void onTakeVideo(boolean isStart) {
                if (isStart) {
                    startRecord();
                } else {
                    stopRecord();
                }
            }

            @Override
            public void onTakePhoto() {

            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Leaving by the close button reports onCancel with an empty path.
                YamMediaManager.getInstance().onEventNotify("onCancel", "");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the surface lasted through the pause, the camera that onPause released is reopened
        // here; otherwise surfaceCreated reopens it.
        if (mSurfaceHolder != null) {
            startCameraPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording cut short by a pause is dropped, as on the plain camera screen.
        mHandler.removeCallback(mTimeRunnable);
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        stopCameraPreview();
    }

    private void startCameraPreview() {
        // Releases any camera still held first, so a second call never opens the back camera while
        // this screen holds it.
        stopCameraPreview();

        try {
            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        } catch (RuntimeException e) {
            // A camera that is busy or not allowed leaves the screen without a preview.
            e.printStackTrace();
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        // The preview size is in the sensor's landscape terms, 1280 by 720 by default. A display
        // orientation of 90 shows it upright on a portrait screen, which is why the view's ratio
        // is height:width.
        params.setRotation(90);
        params.setPreviewSize(mClipManager.width, mClipManager.height);
        mCamera.setParameters(params);
        mCamera.setDisplayOrientation(90);
        try {
            // A failed display hookup is only logged; the preview is still started.
            mCamera.setPreviewDisplay(mRecorderSurfaceView.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
        // Focuses now and again every autoFocusTime seconds while the preview runs.
        mAutoFocusRunnable.run();
    }

    private void stopCameraPreview() {
        mHandler.removeCallback(mAutoFocusRunnable);
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startRecord() {
        // Without an open camera the tap does nothing, although the shutter has already switched
        // to its recording look.
        if (mCamera == null) {
            return;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "candoo");
        dir.mkdirs();
        // The clip is later written beside this file, with _clip added to its name.
        mVideoPath = new File(dir, "RECORD_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4").getPath();

        // The camera must be unlocked before MediaRecorder can take it over. The setters follow
        // MediaRecorder's required order: sources, then output format, then encoders, size, bit
        // rate and file, and only then prepare.
        mCamera.unlock();
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Marks the file to play turned 90 degrees, matching the portrait preview.
        mMediaRecorder.setOrientationHint(90);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setVideoSize(mClipManager.width, mClipManager.height);
        mMediaRecorder.setVideoEncodingBitRate(mClipManager.bitRate);
        mMediaRecorder.setOutputFile(mVideoPath);
        mMediaRecorder.setPreviewDisplay(mRecorderSurfaceView.getHolder().getSurface());
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            // A recorder that did not start is released, so there is none for stopRecord to stop.
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        // The counter restarts at 0, so the first tick shows 01 one second later.
        mTimeCount = 0;
        mHandler.postDelayed(mTimeRunnable, 1000);
    }

    /**
     * Reached by the second tap and by the maxTime tick; the null check makes a second call do nothing.
     */
    private void stopRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        mHandler.removeCallback(mTimeRunnable);
        // The recorder is stopped and released before clipping, so the MP4 is finished when clip
        // reads it.
        mMediaRecorder.stop();
        mMediaRecorder.release();
        mMediaRecorder = null;
        try {
            // clip writes a second file beside the recording; only that clip is scanned and
            // reported, and the full recording stays on disk.
            String clipPath = mClipManager.clip(mVideoPath);
            YamAlbumManager.getInstance().updateMedia(this, clipPath);
            YamMediaManager.getInstance().onEventNotify("onTakeVideo", clipPath);
        } catch (IOException e) {
            e.printStackTrace();
            YamMediaManager.getInstance().onEventNotify("onCancel", "");
        }
        // The screen closes whether clipping succeeded or not.
        finish();
    }
}
