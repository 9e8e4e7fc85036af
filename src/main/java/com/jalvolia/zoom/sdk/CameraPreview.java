/*
 * Runs an Android camera through the android.hardware.Camera API and shows its preview in a
 * surface view owned by a camera activity. The surface lifecycle drives it: surfaceCreated posts a
 * task that opens the camera, sets orientation, sizes and focus mode, then starts the preview with
 * this object receiving each frame, while surfaceDestroyed and stop release it. With the back
 * camera, frames go to the session activity; otherwise they go to the frame processor held by the
 * base class. The camera field and the released flag are shared state, changed under the instance
 * lock by openCamera and releaseCamera, and onError reopens the camera when the media server dies.
 * takePicture does nothing until a posted open has finished without throwing.
 */
package com.jalvolia.zoom.sdk;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The {@link CameraPreview} class implements the {@link CameraController} contract
 * and manipulates the camera and preview components.
 */
public final class CameraPreview extends CameraController
        implements Camera.AutoFocusCallback, Camera.ErrorCallback, Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Mixed into every character by decryptString, together with the character index and a key
     * passed on each call.
     */
    private static long stringKey = -7270865303121602849L;
    private static char[] stringData = {};
    private Camera camera = null;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by releaseCamera and cleared only by surfaceCreated and onError before a reopen; while
     * true, openCamera returns early and onPreviewFrame stops sending frames to the session.
     */
    private boolean released = false;
    /**
     * Set to true by setPictureEnabled after the first open that does not throw; nothing in this
     * class sets it back to false.
     */
    private boolean pictureEnabled = false;
    private Handler handler;
    private PreviewSurfaceView previewView;
    /**
     * Weak so the preview does not keep the activity alive; every use checks get() for null.
     */
    private WeakReference<CameraActivity> activityRef;
    /**
     * Sensor orientation plus screen rotation, modulo 360, as computed by the last open; it is
     * passed along with pictures and frames.
     */
    private int displayRotation;

    public CameraPreview(Activity activity) {
        super();
        // The cast throws ClassCastException unless the activity is a CameraActivity.
        this.activityRef = new WeakReference<>((CameraActivity) activity);

        // A no-argument Handler is bound to the calling thread's Looper, so posted opens run on
        // that thread.
        handler = new Handler();

        previewView = new PreviewSurfaceView(activity);
        // Registering the callback makes surface creation and destruction open and release the
        // camera.
        previewView.getHolder().addCallback(this);
    }

    /**
     * Synchronized with releaseCamera so an open and a release never interleave; it does nothing
     * if the camera is already open, the preview was released, or the activity is gone. Any
     * throwable, including the IOException that setPreviewDisplay can throw, is passed on
     * unchecked through rethrow.
     */
    private synchronized void openCamera() {
        try {
            Activity activity = this.activityRef.get();
            if (released || activity == null) {
                return;
            }

            if (camera == null) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                camera = openCameraInfo(cameraInfo);
                camera.setErrorCallback(this);

                int degreeFromOrigin = 0;
                int degreesFromOriginCameraRotation;
                // Turns the screen rotation constant into degrees; unknown values count as 0.
                switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degreeFromOrigin = 90;
                    break;
                case Surface.ROTATION_180:
                    degreeFromOrigin = 180;
                    break;
                case Surface.ROTATION_270:
                    degreeFromOrigin = 270;
                    break;
                case Surface.ROTATION_0:
                default:
                    degreeFromOrigin = 0;
                    break;
                }

                // Example: a front sensor at 270 with the screen at ROTATION_90 gives (270 + 90) %
                // 360 = 0, so the display orientation below is 0; in ROTATION_0 it gives 270, and
                // then 90.
                displayRotation = (cameraInfo.orientation + degreeFromOrigin) % 360;
                degreesFromOriginCameraRotation = (360 - displayRotation) % 360;


                /*
                 * In the case where we are using Back Camera,
                 * Compute the number of degrees from the Devices origin to
                 * the Cameras origin on the Back of Device
                 */
                if (useBackCamera) {
                    // Example: a back sensor at 90 with the screen at ROTATION_0 gives (90 - 0 +
                    // 360) % 360 = 90; at ROTATION_90 it gives 0.
                    degreesFromOriginCameraRotation = (cameraInfo.orientation - degreeFromOrigin + 360) % 360;
                }

                camera.setDisplayOrientation(degreesFromOriginCameraRotation);
                Camera.Parameters parameters = camera.getParameters();

                PreviewSize previewSize = selectedPreviewSize();

                /*
                 * Compute the aspect ratio for the current orientation.
                 * With the Back Camera, the Picture size is chosen to match that ratio.
                 */
                if (displayRotation == 90 || displayRotation == 270) {
                    // Example: a 1280x720 preview gives 1.777 here for displayRotation 90 or 270,
                    // and 720/1280 = 0.5625 otherwise; getPictureSize then looks for a picture
                    // size with that exact ratio.
                    aspectRatio = previewSize.width / (float) previewSize.height;
                } else {
                    aspectRatio = previewSize.height / (float) previewSize.width;
                }

                if (useBackCamera) {
                    final Camera.Size size = getPictureSize(parameters, aspectRatio);
                    parameters.setPictureSize(size.width, size.height);
                }
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                // NV21 is the byte layout that onPreviewFrame hands to the session and the frame
                // processor.
                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.setAutoExposureLock(false);
                parameters.setAutoWhiteBalanceLock(false);
                previewView.setAspectRatio(previewSize.height, previewSize.width);
                decryptString('\u85fa', 7, 0).intern();
                decryptString('\uf6cc', 38, 107).intern();
                decryptString('\0', 1, 145).intern();
                // Focus modes are tried in a fixed order of preference and the first one supported
                // wins; the back camera has one extra mode tried first, and if none is supported
                // the camera keeps its default mode.
                List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                if (useBackCamera && supportedFocusModes.contains(decryptString('\0', 18, 52).intern())) {
                    parameters.setFocusMode(decryptString('\0', 18, 52).intern());
                } else if (supportedFocusModes.contains(decryptString('\0', 16, 146).intern())) {
                    parameters.setFocusMode(decryptString('\0', 16, 146).intern());
                } else if (supportedFocusModes.contains(decryptString('\ub3ca', 4, 70).intern())) {
                    parameters.setFocusMode(decryptString('\ub3ca', 4, 70).intern());
                } else if (supportedFocusModes.contains(decryptString('\0', 5, 162).intern())) {
                    parameters.setFocusMode(decryptString('\0', 5, 162).intern());
                }

                // Parameters are applied before the preview starts; autoFocus comes last because
                // it is only valid while the preview is running.
                camera.setParameters(parameters);
                camera.setPreviewDisplay(surfaceHolder);
                camera.setPreviewCallback(this);
                camera.startPreview();
                camera.autoFocus(this);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Static entry point used by the task posted from surfaceCreated and by onError.
     */
    public static void startCamera(CameraPreview cameraPreview) {
        cameraPreview.openCamera();
    }

    /**
     * Utility method to notify our Activity upon Error in using camera
     */
    public static void notifyError(CameraPreview cameraPreview, String message) {
        final CameraActivity activity = cameraPreview.activityRef.get();
        if (activity != null) {
            activity.onCameraError(message);
        }
    }

    /**
     * Utility method to set Picture enabled when the camera preview starts properly
     */
    public static boolean setPictureEnabled(CameraPreview cameraPreview) {
        // The assignment expression makes this always return true.
        return cameraPreview.pictureEnabled = true;
    }

    /**
     * Utility method to get current display rotation remembered
     * So that the image taken later should be rotated the same way
     */
    public static int getDisplayRotation(CameraPreview cameraPreview) {
        return cameraPreview.displayRotation;
    }

    /**
     * Utility method to release Camera
     */
    private synchronized void releaseCamera() {
        // Set before the camera is touched, so a later openCamera under the same lock returns
        // early and onPreviewFrame stops sending frames to the session.
        released = true;
        if (camera != null) {
            try {
                // The preview callback is dropped before release so no frame is delivered to a
                // released camera; failures are only logged, and the finally block still clears
                // the field so the next open starts fresh.
                camera.cancelAutoFocus();
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
            } catch (Exception ex) {
                decryptString('\u85fa', 7, 0).intern();
                decryptString('\u06c7', 24, 20).intern();
                String exceptionMessage = ex.getMessage();
                DebugLog.log(exceptionMessage);
            } finally {
                decryptString('\u85fa', 7, 0).intern();
                decryptString('\ue59f', 13, 7).intern();
                camera = null;
            }
        }

        if (handler != null) {
            // Removes any open still waiting in the queue; surfaceCreated creates a new handler
            // when the surface comes back.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Returns the largest supported picture size whose aspect ratio equals the given ratio,
     * or the largest supported picture size if none matches
     */
    private static Camera.Size getPictureSize(final Camera.Parameters parameters, final float ratio) {
        // Sorts the parameters' list in place, largest area first (4000x3000 before 1920x1080), so
        // the first exact ratio match is the largest one and get(0) is the largest size overall.
        final List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        Collections.sort(supportedPictureSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(final Camera.Size o1, final Camera.Size o2) {
                return o2.width * o2.height - o1.width * o1.height;
            }
        });
        Iterator<Camera.Size> it = supportedPictureSizes.iterator();
        while (it.hasNext()) {
            final Camera.Size size = it.next();
            if (size.width / (float) size.height == ratio) {
                return size;
            }
        }
        return supportedPictureSizes.get(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getPreviewView() {
        return previewView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void focusOnTouch(MotionEvent event, ViewGroup viewGroup) {
        if (camera != null) {
            final Camera.Parameters parameters = camera.getParameters();
            // Maps the touch point onto the camera's -1000..1000 area space: x = 0 gives -1000,
            // half the width gives 0, the full width gives 1000.
            final int midPointX = adjustFocusCoordinate((int) (event.getX() / viewGroup.getWidth() * 2000 - 1000));
            final int midPointY = adjustFocusCoordinate((int) (event.getY() / viewGroup.getHeight() * 2000 - 1000));
            // A 300x300 area; adjustFocusCoordinate has already moved the start back by 150 so the
            // touch point sits near the middle.
            final Rect focusRect = new Rect(midPointX, midPointY, midPointX + 300, midPointY + 300);

            if (parameters.getSupportedFocusModes().contains(decryptString('\0', 18, 52).intern())) {
                parameters.setFocusMode(decryptString('\0', 18, 52).intern());
            }
            parameters.setFocusMode(decryptString('\ub3ca', 4, 70).intern());
            List<Camera.Area> areaList = new ArrayList<>();
            // The weight of 800 is within the 1..1000 range the camera accepts for areas.
            areaList.add(new Camera.Area(focusRect, 800));
            parameters.setFocusAreas(areaList);

            camera.setParameters(parameters);
            // The result is sent to the empty callback below instead of this object.
            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * Camera {@link android.hardware.Camera.AutoFocusCallback} implementation
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };

    /**
     * Shifts a focus coordinate so that the focus area stays inside the -1000..1000 camera range
     */
    private static int adjustFocusCoordinate(int coordinate) {
        // Example: 200 becomes 50, an area of 50..350; 900 would overflow, so it becomes 700, an
        // area of 700..1000; -950 becomes -1000, an area of -1000..-700.
        if (Math.abs(coordinate) + 150 > 1000) {
            if (coordinate > 0) {
                return 700;
            } else {
                return -1000;
            }
        }

        return coordinate - 150;
    }

    /**
     * Camera {@link android.hardware.Camera.PictureCallback} implementation
     */
    @Override
    public void takePicture(final CameraController.PictureListener callback) {
        // The field is read once so the null check and the call use the same camera reference.
        Camera mCamera = camera;

        // Before the first successful open, or after a release, the request is dropped and the
        // listener is never called.
        if (pictureEnabled && mCamera != null) {
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] bytes, Camera camera) {
                    // The rotation passed along is the one stored by the last openCamera.
                    callback.onPictureTaken(bytes, getDisplayRotation(CameraPreview.this));
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFlash(boolean enabled) {
        // There is no null check on camera, so this must only be called while it is open; the
        // preview is stopped around the change, and if the wanted mode is not supported the
        // parameters are applied unchanged.
        camera.stopPreview();
        Camera.Parameters parameter = camera.getParameters();
        List<String> flashModes = parameter.getSupportedFlashModes();
        if (flashModes != null && flashModes.size() > 0) {
            if (enabled && flashModes.contains(decryptString('\0', 5, 44).intern())) {
                parameter.setFlashMode(decryptString('\0', 5, 44).intern());
            } else if (!enabled && flashModes.contains(decryptString('\u58fa', 3, 49).intern())) {
                parameter.setFlashMode(decryptString('\u58fa', 3, 49).intern());
            }
        }
        camera.setParameters(parameter);
        camera.startPreview();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restartPreview() {
        // Only the back camera restarts; the callback is set again so frames keep reaching
        // onPreviewFrame.
        if (camera != null && useBackCamera) {
            camera.stopPreview();
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // Clearing the processor first means any frame that arrives before the release finds no
        // processor.
        frameProcessorRef.clear();
        releaseCamera();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pause() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resume() {
    }

    /**
     * Called anytime a preview Screen Frame occurs
     */
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // With the back camera, a live session and an open camera, the frame goes to the session
        // with the camera's current preview size; otherwise it goes to a ready frame processor
        // with the selected size and the stored rotation.
        FrameProcessor frameProcessor = frameProcessorRef.get();
        // Throws ClassCastException if the activity is not a ZoomSessionActivity.
        ZoomSessionActivity session = (ZoomSessionActivity) activityRef.get();

        /*
         * With the Back Camera, while the camera is not released,
         * frames go straight to the session activity
         */
        if (session != null && useBackCamera) {
            if (!released) {
                session.onCameraFrame(bytes, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height);
                return;
            }
        }
        if (frameProcessor != null) {
            if (frameProcessor.isReady()) {
                PreviewSize previewSize = selectedPreviewSize();
                frameProcessor.processFrame(bytes, previewSize.width, previewSize.height, displayRotation, false);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is stored for setPreviewDisplay, released is cleared so openCamera may
        // proceed, and a handler nulled by releaseCamera is created again.
        this.surfaceHolder = holder;
        released = false;
        if (handler == null) {
            handler = new Handler();
        }
        final CameraPreview cameraPreview = this;
        // The open runs as a posted task after this callback returns; pictures are enabled only if
        // startCamera does not throw, and failures are reported and forwarded to the activity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    startCamera(cameraPreview);
                    setPictureEnabled(cameraPreview);
                } catch (Exception ex) {
                    String exceptionMessage = ex.getMessage();
                    ErrorReporter.report(ex);
                    DebugLog.log(ex.getMessage());
                    notifyError(cameraPreview, exceptionMessage);
                }
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera must be freed once its surface is gone.
        releaseCamera();
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    @Override
    public void onError(int error, Camera camera) {
        decryptString('\u85fa', 7, 0).intern();
        decryptString('\u52d1', 28, 168).intern();
        // When the media server dies, the camera is released and opened again; releaseCamera nulls
        // the field, so openCamera builds a new one. Other error codes are reported and the
        // activity gets a fixed message.
        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
            try {
                releaseCamera();
                released = false;
                startCamera(this);
                decryptString('\u85fa', 7, 0).intern();
                decryptString('\u41ad', 20, 196).intern();
            } catch (Exception e) {
                ErrorReporter.report(e);
                String err = e.getMessage();
                CameraActivity myActivity = activityRef.get();
                if (myActivity != null) {
                    myActivity.onCameraError(err);
                }
            }
        } else {
            try {
                // The exception is built only so that ErrorReporter receives the error code.
                throw new RuntimeException(decryptString('\u9227', 21, 216).intern() + error);
            } catch (Exception e) {
                ErrorReporter.report(e);
                String err = decryptString('\ua577', 20, 237).intern();
                CameraActivity myActivity = activityRef.get();
                if (myActivity != null) {
                    myActivity.onCameraError(err);
                }
            }
        }
    }

    /**
     * Utility method to open Camera and return it's reference
     */
    private static Camera openCameraInfo(final Camera.CameraInfo cameraInfo) {
        // Back camera: id 0 is used unless reading its info throws, in which case id 1 is opened
        // and cameraInfo keeps its default values. Front camera: id 1 is preferred, then id 0, and
        // a CameraException is thrown unless the chosen camera faces front.
        try {
            if (useBackCamera) {
                int useId = 0;
                try {
                    Camera.getCameraInfo(0, cameraInfo);
                } catch (RuntimeException ex) {
                    useId = 1;
                }
                return Camera.open(useId);
            } else {
                int useId  = 0 ;
                try {
                    Camera.getCameraInfo(1, cameraInfo);
                   useId = 1 ;
                } catch (RuntimeException ex) {
                    Camera.getCameraInfo(0, cameraInfo);
                }

                if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    throw new CameraException(decryptString('\u03f5', 33, 74).intern());
                } else {
                    return Camera.open( useId  );
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Utility method to get device preview size
     */
    public static synchronized PreviewSize getPreviewSize() {
        // Opens a camera just to read its preview sizes and then releases it. For the front camera
        // it goes through the ratio thresholds from highest to lowest and keeps every size whose
        // ratio lies between the threshold and 1.9 and whose width is 640 to 1920, stopping at the
        // first threshold that matches anything; 1920x1080 (1.777) matches at 1.7. The back camera
        // needs an exact match with targetAspectRatio. If nothing matches, the largest size is
        // used.
        final float[] ratio = new float[] { 1.7f, 1.6f, 1.5f, 1.4f, 1.3f };
        final List<Camera.Size> list = new ArrayList<>();

        Camera camera = openCameraInfo(new Camera.CameraInfo());

        final Camera.Parameters parameters = camera.getParameters();
        final List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        Collections.sort(previewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(final Camera.Size o1, final Camera.Size o2) {
                return o2.width * o2.height - o1.width * o1.height;
            }
        });

        // Stores the largest preview size as its width and height joined by a one-character
        // string.
        maxPreviewResolution = previewSizes.get(0).width + decryptString('\0', 1, 167).intern() + previewSizes.get(0).height;

        if (!useBackCamera) {
            for (int i = 0; i < 5; i++) {
                float currentRatio = ratio[i];

                for (Camera.Size next : previewSizes) {
                    float currentHeight = next.height;
                    float currentWidth = next.width;
                    float sizeRatio = currentWidth / currentHeight;
                    if (sizeRatio >= currentRatio && sizeRatio <= 1.9f
                            && currentWidth >= 640
                            && currentWidth <= 1920) {
                        list.add(next);
                    }
                }

                if (list.size() > 0) {
                    break;
                }
            }
        } else {
            for (Camera.Size previewSize : previewSizes) {
                float sizeRatio = (float) previewSize.width / previewSize.height;
                if (sizeRatio == targetAspectRatio) {
                    list.add(previewSize);
                }
            }
        }

        // The camera is released before returning so that a later openCamera can open it.
        camera.stopPreview();
        camera.release();

        if (list.isEmpty()) {
            list.add(previewSizes.get(0));
        }
        return new PreviewSize(list.get(0).width, list.get(0).height);
    }

    /**
     * Utility method to get Camera preview ratio Aspect
     */
    public static float getPreviewAspectRatio() {
        // Width over height of the size chosen by the base class, for example 1280/720 = 1.777.
        PreviewSize previewSize = selectedPreviewSize();
        return (float) previewSize.width / previewSize.height;
    }

    /**
     * Decodes an obfuscated string from the shared character table
     */
    private static String decryptString(char key, int length, int offset) {
        // Each output character is table entry offset + i XORed with i * stringKey and with key,
        // cut to 16 bits by the char cast; it reads entries offset through offset + length - 1.
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (int) (stringData[offset + i] ^ i * stringKey ^ key);
        }
        return new String(result);
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so checked throwables pass without being declared; the
        // RuntimeException return type lets callers write throw rethrow(t) so the compiler treats
        // that path as ending.
        throw (T) thrown;
    }
}
