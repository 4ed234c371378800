/*
 * Drives the app's Lua sharing, link, saving and folder functions through the lua helper, then
 * checks what they leave behind in Robolectric. The evidence is the next started activity intent,
 * installed-package lookups, files copied into the public Pictures folder, broadcast media-scan
 * intents and made directories. The file helper writes a small text file into the activity's files
 * folder, and each test then hands that file to Lua as a path.
 */
package com.veldato.jurassicworldmoviemaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/** Sharing, links, and saving to the gallery and folders. */
public class SharingTest extends AppTestCase {

    /**
     * Writes content as default-charset bytes into a file of that name under the activity's files
     * folder, replacing any earlier one. It returns the path, which callers splice into Lua source
     * between single quotes.
     */
    String file(String name, String content) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        FileOutputStream os = new FileOutputStream(f);
        os.write(content.getBytes());
        os.close();
        return f.getPath();
    }

    /**
     * Pops the next activity start recorded by the shadow application, so successive calls return
     * the intents of successive Lua calls in order.
     */
    Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void videosAndPhotosAreSharedWithTheNamedApp() throws Exception {
        String video = file("v.mp4", "video");
        Robolectric.setupContentProvider(StartTest.VideoProvider.class, "media");
        lua("shareVideo('" + video + "', 'title', 'text', 'com.example.share')");
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.example.share", share.getPackage());
        assertEquals("video/*", share.getType());
        // Subject and text are joined with a space so one assertion checks both extras.
        assertEquals("title text", share.getStringExtra(Intent.EXTRA_SUBJECT) + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://media/external/video/media/1"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        String photo = file("p.jpg", "photo");
        lua("doSharePhoto('" + photo + "', 'title', 'text', 'com.example.share')");
        share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The photo goes out as a plain file Uri of its path, with no provider insert, unlike the
        // video above.
        assertEquals(Uri.fromFile(new File(photo)), share.getParcelableExtra(Intent.EXTRA_STREAM));

        lua("showInBrowser('https://example.com/help')");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
    }

    @Test
    public void packagePresentTellsInstalledApps() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.share";
        shadowOf(activity.getPackageManager()).installPackage(info);
        // Only the package installed on the shadow package manager is reported present; the
        // unknown one gives false.
        assertEquals("true false", lua("r = tostring(packagePresent('com.example.share')) .. ' ' .. tostring(packagePresent('com.example.none'))"));
    }

    @Test
    public void photosAndVideosAreCopiedIntoPicturesWithOrWithoutTheMediaScan() throws Exception {
        // The public Pictures folder is created first because the saves below copy into it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        ShadowApplication app = shadowOf(activity.getApplication());
        String photo = lua("r = savePhoto('" + file("p.jpg", "photo") + "')");
        assertEquals("photo", new String(Files.readAllBytes(new File(photo).toPath())));
        List<Intent> scans = app.getBroadcastIntents();
        // The last broadcast carries the saved photo's file Uri, which is the media scan for the
        // copy.
        assertEquals(Uri.fromFile(new File(photo)), scans.get(scans.size() - 1).getData());

        // Broadcasts are counted here: saveVideo with true must add none, and the plain call after
        // it must add a MEDIA_SCANNER_SCAN_FILE intent at exactly this position.
        int before = scans.size();
        String video = lua("r = saveVideo('" + file("v.mp4", "video") + "', true)");
        assertEquals("video", new String(Files.readAllBytes(new File(video).toPath())));
        assertEquals(before, app.getBroadcastIntents().size());
        // Saves the copy made above again, this time without the second argument.
        lua("saveVideo('" + video + "')");
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, app.getBroadcastIntents().get(before).getAction());
    }

    @Test
    public void makeDirectoryMakesTheFolder() {
        File dir = new File(activity.getFilesDir(), "made");
        lua("makeDirectory('" + dir + "')");
        assertEquals(true, dir.isDirectory());
    }
}
