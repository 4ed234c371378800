/*
 * Drives the GL renderer and surface view directly and checks the calls they make into Lua
 * callbacks that append to globals. The globals are read back after each action, and touch results
 * are read on the GL thread. Pixel coordinates divide by 3 into view units. The event helper
 * builds multi-pointer MotionEvents from x,y pairs. The queue test overfills the view's
 * MeventQueue.
 */
package com.veldato.jurassicworldmoviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Render callbacks, touch and pinch on a 1080 x 1920 screen (view space 360 x 640). */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ViewTest extends AppTestCase {

    @Test
    public void rendererCallsNewSurfaceAndDrawAndPostRedisplayAsksForOneFrame() {
        lua("function newSurface() surfaces = (surfaces or 0) + 1 end "
                + "function draw(vw, vh, w, h) drawn = vw .. ' ' .. vh .. ' ' .. w .. ' ' .. h end");
        MyRenderer renderer = renderer();
        // Marked as already run, so onDrawFrame calls draw instead of taking the start-up path
        // that StartTest checks.
        renderer.didrun = true;
        renderer.onSurfaceCreated(null, null);
        assertEquals("1", global("surfaces"));

        lua("postRedisplay()");
        // postRedisplay sets the static flag; the next frame draws and clears it.
        assertEquals(true, BasicGLSurfaceview.requestedRender);
        renderer.onDrawFrame(null);
        // draw gets the view size first, then the pixel size.
        assertEquals("360 640 1080 1920", global("drawn"));
        assertEquals(false, BasicGLSurfaceview.requestedRender);
    }

    @Test
    public void aFailingCallbackIsLoggedWithItsTracebackAndLeavesTheStackAsItWas() {
        lua("function draw() error('boom') end");
        MyRenderer renderer = renderer();
        renderer.didrun = true;
        // The failed call must leave L's depth unchanged. The log entry starts with drawfail and
        // the chunk and line, then carries the message and a Lua traceback.
        int top = L.getTop();
        renderer.onDrawFrame(null);
        assertEquals(top, L.getTop());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("info");
        String logged = logs.get(logs.size() - 1).msg;
        assertEquals(true, logged.startsWith("drawfail test:1") && logged.contains("boom\nstack traceback"));
    }

    /**
     * Pairs in xy become pointers with ids 0 to n-1, all sharing one timestamp, with x and y
     * precision 1.
     */
    MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesAndPinchesReachLuaInViewCoordinates() throws Exception {
        lua("events = '' function touchDown(x, y) events = events .. 'down ' .. x .. ' ' .. y .. ';' end "
                + "function touchDragged(x, y, ox, oy, n) events = events .. 'drag ' .. x .. ' ' .. y .. ' ' .. ox .. ' ' .. oy .. ' ' .. n .. ';' end "
                + "function touchUp(x, y) events = events .. 'up ' .. x .. ' ' .. y .. ';' end "
                + "function requestScale(s) events = events .. 'scale ' .. s .. ';' end");
        int top = L.getTop();
        // Dividing by 3, 540,300 becomes 180,100 and 600,330 becomes 200,110.
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 540, 300));
        // A move to the same point as the down is expected to produce no drag.
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 540, 300));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 600, 330));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 600, 330));
        // touchDragged gets the new point, then the point before it, then the pointer count 1.
        assertEquals("down 180 100;drag 200 110 180 100 1;up 200 110;", luaOnGlThread("r = events"));
        assertEquals(top, glTop);

        lua("events = ''");
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 900));
        // The second pointer's index 1 goes into the action's pointer-index bits.
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 900, 400, 900));
        // the pinch starts past the minimum span, then widens from 600 to 900
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 900, 700, 900));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 900, 1000, 900));
        // The span grows from 600 to 900 pixels, and 900 / 600 gives 1.5.
        assertEquals(true, luaOnGlThread("r = events").contains("scale 1.5;"));
    }

    @Test
    public void theEventQueueKeepsTheOldest100Events() {
        // MeventQueue is an inner class, so it is created from the view instance.
        BasicGLSurfaceview.MeventQueue queue = view.new MeventQueue();
        // Enqueues 101 moves with x from 0 to 100; the last one is dropped, and the oldest 100
        // come out in order.
        for (int i = 0; i < 101; i++)
            queue.enqueue(i, 0, MotionEvent.ACTION_MOVE);
        assertEquals(100, queue.count);
        assertEquals(0, queue.dequeue().x, 0);
        for (int i = 1; i < 100; i++)
            assertEquals(i, queue.dequeue().x, 0);
        // After 100 dequeues the queue is empty and returns null.
        assertNull(queue.dequeue());
    }
}
