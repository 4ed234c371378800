package com.veldato.jurassicworldmoviemaker;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.List;

import org.keplerproject.luajava.LuaState;

/**
 * The back camera for Lua: its preview goes into an external texture and is copied into the Lua
 * global preview_texture_map; photos, recording, flash and torch. Called from Lua on the GL
 * thread.
 */
public class CameraSupport {
    static final int RECORDING_STARTED = 0, RECORDING_SUCCESS = 1, RECORDING_FAIL = 2;
    // indexed by the FLASH_MODE_* values that Lua uses
    static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO};

    static Camera camera;
    static Movie.IMovie.SurfaceTextureManager texture;
    static int previewWidth, previewHeight;
    static int frameCount;
    static volatile boolean frameArrived;
    static volatile boolean photoTaken;
    static MediaRecorder recorder;
    static int recordingStatus = RECORDING_FAIL;

    /**
     * Returns 0 once the preview runs, 1 when no camera can be opened or started.
     */
    static int startCapture() {
        try {
            camera = Camera.open();
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // The movie code's texture manager owns the external texture and its copy. Frames keep
            // coming whether or not Lua asks, so they are only marked here and latched in
            // updateTexture, not passed through the manager's one-frame-at-a-time listener.
            if (texture == null)
                texture = BasicGLSurfaceview.movie.new IMovie().mStManager;
            texture.setupTextureCopy(previewWidth, previewHeight);
            texture.getSurfaceTexture().setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture st) {
                    frameArrived = true;
                }
            });
            camera.setPreviewTexture(texture.getSurfaceTexture());
            camera.startPreview();
            return 0;
        } catch (Exception e) {
            Log.i("info", "startCapture failed " + e);
            stopCapture();
            return 1;
        }
    }

    static void stopCapture() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Latches a newly arrived preview frame and copies it into preview_texture_map, which is made
     * by render.createTextureMap at the preview size when still nil.
     */
    static void updateTexture() {
        if (camera == null || !frameArrived)
            return;
        frameArrived = false;
        texture.getSurfaceTexture().updateTexImage();
        LuaState L = BasicGLSurfaceview.L;
        L.getGlobal("preview_texture_map");
        if (!L.toBoolean(-1)) {
            L.pop(1);
            L.getGlobal("render");
            L.getField(-1, "createTextureMap");
            L.pushNumber(previewWidth);
            L.pushNumber(previewHeight);
            if (L.pcall(2, 1, 0) != 0)
                Log.i("info", "createTextureMap failed " + L.toString(-1));
            L.remove(-2);
            L.pushValue(-1);
            L.setGlobal("preview_texture_map");
        }
        L.getField(-1, "glnumber");
        L.pushValue(-2);
        if (L.pcall(1, 1, 0) != 0)
            Log.i("info", "call to glnumber failed " + L.toString(-1));
        int textureNumber = L.toInteger(-1);
        L.pop(2);
        texture.copyTexture(textureNumber, null);
        frameCount++;
    }

    /**
     * Writes the picture's JPEG to path, then resumes the preview, which taking a picture stops.
     */
    static void takePhoto(final String path) {
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                try {
                    FileOutputStream os = new FileOutputStream(path);
                    os.write(data);
                    os.close();
                    photoTaken = true;
                } catch (Exception e) {
                    Log.i("info", "takePhoto could not write " + path + " " + e);
                }
                c.startPreview();
            }
        });
    }

    /**
     * True once after each photo written.
     */
    static boolean newPhoto() {
        boolean taken = photoTaken;
        photoTaken = false;
        return taken;
    }

    static void startRecordingToFile(String path) {
        try {
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(previewWidth, previewHeight);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            recordingStatus = RECORDING_STARTED;
        } catch (Exception e) {
            Log.i("info", "startRecordingToFile failed " + e);
            recordingStatus = RECORDING_FAIL;
            releaseRecorder();
        }
    }

    static void stopRecording() {
        try {
            recorder.stop();
            recordingStatus = RECORDING_SUCCESS;
        } catch (Exception e) {
            Log.i("info", "stopRecording failed " + e);
            recordingStatus = RECORDING_FAIL;
        }
        releaseRecorder();
    }

    private static void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null)
            camera.lock();
    }

    static int getRecordingStatus() {
        return recordingStatus;
    }

    static int getFlashMode() {
        String mode = camera.getParameters().getFlashMode();
        for (int i = 0; i < FLASH_MODES.length; i++)
            if (FLASH_MODES[i].equals(mode))
                return i;
        return 0;
    }

    static void setFlashMode(int mode) {
        setCameraFlash(FLASH_MODES[mode]);
    }

    static int getTorchMode() {
        return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()) ? 1 : 0;
    }

    static void setTorchMode(int mode) {
        setCameraFlash(mode == 1 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * A mode the camera does not support is left unset.
     */
    private static void setCameraFlash(String mode) {
        Camera.Parameters p = camera.getParameters();
        List<String> supported = p.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) {
            p.setFlashMode(mode);
            camera.setParameters(p);
        }
    }
}
