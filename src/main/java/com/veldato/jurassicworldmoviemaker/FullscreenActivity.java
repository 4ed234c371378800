package com.veldato.jurassicworldmoviemaker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The app's start: a full-screen activity showing one BasicGLSurfaceview at the screen's size. It
 * also serves the view's media pick, its screen tracking and its expansion file paths.
 */
public class FullscreenActivity extends Activity {
    static FullscreenActivity instance;
    static Tracker tracker;
    /** [0] the main expansion file, [1] the patch file; null when that file is not there. */
    static String[] expName = new String[2];

    static final int PICK_MEDIA = 1;

    BasicGLSurfaceview view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        instance = this;
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.tracking_id));
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            String[] kinds = {"main", "patch"};
            for (int i = 0; i < 2; i++) {
                File f = new File(getObbDir(), kinds[i] + "." + versionCode + "." + getPackageName() + ".obb");
                expName[i] = f.isFile() ? f.getAbsolutePath() : null;
            }
        } catch (Exception e) {
            Log.i("info", "no expansion files " + e);
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        view = new BasicGLSurfaceview(this, dm.widthPixels, dm.heightPixels);
        setContentView(view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
    }

    /**
     * Opens the system picker for one image or one video. Called from Lua on the GL thread, so the
     * activity is started from the UI thread.
     */
    public void videoOrPhotoPick() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                startActivityForResult(intent, PICK_MEDIA);
            }
        });
    }

    /**
     * Hands a picked image or video to the view, data first and the arrived flag last, since the
     * GL thread's timer reads the data once it sees the flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_MEDIA || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        String type = getContentResolver().getType(uri);
        try {
            if (type != null && type.startsWith("video/")) {
                view.importedVideoPath = readableFile(uri, "picked_video");
                view.videoArrived = true;
            } else {
                String path = readableFile(uri, "picked_image");
                view.importedImage = BitmapFactory.decodeFile(path);
                switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        view.importedImageDegrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        view.importedImageDegrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        view.importedImageDegrees = 270;
                        break;
                    default:
                        view.importedImageDegrees = 0;
                }
                if (view.importedImage != null)
                    view.imageArrived = true;
            }
        } catch (Exception e) {
            Log.i("info", "could not read picked " + uri + " " + e);
        }
    }

    /**
     * The path of a file:// Uri, or the content copied into the app's files folder under name.
     */
    String readableFile(Uri uri, String name) throws Exception {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        File f = new File(getFilesDir(), name);
        InputStream is = getContentResolver().openInputStream(uri);
        FileOutputStream os = new FileOutputStream(f);
        byte[] buffer = new byte[4096];
        int n;
        while (-1 != (n = is.read(buffer))) {
            os.write(buffer, 0, n);
        }
        os.close();
        is.close();
        return f.getAbsolutePath();
    }
}
