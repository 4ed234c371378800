/*
 * Drives the Lua program's rendering from the GL thread. Each frame calls the Lua global draw with
 * the view and surface sizes, and each new surface calls newSurface. Both calls lock the shared
 * BasicGLSurfaceview.L and run through pcall with debug.traceback as the error handler, so
 * failures are logged instead of thrown. The first frame calls launchMain once, so mview must be
 * set before rendering starts.
 */
package com.veldato.jurassicworldmoviemaker;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.keplerproject.luajava.LuaState;

public class MyRenderer implements GLSurfaceView.Renderer {

	public boolean didrun;
	public MyRenderer(Context context) {
	}

	public BasicGLSurfaceview mview;

	public void onDrawFrame(GL10 glUnused) {
		// didrun makes launchMain run only once, on the first frame.
		if (!didrun) {
			didrun = true;
			mview.launchMain();
		}
		LuaState L = BasicGLSurfaceview.L;
		synchronized (L) {
			BasicGLSurfaceview.requestedRender = false;
			L.getGlobal("debug");
			L.getField(-1, "traceback");
			L.getGlobal("draw");
			// draw receives vwidth, vheight, width and height in that order.
			L.pushNumber(BasicGLSurfaceview.vwidth);
			L.pushNumber(BasicGLSurfaceview.vheight);
			L.pushNumber(BasicGLSurfaceview.width);
			L.pushNumber(BasicGLSurfaceview.height);
			// error handler (debug.traceback) sits below the function and its 4 arguments
			int n = L.pcall(4, 0, -6);
			if (n != 0) {
				Log.i("info", "drawfail " + L.toString(-1));
				L.pop(1);
			}
			// remove traceback and the debug table
			L.pop(2);
		}
	}

	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		Log.i("info", String.format("surface changed width %d height %d",width,height));
		GLES30.glViewport(0, 0, width, height);
	}

	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		GLES30.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
		Log.i("info", "surface created");
		LuaState L = BasicGLSurfaceview.L;
		synchronized (L) {
			L.getGlobal("debug");
			L.getField(-1, "traceback");
			L.getGlobal("newSurface");
			// The handler index is -2 because only newSurface sits above traceback.
			int n = L.pcall(0, 0, -2);
			if (n != 0) {
				Log.i("info", L.toString(-1));
				L.pop(1);
			}
			// remove traceback and the debug table
			L.pop(2);
		}
	}
}
