/*
 * Shows a media picker with an album mode and a camera mode, switched by a tab view, and reports
 * the result to YamMediaManager through named events before it finishes. The camera is opened with
 * the legacy Camera API once the preview surface exists, reopened on resume and on tab change, and
 * released on pause. A photo is saved as a PNG file, while a video is recorded by handing the
 * unlocked camera to a MediaRecorder. During recording a one-second timer counts up and ends the
 * recording at 30. mCamera, mMediaRecorder and mSurfaceHolder are the shared state that the
 * callbacks check for null before acting.
 */
package com.zennotia.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zennotia.media.album.YamAlbumManager;
import com.zennotia.media.album.YamAlbumModel;
import com.zennotia.media.album.YamAlbumView;
import com.zennotia.media.camera.AutoFitSurfaceView;
import com.zennotia.media.view.YamMediaTabView;
import com.zennotia.media.view.YamMediaTakeView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class YamMediaActivity extends AppCompatActivity {

    private static final int REQ_CODE_ALBUM = 101;
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;

    /**
     * Seconds counted for the current recording; it is reset to 0 when the user stops, and
     * mTimeRunnable compares it with 30.
     */
    private int mTimeCount = 0;
    private TimeTaskHandler mHandler = new TimeTaskHandler();
    /**
     * Each run adds one second and shows it, then either ends the recording or reposts itself a
     * second later. The first post comes 1000 ms after startRecord, so the 30th run, about 30 s
     * in, calls stopRecord instead of reposting.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            mTimeCount++;
            // Two digits with the 秒 suffix, e.g. a count of 5 shows 05秒.
            mTimeTextView.setText(String.format("%02d秒", mTimeCount));
            if (mTimeCount >= 30) {
                stopRecord();
            }else {
                mHandler.postDelayed(mTimeRunnable, 1000);
            }
        }
    };

    private Camera mCamera = null;
    /**
     * Toggled by switchCamera; startCameraPreview and startRecord read it to choose between 90 and
     * 270 degree rotations.
     */
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    private LinearLayout mAlbumLayout = null;
    private TextView mBtnNext = null;
    private YamAlbumView mAlbumView = null;
    private RelativeLayout mCameraLayout = null;
    private YamMediaTabView mTabView = null;
    private YamMediaTakeView mTakeView = null;
    private TextView mTimeTextView = null;
    private ImageView mSwitchCameraView = null;
    private AutoFitSurfaceView mRecorderSurfaceView = null;
    private LinearLayout mCameraBottomLayout = null;

    private MediaRecorder mMediaRecorder = null;
    private SurfaceHolder mSurfaceHolder = null;
    private String mVideoPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        // Fixed file on external storage, so each recording overwrites the previous one.
        mVideoPath = Environment.getExternalStorageDirectory() + "/candoo_video.mp4";

        this.setupAlbums();
        this.setupCameraViews();
        this.setupCloseView();
        this.setupTabView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On first start the holder is still null and surfaceCreated opens the camera instead;
        // after a pause that kept the surface, this reopens the camera that onPause released.
        if (mSurfaceHolder != null) {
            this.startCameraPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The recorder is stopped and released before the camera because it is using the camera.
        if (mMediaRecorder != null) {
            this.mMediaRecorder.stop();
            this.mMediaRecorder.release();
            this.mMediaRecorder = null;
        }

        this.stopCameraPreview();
    }

    private void setupAlbums() {
        mAlbumLayout = findViewById(R.id.album_layout);
        mBtnNext = findViewById(R.id.btn_next);
        mAlbumView = findViewById(R.id.albumView);
        mAlbumView.setOnCheckedChangedListener(new YamAlbumView.OnCheckedChangedListener() {
            @Override
            public void onChanged(List<YamAlbumModel> checks) {
                // Next is enabled only while at least one item is checked.
                mBtnNext.setEnabled(checks.size() > 0);
            }
        });
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<YamAlbumModel> checks = mAlbumView.getSelectedModels();
                // With an empty selection nothing happens.
                if (checks != null && checks.size() > 0) {
                    YamAlbumModel model = checks.get(0);
                    // The first selected item's type decides the event. Type 1 sends the paths of
                    // all selected items as onPickerPhoto, type 2 sends only the first item's path
                    // as onPickerVideo, and any other type sends nothing but still finishes.
                    if (model.getType() == 1) {
                        List<String> paths = new ArrayList<>();
                        for (YamAlbumModel checkModel : checks) {
                            paths.add(checkModel.getPath());
                        }
                        YamMediaManager.getInstance().onEventNotify("onPickerPhoto", paths);
                    }
                    else if (model.getType() == 2) {
                        YamMediaManager.getInstance().onEventNotify("onPickerVideo", model.getPath());
                    }
                    finish();
                }
            }
        });
    }

    private void setupCameraViews() {
        mCameraLayout = findViewById(R.id.camera_layout);
        mCameraBottomLayout = findViewById(R.id.camera_bottom_layoout);

        mRecorderSurfaceView = findViewById(R.id.sv_recorder_surface);
        // Height is given first because the preview is turned 90 degrees to portrait, so the view
        // keeps a 720:1280 ratio.
        mRecorderSurfaceView.setAspectRatio(HEIGHT, WIDTH);
        mRecorderSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The stored holder is the flag that onResume and switchCamera test before opening
                // the camera.
                mSurfaceHolder = surfaceHolder;
                startCameraPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Cleared so that onResume and switchCamera do not open the camera without a
                // surface.
                mSurfaceHolder = null;
            }
        });

        mSwitchCameraView = findViewById(R.id.btn_switch_camera);
        mSwitchCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCamera();
            }
        });

        mTakeView = findViewById(R.id.takeView);
        mTakeView.setOnTakeListener(new YamMediaTakeView.OnTakeListener() {
            @Override
            public void onTakeVideo(boolean isStart) {
                // The tab view is hidden while recording, so the mode cannot change mid-recording.
                mTabView.setVisibility(isStart ? View.GONE : View.VISIBLE);

                if (isStart) {
                    mSwitchCameraView.setVisibility(View.GONE);
                    mTimeTextView.setVisibility(View.VISIBLE);
                    // Recording starts before the timer is posted, and the first tick comes 1 s
                    // later.
                    startRecord();
                    mHandler.postDelayed(mTimeRunnable, 1000);
                }
                else {
                    mSwitchCameraView.setVisibility(View.VISIBLE);
                    // The pending tick is cancelled so the count stops; mTimeCount is reset after
                    // stopRecord so the next recording starts from zero.
                    mHandler.removeCallback(mTimeRunnable);
                    mTimeTextView.setText("00秒");
                    mTimeTextView.setVisibility(View.GONE);
                    stopRecord();
                    mTimeCount = 0;
                }
            }

            @Override
            public void onTakePhoto() {
                takePicture();
            }
        });

        // Looked up last; the take listener reads it only when a recording starts or stops, which
        // happens after setup.
        mTimeTextView = findViewById(R.id.timeTextView);
    }

    private void setupCloseView() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes, then notifies onCancel with an empty string as its parameter.
                finish();
                YamMediaManager.getInstance().onEventNotify("onCancel", "");
            }
        });
    }

    private void setupTabView() {
        mTabView = findViewById(R.id.tabView);
        mTabView.setOnTabItemChangedListener(new YamMediaTabView.OnTabItemChangedListener() {
            @Override
            public void onTabItemChanged(int index) {
                // Index 0 shows the album. Any other index shows the camera and is passed on as
                // the take type and the surface scale type, with the bottom layout visible only
                // for index 2.
                if (index == 0) {
                    mAlbumLayout.setVisibility(View.VISIBLE);
                    mCameraLayout.setVisibility(View.GONE);
                }
                else {
                    mAlbumLayout.setVisibility(View.GONE);
                    mCameraLayout.setVisibility(View.VISIBLE);

                    mTakeView.setTakeType(index);
                    mRecorderSurfaceView.setScaleType(index);
                    mCameraBottomLayout.setVisibility(index == 2 ? View.VISIBLE : View.GONE);

                    // Each switch to a camera tab reopens the camera, since startCameraPreview
                    // releases any open one first.
                    startCameraPreview();
                }
            }
        });
    }

    private void startCameraPreview ()  {
        // Releases any camera still held, because Camera.open throws when the device is already
        // open.
        this.stopCameraPreview();

        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            // A camera that is busy or not allowed leaves the screen without a preview.
            e.printStackTrace();
            return;
        }
        Camera.Parameters params=mCamera.getParameters();
        // This rotation applies to captured pictures: 270 degrees for the front camera and 90 for
        // the back, matching the orientation hints in startRecord.
        if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            params.setRotation(270);
        }
        else {
            params.setRotation(90);
        }
        // Preview and recorder use 1280x720, and so does the picture where the camera lists that size.
        params.setPreviewSize(WIDTH, HEIGHT);
        if (params.getSupportedPictureSizes().contains(mCamera.new Size(WIDTH, HEIGHT))) {
            params.setPictureSize(WIDTH, HEIGHT);
        }
        mCamera.setParameters(params);

        // Turns the on-screen preview to portrait; this does not affect the rotation of saved
        // pictures.
        mCamera.setDisplayOrientation(90);
        try{
            mCamera.setPreviewDisplay(mRecorderSurfaceView.getHolder());
            mCamera.autoFocus(null);
        }catch (IOException e){
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    private void stopCameraPreview() {
        if (null != mCamera) {
            // After release, mCamera is set to null, which makes takePicture and startRecord
            // return without acting until the camera is reopened.
            mCamera.cancelAutoFocus();
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void switchCamera() {
        // Without a surface the camera id stays unchanged and nothing is reopened.
        if (mSurfaceHolder != null) {
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }else {
                mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            stopCameraPreview();
            startCameraPreview();
        }
    }

    private void takePicture() {
        if (mCamera != null) {
            // Only the third argument, the JPEG callback, is given, so bytes holds the encoded
            // JPEG.
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] bytes, Camera camera) {
                    // The JPEG is decoded and re-encoded as PNG; PNG is lossless, so the quality
                    // value 95 has no effect.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    FileOutputStream fos = null;
                    try {
                        String imagePath = Environment.getExternalStorageDirectory() + "/candoo_photo.png";
                        fos = new FileOutputStream(imagePath);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 95, fos);
                        fos.close();
                        // Stopping the preview freezes the screen on the captured frame for the
                        // second before finishing; the camera stays open until onPause releases
                        // it.
                        camera.stopPreview();

                        // After one second the saved path is passed to YamAlbumManager.updateMedia
                        // and reported as onTakePhoto, and then the activity finishes.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                YamAlbumManager.getInstance().updateMedia(YamMediaActivity.this, imagePath);
                                YamMediaManager.getInstance().onEventNotify("onTakePhoto", imagePath);
                                finish();
                            }
                        }, 1000);
                    }
                    catch (IOException e) {
                        // A write failure is only logged: no event is sent and the activity stays
                        // open.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void startRecord() {
        // With no open camera, for example when Camera.open failed, nothing is recorded and
        // stopRecord later does nothing.
        if (mCamera == null) {
            return;
        }
        // Unlocking lets the MediaRecorder take the camera. MediaRecorder needs the calls below in
        // this order, sources before the output format and the format before the encoders, size
        // and file, or it throws IllegalStateException.
        mCamera.unlock();
        if (mMediaRecorder == null) {
            // An existing recorder is reused; reset below returns it to its initial state.
            mMediaRecorder = new MediaRecorder();
        }
        // reset clears the recorder's settings, the camera among them, so it comes first.
        mMediaRecorder.reset();
        mMediaRecorder.setCamera(mCamera);

        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // The orientation hint records the file's rotation for players: 90 degrees for the back
        // camera and 270 for the front.
        if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mMediaRecorder.setOrientationHint(90);
        }
        else {
            mMediaRecorder.setOrientationHint(270);
        }
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMediaRecorder.setVideoSize(WIDTH, HEIGHT);
        // 3 * 3072 * 1000 = 9,216,000 bits per second, about 9.2 Mbit/s.
        mMediaRecorder.setVideoEncodingBitRate(3 * 3072 * 1000);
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
    }

    private void stopRecord() {
        // Does nothing when recording never started or was already stopped, so the timer and the
        // take button cannot both finish it.
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
            // The saved file is passed to YamAlbumManager first; one second later the event fires
            // with the same path, followed by finish.
            YamAlbumManager.getInstance().updateMedia(YamMediaActivity.this, mVideoPath);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    YamMediaManager.getInstance().onEventNotify("onTakeVideo", mVideoPath);
                    finish();
                }
            }, 1000);
        }
    }
}
