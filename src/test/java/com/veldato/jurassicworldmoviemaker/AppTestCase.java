package com.veldato.jurassicworldmoviemaker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.keplerproject.luajava.LuaState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does and plays its Lua caller through the app's own Lua state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    ActivityController<FullscreenActivity> controller;
    FullscreenActivity activity;
    BasicGLSurfaceview view;
    LuaState L;

    @Before
    public void startApp() {
        ShadowLog.stream = System.out;
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        activity = controller.get();
        view = activity.view;
        L = BasicGLSurfaceview.L;
    }

    @After
    public void stopTimer() {
        BasicGLSurfaceview.timer.cancel();
    }

    MyRenderer renderer() {
        return ReflectionHelpers.getField(view, "mRenderer");
    }

    /** Runs the chunk and returns the global r as a string (null when nil). */
    String lua(String chunk) {
        L.pushNil();
        L.setGlobal("r");
        BasicGLSurfaceview.evalLuaBytes(chunk.getBytes(), "test");
        return global("r");
    }

    String global(String name) {
        L.getGlobal(name);
        String s = L.toString(-1);
        L.pop(1);
        return s;
    }

    /** The Java object in the object field of a Lua global's table, the form every module hands out. */
    @SuppressWarnings("unchecked")
    <T> T object(String global) {
        L.getGlobal(global);
        L.getField(-1, "object");
        T o = (T) L.toJavaObject(-1);
        L.pop(2);
        return o;
    }

    /** The Lua stack's height on the GL thread just before luaOnGlThread last ran its chunk. */
    int glTop;

    /** Runs the chunk on the GL thread, as the app's own Lua calls run once the timer is going. */
    String luaOnGlThread(final String chunk) throws Exception {
        final String[] r = new String[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        view.queueEvent(new Runnable() {
            public void run() {
                glTop = L.getTop();
                r[0] = lua(chunk);
                done.countDown();
            }
        });
        done.await();
        return r[0];
    }
}
