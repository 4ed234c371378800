/*
 * Checks the app's start-up and activity plumbing: the GL view sized to the real display, the
 * static activity and tracker, and Lua globals and libraries present before main runs. It also
 * covers main running on the first drawn frame and the pause callback on the GL thread. Media-pick
 * results must reach Lua callbacks through the view's timer task. Analytics screen views and the
 * expansion-file path are checked last. VideoProvider answers media inserts with a fixed row and
 * is also registered by SharingTest.
 */
package com.veldato.jurassicworldmoviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTestCase {

    @Test
    public void startBuildsTheViewAndLuaStateAndTheFirstFrameRunsMain() throws Exception {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // The view's static size must match the real display metrics, the full screen size.
        assertEquals(dm.widthPixels, BasicGLSurfaceview.width);
        assertEquals(dm.heightPixels, BasicGLSurfaceview.height);
        assertEquals(activity, FullscreenActivity.instance);
        assertNotNull(FullscreenActivity.tracker);
        assertEquals("true", lua("r = tostring(ANDROID and FLASH_MODE_AUTO == 2 and RECORDING_FAIL == 2)"));
        // The trailing slash lets Lua append a file name straight onto the files folder path.
        assertEquals(true, global("documentspath").endsWith("/files/"));
        // The ratio is 1 under the default test display.
        assertEquals(BasicGLSurfaceview.vwidth + " " + BasicGLSurfaceview.vheight + " 1",
                lua("r = viewWidth .. ' ' .. viewHeight .. ' ' .. screenSizeRatio"));
        assertEquals("function userdata table table table table",
                lua("r = table.concat({type(require), type(print), type(image), type(movie), type(tomovie), type(sound)}, ' ')"));
        // Start-up alone must not run main; that waits for the first frame.
        assertNull(global("mainRan"));

        // The first frame loads main.lua, after which mainRan holds that name.
        renderer().onDrawFrame(null);
        assertEquals("main.lua", global("mainRan"));
        // Polls for up to five seconds until both counters reach 2; the minimum means the slower
        // of the two timers must have fired twice.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !"2".equals(luaOnGlThread("r = math.min(ticks, fastTicks)")))
            Thread.sleep(20);
        assertEquals("2", luaOnGlThread("r = math.min(ticks, fastTicks)"));
    }

    @Test
    public void pauseCallsGoingAwayOnTheGlThread() throws Exception {
        // goingAway records the name of the thread that runs it, which must be the GL thread.
        lua("function goingAway() wentAway = luajava.bindClass('java.lang.Thread'):currentThread():getName() end");
        // Stack depth before pausing; glTop must match it afterwards, so the callback leaves
        // nothing pushed.
        int top = L.getTop();
        controller.pause();
        assertEquals(true, luaOnGlThread("r = wentAway").startsWith("GLThread"));
        assertEquals(top, glTop);
        controller.resume();
    }

    /** Plays the media provider of a device that the app's target SDK 22 meets: it takes file paths. */
    public static class VideoProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "video/mp4"; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every insert returns the given Uri with 1 appended, whatever the values.
         */
        public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Runs one timer tick on the GL thread and returns r as set by the callbacks. */
    String tick() throws Exception {
        // Both callbacks are redefined and picked is cleared on every call, so a tick that
        // delivers nothing makes tick return null.
        lua("picked = nil function setPhoto(img, dir) picked = dir .. ' ' .. table.concat({image.getDimensions(img)}, ' ') end "
                + "function setVideo(path) picked = path end");
        view.new MyTimerTask().run();
        return luaOnGlThread("r = picked");
    }

    @Test
    public void doVideoPickOpensThePickerAndItsResultReachesLua() throws Exception {
        lua("doVideoPick()");
        // The picker is started for a result, and its intent is replayed below as the request
        // being answered.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File photo = new File(activity.getFilesDir(), "photo.jpg");
        FileOutputStream os = new FileOutputStream(photo);
        // A 6 x 4 JPEG tagged as rotated 270 degrees; setPhoto must get the word right with the
        // dimensions still 6 4.
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_270);
        exif.saveAttributes();
        // The result's data is a file Uri to the photo.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals("right 6 4", tick());
        // one arrival, one call
        assertNull(tick());
    }

    @Test
    public void pickedVideoIsCopiedToAFileAndACancelledPickChangesNothing() throws Exception {
        // The provider makes media Uris resolvable, and the bytes come from the stream registered
        // next.
        Robolectric.setupContentProvider(VideoProvider.class, "media");
        Uri uri = Uri.parse("content://media/video/7");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("movie".getBytes()));
        // A cancelled result must deliver nothing on the next tick.
        activity.onActivityResult(FullscreenActivity.PICK_MEDIA, Activity.RESULT_CANCELED, new Intent().setData(uri));
        assertNull(tick());

        activity.onActivityResult(FullscreenActivity.PICK_MEDIA, Activity.RESULT_OK, new Intent().setData(uri));
        // setVideo gets a path to a copy of the streamed bytes, which is read back below.
        String path = tick();
        assertEquals("movie", new String(Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void trackScreenSendsAScreenViewOnTheTracker() {
        lua("trackScreen('editor')");
        // Tracker.send logs each hit under the analytics tag as its id, the hit map, then screen
        // and the screen name, so the message contains screenview and ends with screen editor.
        String hit = ShadowLog.getLogsForTag("analytics").get(0).msg;
        assertEquals(true, hit.contains("screenview") && hit.endsWith("screen editor"));
    }

    @Test
    public void pathForExpansionFileIsTheMainFileWhenThere() throws Exception {
        // Without external storage there is no file, so the path is nil.
        assertNull(lua("r = pathForExpansionFile(1)"));
        ShadowEnvironment.addExternalDir("storage");
        File main = new File(activity.getObbDir(), "main.1.com.veldato.jurassicworldmoviemaker.obb");
        main.getParentFile().mkdirs();
        main.createNewFile();
        // A fresh activity runs start-up again, now with main.1.<package>.obb in the OBB folder.
        Robolectric.buildActivity(FullscreenActivity.class).setup();
        assertEquals(main.getAbsolutePath(), lua("r = pathForExpansionFile(1)"));
        // Only the file named for 1 exists, so 2 finds nothing.
        assertNull(lua("r = pathForExpansionFile(2)"));
    }
}
