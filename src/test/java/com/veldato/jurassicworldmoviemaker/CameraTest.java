/*
 * Drives CameraSupport through its Lua functions with Robolectric's camera. One test walks the
 * whole capture life in order, since each step needs the preview that startCapture began: frame
 * latching, a photo, recording, flash and torch, then stopCapture. A second test checks that
 * stopping a recording that never started reports failure.
 */
package com.veldato.jurassicworldmoviemaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class CameraTest extends AppTestCase {

    /** Plays the camera delivering one preview frame into the surface texture. */
    void deliverFrame() {
        // Calling SurfaceTexture's native frame hook by reflection fires the listener that
        // startCapture set, and idling the main looper runs whatever it posted there, so
        // frameArrived is set before the next Lua call.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(CameraSupport.texture.getSurfaceTexture())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void captureDeliversFramesTakesPhotosRecordsAndSetsTheFlash() throws Exception {
        // createTextureMap records the size it gets in the global made and returns a map whose
        // glnumber answers 5, giving updateTexture a texture number to copy into.
        lua("render = {createTextureMap = function(w, h) made = w .. 'x' .. h return {glnumber = function(self) return 5 end} end}");
        assertEquals("0", lua("preview_texture_map = nil r = startCapture()"));
        String count = "local t, n = currentCapture() r = tostring(t ~= nil) .. ' ' .. n";
        // frameCount is static and can carry over from other tests, so the expected counts are
        // taken relative to it.
        int before = CameraSupport.frameCount;
        assertEquals("false " + before, lua(count));
        deliverFrame();
        assertEquals("true " + (before + 1), lua(count));
        assertEquals("640x480", global("made"));
        // No new frame has arrived, so frameArrived stays false, nothing is copied and the count
        // holds.
        assertEquals("true " + (before + 1), lua(count));

        File photo = new File(activity.getFilesDir(), "shot.jpg");
        // newPhoto is true once after the photo is written, then false, because reading it clears
        // the flag.
        assertEquals("false true false", lua("r = tostring(newPhoto()) takePhoto('" + photo + "') "
                + "r = r .. ' ' .. tostring(newPhoto()) .. ' ' .. tostring(newPhoto())"));
        assertEquals(true, photo.isFile());

        String video = new File(activity.getFilesDir(), "clip.mp4").getPath();
        assertEquals("0", lua("startRecordingToFile('" + video + "') r = getRecordingStatus()"));
        assertEquals("1", lua("stopRecording() r = getRecordingStatus()"));

        assertEquals("2 1", lua("r = getFlashMode() setFlashMode(FLASH_MODE_ON) r = r .. ' ' .. getFlashMode()"));
        // the camera has no torch until its parameters list one
        assertEquals("0", lua("setTorchMode(1) r = getTorchMode()"));
        // setCameraFlash ignores modes the parameters don't list, so torch is added to the
        // supported list and the parameters are written back.
        Camera.Parameters p = CameraSupport.camera.getParameters();
        shadowOf(p).setSupportedFlashModes("off", "on", "auto", "torch");
        CameraSupport.camera.setParameters(p);
        assertEquals("1 0", lua("setTorchMode(1) r = getTorchMode() setTorchMode(0) r = r .. ' ' .. getTorchMode()"));

        lua("stopCapture()");
        assertEquals(null, CameraSupport.camera);
    }

    @Test
    public void stoppingARecordingThatNeverStartedFails() {
        // recorder is null here, so stop throws and the catch sets RECORDING_FAIL, which is 2.
        assertEquals("2", lua("stopRecording() r = getRecordingStatus()"));
    }
}
