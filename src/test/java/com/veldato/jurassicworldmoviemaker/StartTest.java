package com.veldato.jurassicworldmoviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void startBuildsTheViewAndLuaStateAndTheFirstFrameRunsMain() throws Exception {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        assertEquals(dm.widthPixels, BasicGLSurfaceview.width);
        assertEquals(dm.heightPixels, BasicGLSurfaceview.height);
        assertEquals(activity, FullscreenActivity.instance);
        assertNotNull(FullscreenActivity.tracker);
        assertEquals("true", lua("r = tostring(ANDROID and FLASH_MODE_AUTO == 2 and RECORDING_FAIL == 2)"));
        assertEquals(activity.getFilesDir().getPath() + "/", global("documentspath"));
        assertEquals(BasicGLSurfaceview.vwidth + " " + BasicGLSurfaceview.vheight,
                lua("r = viewWidth .. ' ' .. viewHeight"));
        assertEquals("function userdata table table table table",
                lua("r = table.concat({type(require), type(print), type(image), type(movie), type(tomovie), type(sound)}, ' ')"));
        assertEquals(null, global("mainRan"));

        renderer().onDrawFrame(null);
        assertEquals("main.lua", global("mainRan"));
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !"2".equals(luaOnGlThread("r = math.min(ticks, fastTicks)")))
            Thread.sleep(20);
        assertEquals("2", luaOnGlThread("r = math.min(ticks, fastTicks)"));
    }
}
