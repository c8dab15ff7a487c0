/*
 * Shows a picker screen with an album tab and camera tabs, and reports the chosen photos, a video
 * or a new capture through YamMediaManager events before closing. The tab view swaps the album
 * layout and the camera layout; the first switch to a camera tab creates the CameraLoader, which
 * opens a camera and hands it to a GPUImage that renders the preview through a filter group: the
 * beauty filter, then the movie writer. Photos go through the camera's takePicture and are saved
 * via GPUImage; videos are written by the movie writer while a one-second runnable counts up to a
 * 30-second cap. The activity and its inner loader share camera, filter and recording state
 * through fields, and onPause releases the camera and then either ends a recording or closes the
 * camera screen.
 */
package com.zennotia.media.take;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zennotia.media.R;
import com.zennotia.media.TimeTaskHandler;
import com.zennotia.media.YamMediaManager;
import com.zennotia.media.album.YamAlbumManager;
import com.zennotia.media.album.YamAlbumModel;
import com.zennotia.media.album.YamAlbumView;
import com.zennotia.media.view.YamMediaTabView;
import com.zennotia.media.view.YamMediaTakeView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.MagicBeautyFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.utils.CameraHelper;

public class YamTakeActivity extends AppCompatActivity implements YamMediaTakeView.OnTakeListener {

    /**
     * Passed to getOutputMediaFile to pick the file prefix and extension; any other value makes it
     * return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Used only by the loader's repeating autofocus; mHandler drives the recording timer and the
     * delayed finishes.
     */
    private TimeTaskHandler taskHandler = new TimeTaskHandler();
    /**
     * Set by startRecord and cleared by stopRecord; onPause reads it to choose between ending a
     * recording and finishing.
     */
    private boolean mIsRecording = false;
    private String mVideoPath = null;
    /**
     * Whole seconds recorded so far; stopRecord reads it before onTakeVideo(false) resets it, so a
     * clip's length decides whether it is reported.
     */
    private int mTimeCount = 0;
    private TimeTaskHandler mHandler = new TimeTaskHandler();

    /**
     * First posted one second after recording starts, so each run adds one second and shows it,
     * e.g. 5 as "05秒"; on the 30th run it calls stopRecord instead of reposting, ending the loop.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            ++mTimeCount;
            mTimeTextView.setText(String.format("%02d秒", mTimeCount));
            if (mTimeCount >= 30) {
                stopRecord();
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private LinearLayout mAlbumLayout = null;
    private TextView mBtnNext = null;
    private YamAlbumView mAlbumView = null;
    private RelativeLayout mCameraLayout = null;
    private YamMediaTabView mTabView = null;
    private YamMediaTakeView mTakeView = null;
    private TextView mTimeTextView = null;
    private ImageView mBeautyView = null;
    private ImageView mSwitchCameraView = null;
    private GLSurfaceView mRecorderSurfaceView = null;
    private LinearLayout mCameraBottomLayout = null;
    private RelativeLayout mBeautyPopLayout = null;
    private List<TextView> mBeautyBtns = new ArrayList<>();
    /**
     * Ranges over 1 to 5, matching the button tags; the matching button in mBeautyBtns sits at
     * index level minus one, so 4 refers to the fourth button.
     */
    private int mBeautyLevel = 4;// 美化等级

    private CameraHelper mCameraHelper;
    private CameraLoader mCamera;
    private GPUImage mGPUImage;
    private MagicBeautyFilter mBeautyFilter;
    private GPUImageMovieWriter mMovieWriter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take);

        setupAlbums();
        setupCameraViews();
        setupCloseView();
        setupTabView();

        setupBeautyViews();
        setupBeautyCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCamera != null) {
            mCamera.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            mCamera.onPause();
        }
        if (mIsRecording) {
            onTakeVideo(false);
        } else {
            if (mCameraLayout.getVisibility() == View.VISIBLE) {
                finish();
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMovieWriter.onDestroy();
    }

    @Override
    public void onTakeVideo(boolean isBeginTake) {
        mTabView.setVisibility(isBeginTake ? View.GONE : View.VISIBLE);
        if (isBeginTake) {
            mBeautyView.setVisibility(View.GONE);
            mSwitchCameraView.setVisibility(View.GONE);
            mTimeTextView.setVisibility(View.VISIBLE);
            startRecord();
            mHandler.postDelayed(mTimeRunnable, 1000);
        } else {
            mBeautyView.setVisibility(View.VISIBLE);
            mSwitchCameraView.setVisibility(View.VISIBLE);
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

    private void setupAlbums() {
        mAlbumLayout = findViewById(R.id.album_layout);
        mBtnNext = findViewById(R.id.btn_next);
        mAlbumView = findViewById(R.id.albumView);
        // Next is enabled whenever at least one item is checked.
        mAlbumView.setOnCheckedChangedListener(new YamAlbumView.OnCheckedChangedListener() {
            @Override
            public void onChanged(List<YamAlbumModel> models) {
                mBtnNext.setEnabled(models.size() > 0);
            }
        });
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<YamAlbumModel> models = mAlbumView.getSelectedModels();
                if (models == null || models.size() <= 0) {
                    return;
                }
                // The first selected item's type decides the event: type 1 reports every selected
                // path as "onPickerPhoto", type 2 reports only the first path as "onPickerVideo",
                // and any other type reports nothing but still finishes.
                YamAlbumModel model = models.get(0);
                if (model.getType() == 1) {
                    List<String> paths = new ArrayList<>();
                    for (YamAlbumModel m : models) {
                        paths.add(m.getPath());
                    }
                    YamMediaManager.getInstance().onEventNotify("onPickerPhoto", paths);
                } else {
                    if (model.getType() == 2) {
                        String path = model.getPath();
                        YamMediaManager.getInstance().onEventNotify("onPickerVideo", path);
                    }
                }
                finish();
            }
        });
    }

    private void setupCameraViews() {
        mCameraLayout = findViewById(R.id.camera_layout);
        // Tapping anywhere on the camera area hides the beauty popup that the beauty button opens.
        mCameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBeautyPopLayout.setVisibility(View.GONE);
            }
        });
        mCameraBottomLayout = findViewById(R.id.camera_bottom_layoout);
        mRecorderSurfaceView = findViewById(R.id.surfaceView);
        mBeautyView = findViewById(R.id.btn_beauty);
        mBeautyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBeautyPopLayout.setVisibility(View.VISIBLE);
            }
        });
        mSwitchCameraView = findViewById(R.id.btn_switch_camera);
        mSwitchCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCamera.switchCamera();
            }
        });
        mTakeView = findViewById(R.id.takeView);
        mTakeView.setOnTakeListener(this);
        mTimeTextView = findViewById(R.id.timeTextView);
    }

    private void setupCloseView() {
        // Finishes the screen, then sends "onCancel" with an empty string as its value.
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                YamMediaManager.getInstance().onEventNotify("onCancel", "");
            }
        });
    }

    private void setupTabView() {
        mTabView = findViewById(R.id.tabView);
        // Position 0 shows the album; every other position shows the camera and is passed on as
        // the take type, and the bottom layout appears only for position 2.
        mTabView.setOnTabItemChangedListener(new YamMediaTabView.OnTabItemChangedListener() {
            @Override
            public void onTabItemChanged(int position) {
                if (position == 0) {
                    mAlbumLayout.setVisibility(View.VISIBLE);
                    mCameraLayout.setVisibility(View.GONE);
                } else {
                    mAlbumLayout.setVisibility(View.GONE);
                    mCameraLayout.setVisibility(View.VISIBLE);
                    mTakeView.setTakeType(position);
                    mCameraBottomLayout.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                    // The loader is created once, on the first camera tab, and opened right away
                    // because onResume has already run by then.
                    if (mCamera == null) {
                        mCamera = new CameraLoader();
                        mCamera.onResume();
                    }
                }
            }
        });
    }

    private void setupBeautyViews() {
        mBeautyPopLayout = findViewById(R.id.pop_beauty_layout);
        // Taps on the current level are ignored; otherwise the tapped button is highlighted, the
        // previous one is reset, and a fresh filter group is installed. Example: tapping tag 3
        // while at level 4 resets the button at index 3 and applies beauty level 3.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView currentView = (TextView) v;
                int level = (int) currentView.getTag();

                if (mBeautyLevel != level) {
                    currentView.setTextColor(Color.BLACK);
                    currentView.setBackgroundResource(R.drawable.yam_beauty_btn_checked_bg);
                    int preLevel = mBeautyLevel;
                    mBeautyLevel = level;

                    TextView textView = mBeautyBtns.get(preLevel - 1);
                    textView.setTextColor(Color.WHITE);
                    textView.setBackgroundResource(R.drawable.yam_beauty_btn_bg);

                    // 切换美化
                    GPUImageFilterGroup filters = new GPUImageFilterGroup();
                    // Level 1 leaves the beauty filter out, so frames pass only through the movie
                    // writer.
                    if (mBeautyLevel > 1) {
                        mBeautyFilter.setBeautyLevel(mBeautyLevel);
                        filters.addFilter(mBeautyFilter);
                    }
                    // The movie writer always goes last, so recordings capture the filtered
                    // frames.
                    filters.addFilter(mMovieWriter);
                    mGPUImage.setFilter(filters);
                }
            }
        };
        int[] btnids = {R.id.beauty_btn_0, R.id.beauty_btn_1, R.id.beauty_btn_2, R.id.beauty_btn_3, R.id.beauty_btn_4};
        // each button is tagged with its beauty level, 1 to 5
        for (int i = 0; i < btnids.length; i++) {
            TextView view = findViewById(btnids[i]);
            view.setTag(i + 1);
            view.setOnClickListener(listener);
            mBeautyBtns.add(view);
        }
    }

    /**
     * Builds the initial group with the beauty filter before the movie writer; the CameraHelper
     * created here is needed by every CameraLoader method that opens or switches a camera.
     */
    private void setupBeautyCamera() {
        mGPUImage = new GPUImage(this);
        mGPUImage.setGLSurfaceView(mRecorderSurfaceView);
        mBeautyFilter =  new MagicBeautyFilter(this);
        mMovieWriter = new GPUImageMovieWriter();
        mGPUImage.deleteImage();
        GPUImageFilterGroup filters = new GPUImageFilterGroup();
        filters.addFilter(mBeautyFilter);
        filters.addFilter(mMovieWriter);
        mGPUImage.setFilter(filters);
        mCameraHelper = new CameraHelper(this);
    }

    private void takePicture() {
        // mCamera must already be open. Photos can be taken only after a camera tab has created
        // the loader, and only while it holds a camera.
        if (mCamera.mCameraInstance == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
        // The rotation written into the picture is chosen by comparing the current camera id with
        // the CAMERA_FACING_FRONT constant: 270 when they differ, 90 when they match.
        if (mCamera.mCurrentCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            parameters.setRotation(270);
        } else {
            parameters.setRotation(90);
        }
        mCamera.mCameraInstance.setParameters(parameters);
        mCamera.setDisplayOrientation();

        // The JPEG bytes arrive in the callback; a null output path stops the save after logging.
        mCamera.mCameraInstance.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                final String pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
                if (pictureFile == null) {
                    Log.d("ASDF","Error creating media file, check storage permissions");
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(data ,0, data.length);
                mRecorderSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                // Keeps only the name after the last separator, since saveToPictures takes the
                // folder and the name separately.
                String fileName = pictureFile.substring(pictureFile.lastIndexOf(File.separator) + 1);
                mGPUImage.saveToPictures(bitmap, "candoo", fileName, new GPUImage.OnPictureSavedListener() {
                    @Override
                    public void onPictureSaved(Uri uri) {
                        // After a 250 ms delay the new file is registered with the album manager,
                        // reported as "onTakePhoto", and the screen closes.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                YamAlbumManager.getInstance().updateMedia(YamTakeActivity.this, pictureFile);
                                YamMediaManager.getInstance().onEventNotify("onTakePhoto", pictureFile);
                                finish();
                            }
                        }, 250);
                    }
                });
            }
        });
    }

    private void startRecord() {
        mIsRecording = true;
        mVideoPath = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        // Starts writing frames from the filter group to a 540 by 960 file at a fresh timestamped
        // path.
        mMovieWriter.startRecording(mVideoPath, 540, 960);
    }

    private void stopRecord() {
        mIsRecording = false;
        mMovieWriter.stopRecording();
        // A clip is reported only after at least two timer ticks; stopping at 1.5 seconds leaves
        // the count at 1, so that file is neither registered nor reported and the screen stays
        // open.
        if (mTimeCount > 1) {
            YamAlbumManager.getInstance().updateMedia(YamTakeActivity.this, mVideoPath);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    YamMediaManager.getInstance().onEventNotify("onTakeVideo", mVideoPath);
                    finish();
                }
            }, 250);

        }
    }

    /** Create a File for saving an image or video */
    private static String getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "candoo");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // A failure to create the folder returns null, and callers check for that.
            if (! mediaStorageDir.mkdirs()){
                Log.d("candoo", "failed to create directory");
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".png");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VIDEO_"+ timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile.getAbsolutePath();
    }

    /**
     * Owns the open camera and its id; onResume opens the current id, onPause releases it, and
     * switchCamera releases before opening the next, because the Camera API allows one open
     * instance.
     */
    private class CameraLoader implements Camera.AutoFocusCallback {
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;
        /**
         * Each finished focus posts this again after two seconds, forming a loop that only
         * releaseCamera breaks by removing it.
         */
        private Runnable mAutoFocusRunnable = new Runnable() {
            @Override
            public void run() {
                mCameraInstance.autoFocus(CameraLoader.this);
            }
        };

        public void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        public void onPause() {
            releaseCamera();
        }

        public void switchCamera() {
            releaseCamera();
            // Cycles through the ids: with two cameras, 0 becomes 1 and 1 becomes 0.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            // A camera that is busy or not allowed leaves the screen without a preview.
            if (mCameraInstance == null) {
                return;
            }
            // Continuous picture focus is used only where the camera lists it.
            Camera.Parameters parameters = mCameraInstance.getParameters();
            // TODO adjust by getting supportedPreviewSizes and then choosing
            // the best one for screen size (best fill screen)
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // The picture size is 1280 x 720 where the camera lists it; otherwise the camera's own
            // size stays.
            if (parameters.getSupportedPictureSizes().contains(mCameraInstance.new Size(1280, 720))) {
                parameters.setPictureSize(1280, 720);
            }

            mCameraInstance.setParameters(parameters);

            // The display orientation and a horizontal flip for a front-facing camera are passed
            // to GPUImage so the preview matches what the user sees.
            int orientation = mCameraHelper.getCameraDisplayOrientation(
                    YamTakeActivity.this, mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            boolean flipHorizontal = cameraInfo.facing
                    == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);

            // Starts the focus loop; each callback schedules the next focus through
            // mAutoFocusRunnable.
            mCameraInstance.autoFocus(this);
        }

        // 自动对焦后，2s后再自动对焦一次..
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            taskHandler.postDelayed(mAutoFocusRunnable, 2000);
        }

        /**
         * Combines the screen rotation with the sensor orientation to turn the preview upright.
         * Example: a front sensor at 270 with rotation 0 gives 270, mirrored to 90; a back sensor
         * at 90 with rotation 90 gives (90 - 90 + 360) % 360 = 0.
         */
        private void setDisplayOrientation() {
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0; //元素是默认竖屏
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break; //手机正常的状态是竖屏
                case Surface.ROTATION_90: degrees = 90; break;//手机正常的状态是横屏，现在需要竖屏显示，需要的角度
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            int result;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCurrentCameraId, info);

            int phoneRotation = 0;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                phoneRotation = (info.orientation + degrees) % 360;
                result = (360 - phoneRotation) % 360; //compensate the mirror
            } else { // back-facing
                phoneRotation = (info.orientation - degrees + 360) % 360;
                result = phoneRotation;
            }
            if (mCameraInstance != null) {
                mCameraInstance.setDisplayOrientation(result);//setDisplayOrientation是调整预览方向，和图片没有半毛钱关系
            }
        }

        private Camera getCameraInstance(final int id) {
            Camera c = null;
            // Any exception from opening is printed and null is returned, which setUpCamera treats
            // as having no camera.
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        private void releaseCamera() {
            // 关闭摄像头时关闭自动对焦的任务
            taskHandler.removeCallback(mAutoFocusRunnable);
            if (mCameraInstance == null) {
                return;
            }

            // Cancels focus, stops the preview, clears the callback, then releases; nulling the
            // field makes later release calls return early.
            mCameraInstance.cancelAutoFocus();
            mCameraInstance.stopPreview();
            mCameraInstance.setPreviewCallback(null);
            mCameraInstance.release();
            mCameraInstance = null;

        }
    }
}
