/*
 * Runs a Lua scripting runtime on an OpenGL surface view and links it to Android. The constructor
 * builds one shared Lua state, registers Java functions as Lua globals (asset access, framebuffer
 * capture, camera control, sharing, storage, analytics) and sets configuration globals. launchMain
 * then runs main.lua from the assets and starts a 33 ms timer. Touch and pinch input is gathered
 * on the UI thread into a fixed ring buffer, then drained on the GL thread, scaled to view units
 * and passed to the Lua handlers touchDown, touchUp, touchDragged and requestScale. Each timer
 * tick queues GL-thread work that calls fastTimerEvent and timerEvent, then delivers any imported
 * photo or video. Input, tick and pause callbacks all reach Lua through queueEvent, each via pcall
 * with debug.traceback as the message handler.
 */
package com.veldato.jurassicworldmoviemaker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

/**
 * Most state is static so the registered Lua functions, the timer task and the touch runnable can
 * reach it without holding a view reference. me points at the most recently constructed view, and
 * that is the view they queue GL work on and request renders from.
 */
public class BasicGLSurfaceview extends GLSurfaceView {
    static BasicGLSurfaceview me;
    static Timer timer;
    /**
     * The constructor creates this state once per process and reuses it for every later view;
     * every Lua call in this class goes through it.
     */
    static LuaState L;
    /**
     * Context of the latest view. It is used for the content resolver, the package manager,
     * broadcasts and starting share or browser activities.
     */
    static Context scontext = null;
    static ToMovie tomovie;
    static ConnectivityManager cm;
    static Sound sound;
    /**
     * Set by postRedisplay after it asks for a frame. While it stays true, further postRedisplay
     * calls do nothing, so it has to be set back to false before Lua can request another frame
     * this way.
     */
    public static boolean requestedRender;

    /**
     * One queued input record. etype is a MotionEvent action code, or -2 for a pinch step, in
     * which case x carries the scale factor and y is 0.
     */
    public class mevent {
        int etype;
        float x;
        float y;
    }

    /**
     * Fixed ring buffer of 100 preallocated events, filled on the UI thread by onTouchEvent and
     * the scale listener and drained on the GL thread. head is the next slot to write, tail the
     * next slot to read and count the number of filled slots; all three change only inside enqueue
     * and dequeue, under the eventArray lock.
     */
    public class MeventQueue {
        mevent[] eventArray = new mevent[100];
        public int tail;
        public int head;
        public int count;

        public MeventQueue() {
            for (int i = 0; i < 100; i++) {
                eventArray[i] = new mevent();
            }
            tail = 0;
            head = 0;
            count = 0;
        }

        /**
         * When count already equals 100 the new event is dropped, and older events are never
         * overwritten. Example: with head at 99 the event is written to slot 99 and head wraps to
         * 0.
         */
        public void enqueue(float ox, float oy, int otype) {
            synchronized (eventArray) {
                if (count < 100) {
                    count++;
                    mevent m = eventArray[head];
                    head++;
                    if (head >= 100) head = 0;
                    m.x = ox;
                    m.y = oy;
                    m.etype = otype;
                }
            }
        }

        /**
         * Returns the oldest event, or null when the queue is empty. The returned object is the
         * pooled slot itself, so its fields must be read before the producer wraps around and
         * writes that slot again.
         */
        public mevent dequeue() {
            synchronized (eventArray) {
                mevent m = null;
                if (count > 0) {
                    count--;
                    m = eventArray[tail];
                    tail++;
                    if (tail >= 100) tail = 0;
                }
                return m;
            }
        }
    }

    /**
     * Replaced with an empty queue each time a view is constructed.
     */
    static MeventQueue meventQueue;


    /**
     * Previous touch position in view units. It is set on ACTION_DOWN and after each forwarded
     * drag. It serves both to drop moves that do not change the view-unit position and as the
     * previous point passed to touchDragged.
     */
    float lastScreenX = 0, lastScreenY = 0;
    /**
     * Buffer reused by the Lua print function and cleared at the start of each call.
     */
    final StringBuilder output = new StringBuilder();


    /**
     * Hand-off of an imported photo or video to the timer tick on the GL thread. The bitmap, its
     * rotation or the video path must be stored before the matching arrived flag is set, because
     * the tick reads them only after it sees that flag; volatile makes writes made on another
     * thread visible to the tick in that order.
     */
    volatile Bitmap importedImage = null;
    volatile int importedImageDegrees = 0;
    volatile String importedVideoPath = null;
    volatile public boolean imageArrived = false;
    volatile boolean videoArrived = false;

    /**
     * Forwards each pinch step as a type -2 event whose x is getScaleFactor, the ratio of the
     * finger span to the span at the previous step. For example, 1.1 means the fingers moved 10%
     * further apart. Returning true marks the step as consumed, so the next factor is measured
     * from this span.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            meventQueue.enqueue(scale, 0, -2);

            return true;
        }
    }

    private ScaleGestureDetector scaleDetector;


    static AssetManager am;

    /**
     * Screen size in pixels; the constructor overwrites these defaults.
     */
    static int width = 1080, height = 1920;
    /**
     * Size in the view units that Lua works in, equal to the pixel size divided by
     * screenSizeRatio.
     */
    static int vwidth = 360, vheight = 640;

    static Movie movie;
    static Image imageModule;


    /**
     * Stores the context, sizes and a fresh event queue, configures GL rendering, and on the first
     * construction in the process builds the Lua state and its API. Because the functions read
     * these statics when they run, the statics must be set before any script runs.
     */
    public BasicGLSurfaceview(Context context, int iwidth, int iheight) {
        super(context);

        scontext = context;
        meventQueue = new MeventQueue();

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        width = iwidth;
        height = iheight;
        double ratio = 1.0;
        // Pixel size to view-unit divisor, picked by width. 1080 wide gives 3, so 1080x1920
        // becomes 360x640. 720 wide gives 2, so 720x1280 also becomes 360x640. Widths up to 320
        // keep ratio 1.
        if (width > 320) ratio = 2;
        if (width > 750) ratio = 3;
        vwidth = (int) (width / ratio);
        vheight = (int) (height / ratio);
        Log.i("info", "input width " + iwidth + " input height " + iheight);

        me = this;
        timer = new Timer();
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Keeps the EGL context across pause where the device allows it, so GL objects created by
        // Lua can survive onPause and onResume.
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);

        MyRenderer renderer = new MyRenderer(context);
        setRenderer(renderer);
        renderer.mview = BasicGLSurfaceview.this;
        // Frames are drawn only when requestRender is called, which Lua triggers through
        // postRedisplay.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        Log.i("info", "set renderer");

        // L is static, so this block runs only for the first view in the process. Later views
        // reuse the state and the registered functions, whose closures stay bound to the view that
        // registered them.
        if (L == null) {
            L = LuaStateFactory.newLuaState();
            Log.i("info", "got new Lua state");
            L.openLibs();
            Log.i("info", "opened libs");

            try {
                // Exposes this view to Lua as the global surfaceView, so scripts can call its
                // public methods through LuaJava.
                L.pushJavaObject(BasicGLSurfaceview.this);
                L.setGlobal("surfaceView");

                // Replaces Lua's print with a version that logs to logcat. LuaJava puts the called
                // function object at stack index 1, so arguments start at index 2, as in every
                // function below. Each value is followed by a tab. Userdata goes through toString,
                // and a value with no string form falls back to its type name, so print(1, true,
                // nil) logs 1, true and nil, each followed by a tab.
                JavaFunction print = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        output.setLength(0);
                        for (int i = 2; i <= L.getTop(); i++) {
                            int type = L.type(i);
                            String stype = L.typeName(type);
                            String val = null;
                            if (stype.equals("userdata")) {
                                Object obj = L.toJavaObject(i);
                                if (obj != null)
                                    val = obj.toString();
                            } else if (stype.equals("boolean")) {
                                val = L.toBoolean(i) ? "true" : "false";
                            } else {
                                val = L.toString(i);
                            }
                            if (val == null)
                                val = stype;
                            output.append(val);
                            output.append("\t");
                        }
                        Log.i("info", output.toString());
                        // The value returned from execute is the number of results left on the
                        // stack for Lua; 0 means the Lua call returns nothing.
                        return 0;
                    }
                };
                print.register("print");
            } catch (Exception e) {
                Log.i("info", "Cannot override print");
            }

            try {
                // Runs the asset name plus ".lua". When it succeeds, evalLuaBytes leaves the
                // chunk's first return value on top, and returning 1 hands that value to Lua. A
                // missing asset returns nothing, which Lua sees as nil. The replacement require
                // depends on this: it calls doassetfile once per module name, stores the returned
                // value in package.loaded, and stores true when the module returns nil, so the
                // asset is not run again.
                JavaFunction doassetfile = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        String name = L.LcheckString(2);
                        try {
                            InputStream is = am.open(name + ".lua");
                            byte[] bytes = readAll(is);
                            is.close();
                            evalLuaBytes(bytes, name);
                        } catch (Exception e) {
                            Log.i("info", "Could not find " + name + ".lua");
                            return 0;
                        }
                        return 1;
                    }
                };
                doassetfile.register("doassetfile");
            } catch (Exception e) {
                Log.i("info", "Cannot register doassetfile()");
            }

            try {
                // Returns the whole asset, found by its exact name with no suffix added, as a Lua
                // string of raw bytes, so binary content passes through unchanged. A missing asset
                // returns nothing.
                JavaFunction readasset = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        String name = L.LcheckString(2);
                        try {
                            InputStream is = am.open(name);
                            byte[] bytes = readAll(is);
                            is.close();
                            L.pushString(bytes);
                        } catch (Exception e) {
                            Log.i("info", "Could not find " + name + ".lua");
                            return 0;
                        }
                        return 1;
                    }
                };
                readasset.register("readasset");
            } catch (Exception e) {
                Log.i("info", "Cannot register readasset()");
            }

            try {
                // Returns the decoded Bitmap as userdata, or nothing if opening or decoding
                // throws.
                JavaFunction bitmapFromAsset = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        int rv = 0;
                        String name = L.LcheckString(2);
                        try {
                            InputStream is = am.open(name);
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            L.pushJavaObject(bitmap);
                            rv = 1;
                        } catch (Exception e) {
                            return 0;
                        }
                        return rv;
                    }
                };
                bitmapFromAsset.register("bitmapFromAsset");
            } catch (Exception e) {
                Log.i("info", "Cannot register bitmapFromAsset()");
            }

            try {
                // When the second Lua argument is truthy, the asset is only opened and closed, and
                // true is returned. A missing asset returns nothing in either mode, so this
                // function also serves as an existence test.
                JavaFunction stringFromAsset = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        int rv = 1;
                        String name = L.LcheckString(2);
                        boolean justCheckExistence = L.toBoolean(3);
                        try {
                            InputStream is = am.open(name);
                            if (!justCheckExistence) {
                                byte[] bytes = readAll(is);
                                is.close();
                                L.pushString(bytes);
                            } else {
                                is.close();
                                L.pushBoolean(true);
                            }
                        } catch (Exception e) {
                            Log.i("info", "Could not find " + name);
                            rv = 0;
                        }
                        return rv;
                    }
                };
                stringFromAsset.register("stringFromAsset");
            } catch (Exception e) {
                Log.i("info", "Cannot register stringFromAsset()");
            }

            try {
                // Must run on the GL thread with a current context, since it reads the bound
                // framebuffer from its bottom-left corner. Example: a 360 by 640 capture needs
                // 360*640*4 = 921,600 bytes. It returns a table whose object field holds the
                // IImage, the same shape bitmapTexImage2D and setPhoto use.
                JavaFunction currentBufferToImage = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        int rv = 0;
                        int width = (int) L.LcheckNumber(2);
                        int height = (int) L.LcheckNumber(3);
                        int captureSize = width * height * 4;
                        try {
                            ByteBuffer pixelBuf = ByteBuffer.allocateDirect(captureSize);
                            pixelBuf.order(ByteOrder.LITTLE_ENDIAN);
                            GLES30.glReadPixels(0, 0, width, height,
                                    GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuf);
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            // ARGB_8888 bitmaps store each pixel in memory as the bytes R, G, B,
                            // A, the same order GL_RGBA with GL_UNSIGNED_BYTE writes, so the copy
                            // needs no channel swap.
                            bitmap.copyPixelsFromBuffer(pixelBuf);
                            Image.IImage iimage = new Image.IImage();
                            Matrix matrix = new Matrix();
                            // glReadPixels returns rows bottom-up while bitmaps are top-down, so
                            // the image is flipped vertically to appear upright.
                            matrix.preScale(1.0f, -1.0f);
                            iimage.bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                            iimage.width = width;
                            iimage.height = height;
                            L.newTable();
                            L.pushJavaObject(iimage);
                            L.setField(-2, "object");
                            rv = 1;
                        } catch (Exception e) {
                            Log.i("info", "Could not convert data to Bitmap");
                        }
                        return rv;
                    }
                };
                currentBufferToImage.register("currentBufferToImage");
            } catch (Exception e) {
                Log.i("info", "Cannot register currentBufferToImage()");
            }

            try {
                // Takes a table like the one currentBufferToImage returns and uploads its bitmap
                // to mip level 0 of the texture bound to GL_TEXTURE_2D. It must run on the GL
                // thread with that texture already bound. The bitmap is flipped vertically first,
                // the inverse of the flip done at capture.
                JavaFunction bitmapTexImage2D = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        L.getField(2, "object");
                        Image.IImage iimage = (Image.IImage) L.toJavaObject(-1);
                        // Pops the object field that getField pushed, so the stack is back as Lua
                        // passed it.
                        L.pop(1);
                        Matrix matrix = new Matrix();
                        matrix.preScale(1.0f, -1.0f);
                        Bitmap bitmap = Bitmap.createBitmap(iimage.bitmap, 0, 0, iimage.width, iimage.height, matrix, true);
                        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
                        return 0;
                    }
                };
                bitmapTexImage2D.register("bitmapTexImage2D");
            } catch (Exception e) {
                Log.i("info", "Cannot register bitmapTexImage2D()");
            }

            try {
                // Turns repeated redraw requests into a single requestRender until requestedRender
                // is cleared.
                JavaFunction postRedisplay = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        if (!requestedRender) {
                            me.requestRender();
                            requestedRender = true;
                        }
                        return 0;
                    }
                };
                postRedisplay.register("postRedisplay");
            } catch (Exception e) {
                Log.i("info", "Cannot register postRedisplay()");
            }

            try {
                JavaFunction setIdleTimerDisabled = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        // true keeps the display from sleeping while this view is shown; false
                        // lets it sleep again.
                        BasicGLSurfaceview.this.setKeepScreenOn(L.toBoolean(2));
                        return 0;
                    }
                };
                setIdleTimerDisabled.register("setIdleTimerDisabled");
            } catch (Exception e) {
                Log.i("info", "Cannot register setIdleTimerDisabled()");
            }

            try {
                JavaFunction localCountryCode = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        // The upper-cased default country, such as "us" becoming "US"; an empty
                        // country stays empty.
                        String str = Locale.getDefault().getCountry();
                        L.pushString(str.toUpperCase());
                        return 1;
                    }
                };
                localCountryCode.register("localCountryCode");
            } catch (Exception e) {
                Log.i("info", "Cannot register localCountryCode()");
            }

            try {
                JavaFunction preferredLanguage = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        // The default locale's full string upper-cased, such as "en_US" becoming
                        // "EN_US".
                        String str = Locale.getDefault().toString();
                        L.pushString(str.toUpperCase());
                        return 1;
                    }
                };
                preferredLanguage.register("preferredLanguage");
            } catch (Exception e) {
                Log.i("info", "Cannot register preferredLanguage()");
            }

            try {
                JavaFunction nanoTime = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        // Sent as a Lua number (a double), which holds integers exactly up to 2^53
                        // nanoseconds, about 104 days of uptime. Only differences between two
                        // readings are meaningful.
                        L.pushNumber(System.nanoTime());
                        return 1;
                    }
                };
                nanoTime.register("nanoTime");
            } catch (Exception e) {
                Log.i("info", "Cannot register nanoTime()");
            }

            try {
                JavaFunction currentCapture = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        // Refreshes the camera texture first, then returns two values: the Lua
                        // global preview_texture_map and the current frame count.
                        CameraSupport.updateTexture();
                        L.getGlobal("preview_texture_map");
                        L.pushNumber(CameraSupport.frameCount);
                        return 2;
                    }
                };
                currentCapture.register("currentCapture");
            } catch (Exception e) {
                Log.i("info", "Cannot register currentCapture()");
            }

            try {
                JavaFunction startCapture = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        L.pushNumber(CameraSupport.startCapture());
                        return 1;
                    }
                };
                startCapture.register("startCapture");
            } catch (Exception e) {
                Log.i("info", "Cannot register startCapture()");
            }

            try {
                JavaFunction stopCapture = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        CameraSupport.stopCapture();
                        return 0;
                    }
                };
                stopCapture.register("stopCapture");
            } catch (Exception e) {
                Log.i("info", "Cannot register stopCapture()");
            }

            try {
                JavaFunction getTorchMode = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        L.pushNumber(0);
                        return 1;
                    }
                };
                getTorchMode.register("getTorchMode");
            } catch (Exception e) {
                Log.i("info", "Cannot register getTorchMode()");
            }

            try {
                JavaFunction startRecordingToFile = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        String videoFilePath = L.LcheckString(2);
                        CameraSupport.startRecordingToFile(videoFilePath);
                        return 0;
                    }
                };
                startRecordingToFile.register("startRecordingToFile");
            } catch (Exception e) {
                Log.i("info", "Cannot register startRecordingToFile()");
            }

            try {
                JavaFunction stopRecording = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        CameraSupport.stopRecording();
                        return 0;
                    }
                };
                stopRecording.register("stopRecording");
            } catch (Exception e) {
                Log.i("info", "Cannot register stopRecording()");
            }

            try {
                JavaFunction getRecordingStatus = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        L.pushNumber(CameraSupport.getRecordingStatus());
                        return 1;
                    }
                };
                getRecordingStatus.register("getRecordingStatus");
            } catch (Exception e) {
                Log.i("info", "Cannot register getRecordingStatus()");
            }

            try {
                JavaFunction getFlashMode = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        L.pushNumber(CameraSupport.getFlashMode());
                        return 1;
                    }
                };
                getFlashMode.register("getFlashMode");
            } catch (Exception e) {
                Log.i("info", "Cannot register getFlashMode()");
            }

            try {
                JavaFunction setFlashMode = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        // The Lua number is cast to int, which truncates, so 1.9 becomes 1.
                        CameraSupport.setFlashMode((int) L.LcheckNumber(2));
                        return 0;
                    }
                };
                setFlashMode.register("setFlashMode");
            } catch (Exception e) {
                Log.i("info", "Cannot register setFlashMode()");
            }

            try {
                JavaFunction getTorchMode = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        L.pushNumber(CameraSupport.getTorchMode());
                        return 1;
                    }
                };
                getTorchMode.register("getTorchMode");
            } catch (Exception e) {
                Log.i("info", "Cannot register getTorchMode()");
            }

            try {
                JavaFunction setTorchMode = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        CameraSupport.setTorchMode((int) L.LcheckNumber(2));
                        return 0;
                    }
                };
                setTorchMode.register("setTorchMode");
            } catch (Exception e) {
                Log.i("info", "Cannot register setTorchMode()");
            }

            try {
                JavaFunction takePhoto = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        CameraSupport.takePhoto(L.LcheckString(2));
                        return 0;
                    }
                };
                takePhoto.register("takePhoto");
            } catch (Exception e) {
                Log.i("info", "Cannot register takePhoto()");
            }

            try {
                JavaFunction newPhoto = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        L.pushBoolean(CameraSupport.newPhoto());
                        return 1;
                    }
                };
                newPhoto.register("newPhoto");
            } catch (Exception e) {
                Log.i("info", "Cannot register newPhoto()");
            }


            try {
                JavaFunction drawText = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        // Arguments are a Canvas userdata, a Paint userdata, the text, and x and
                        // y, where y is the text baseline. The passed Paint is switched to FILL
                        // and stays that way after the call.
                        Canvas canvas = (Canvas) L.toJavaObject(2);
                        Paint paint = (Paint) L.toJavaObject(3);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawText(L.LcheckString(4), (float) L.LcheckNumber(5), (float) L.LcheckNumber(6), paint);
                        return 0;
                    }
                };
                drawText.register("drawText");
            } catch (Exception e) {
                Log.i("info", "Cannot register drawText()");
            }

            try {
                JavaFunction makeDirectory = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        File dir = new File(L.LcheckString(2));
                        // mkdir creates only the last path element, so the parent must already
                        // exist. The result is not passed back to Lua.
                        dir.mkdir();
                        return 0;
                    }
                };
                makeDirectory.register("makeDirectory");
            } catch (Exception e) {
                Log.i("info", "Cannot register makeDirectory()");
            }

            try {
                JavaFunction setIdleTimerDisabled = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        return 0;
                    }
                };
                setIdleTimerDisabled.register("setIdleTimerDisabled");
            } catch (Exception e) {
                Log.i("info", "Cannot register setIdleTimerDisabled()");
            }

            try {
                JavaFunction setTimer = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        return 0;
                    }
                };
                setTimer.register("setTimer");
            } catch (Exception e) {
                Log.i("info", "Cannot register setTimer()");
            }

            try {
                // Registers the video file in the MediaStore so it has a content Uri, then sends
                // it to the one app named by the package argument, with a subject and text.
                JavaFunction shareVideo = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        String videoPath = L.LcheckString(2);
                        String title = L.LcheckString(3);
                        String text = L.LcheckString(4);
                        String packageName = L.LcheckString(5);
                        ContentValues content = new ContentValues(4);
                        // DATE_ADDED is in seconds, so the millisecond clock is divided by 1000.
                        content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                        content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                        content.put(MediaStore.Video.Media.DATA, videoPath);
                        ContentResolver resolver = scontext.getContentResolver();
                        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("video/*");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        sharingIntent.setPackage(packageName);
                        // NEW_TASK lets startActivity work when scontext is not an Activity.
                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        scontext.startActivity(sharingIntent);
                        return 0;
                    }
                };
                shareVideo.register("shareVideo");
            } catch (Exception e) {
                Log.i("info", "Cannot register shareVideo()");
            }

            try {
                // Like shareVideo, but sends a plain file Uri for the photo path and adds no
                // MediaStore entry.
                JavaFunction doSharePhoto = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        Log.i("info", "sharePhoto");
                        String photoPath = L.LcheckString(2);
                        String title = L.LcheckString(3);
                        String text = L.LcheckString(4);
                        String packageName = L.LcheckString(5);
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("image/*");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoPath)));
                        sharingIntent.setPackage(packageName);
                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Log.i("info", "trying to start " + packageName + " with " + photoPath);
                        scontext.startActivity(sharingIntent);
                        return 0;
                    }
                };
                doSharePhoto.register("doSharePhoto");
            } catch (Exception e) {
                Log.i("info", "Cannot register doSharePhoto()");
            }

            try {
                // Returns true when the package manager can resolve the given package name.
                JavaFunction packagePresent = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        L.pushBoolean(isPackagePresent(L.LcheckString(2)));
                        return 1;
                    }
                };
                packagePresent.register("packagePresent");
            } catch (Exception e) {
                Log.i("info", "Cannot register packagePresent()");
            }

            try {
                // Copies the file at path into the public Pictures directory under a unique name,
                // asks the media scanner to index it, and returns the new path. It returns nothing
                // if the file can't be created or the copy fails.
                JavaFunction savePhoto = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        String path = L.LcheckString(2);
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        String imageFileName = "JPEG_" + timeStamp + "_";
                        File storageDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                        File image = null;
                        try {
                            // createTempFile adds generated characters between the "JPEG_" plus
                            // timestamp prefix and ".jpg", so two saves in the same second still
                            // get distinct files.
                            image = File.createTempFile(
                                    imageFileName,
                                    ".jpg",
                                    storageDir
                            );
                        } catch (Exception e) {
                            return 0;
                        }
                        String photoPath = image.getAbsolutePath();
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        try (InputStream is = new FileInputStream(path);
                             FileOutputStream outputStream = new FileOutputStream(photoPath)) {
                            byte[] buffer = new byte[4096];
                            int n;
                            while (-1 != (n = is.read(buffer))) {
                                outputStream.write(buffer, 0, n);
                            }
                        } catch (Exception e) {
                            // A failed copy is logged, its file removed, and nothing is returned.
                            Log.i("info", "savePhoto could not copy file " + path + " " + e);
                            image.delete();
                            return 0;
                        }
                        Uri contentUri = Uri.fromFile(image);
                        Log.i("info", "the photo uri " + contentUri);
                        mediaScanIntent.setData(contentUri);
                        scontext.sendBroadcast(mediaScanIntent);
                        L.pushString(photoPath);
                        return 1;
                    }
                };
                savePhoto.register("savePhoto");
            } catch (Exception e) {
                Log.i("info", "Cannot register savePhoto()");
            }


            try {
                // Copies the file at path into the public Pictures directory and returns the new
                // path, or nothing if the copy fails. A truthy second Lua argument skips the
                // media-scanner broadcast.
                JavaFunction saveVideo = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        String path = L.LcheckString(2);
                        boolean dontBroadcast = L.toBoolean(3);
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        String videoFileName = "MP4_" + timeStamp + "_";
                        File storageDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                        File video = null;
                        try {
                            // The name has no generated part, only one-second resolution, so a
                            // second save in the same second writes to the same path and replaces
                            // the first file.
                            video = new File(storageDir, videoFileName + ".mp4");
                        } catch (Exception e) {
                            return 0;
                        }
                        String videoPath = video.getAbsolutePath();
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        try (InputStream is = new FileInputStream(path);
                             FileOutputStream outputStream = new FileOutputStream(videoPath)) {
                            Log.i("info", "copy from " + path + " to " + videoPath);
                            byte[] buffer = new byte[4096];
                            int n;
                            while (-1 != (n = is.read(buffer))) {
                                outputStream.write(buffer, 0, n);
                            }
                        } catch (Exception e) {
                            Log.i("info", "saveVideo could not copy file " + path + " " + e);
                            return 0;
                        }
                        if (!dontBroadcast) {
                            Uri contentUri = Uri.fromFile(video);
                            Log.i("info", "video uri " + contentUri);
                            mediaScanIntent.setData(contentUri);
                            scontext.sendBroadcast(mediaScanIntent);
                        }
                        L.pushString(videoPath);
                        return 1;
                    }
                };
                saveVideo.register("saveVideo");
            } catch (Exception e) {
                Log.i("info", "Cannot register saveVideo()");
            }


            try {
                // Opens the URL argument with ACTION_VIEW, letting the system pick the app that
                // handles it. NEW_TASK is needed because scontext need not be an Activity.
                JavaFunction showInBrowser = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        Log.i("info", "url is " + L.LcheckString(2));
                        Uri uri = Uri.parse(L.LcheckString(2));
                        if (uri == null) {
                            Log.i("info", "null uri");
                        } else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            scontext.startActivity(browserIntent);
                        }
                        return 0;
                    }
                };
                showInBrowser.register("showInBrowser");
            } catch (Exception e) {
                Log.i("info", "Cannot register showInBrowser()");
            }


            try {
                JavaFunction networkReachable = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        // No active network gives false. A network that is still connecting counts
                        // as reachable.
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        boolean isConnected = activeNetwork != null &&
                                activeNetwork.isConnectedOrConnecting();
                        L.pushBoolean(isConnected);
                        return 1;
                    }
                };
                networkReachable.register("networkReachable");
            } catch (Exception e) {
                Log.i("info", "Cannot register networkReachable()");
            }


            try {
                JavaFunction doVideoPick = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        // Does nothing when no activity instance is set; any picked image or video
                        // comes back through the imported fields and the timer tick.
                        if (FullscreenActivity.instance != null) {
                            FullscreenActivity.instance.videoOrPhotoPick();
                        }
                        return 0;
                    }
                };
                doVideoPick.register("doVideoPick");
            } catch (Exception e) {
                Log.i("info", "Cannot register doVideoPick()");
            }

            try {
                JavaFunction _assetToFile = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        // Lua wrapper around assetToFile that returns the destination path.
                        L.pushString(assetToFile(L.LcheckString(2), L.LcheckString(3)));
                        return 1;
                    }
                };
                _assetToFile.register("assetToFile");
            } catch (Exception e) {
                Log.i("info", "Cannot register assetToFile()");
            }


            try {
                JavaFunction trackScreen = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        String screenName = L.LcheckString(2);
                        // Sets the screen name on the shared analytics tracker, then sends a
                        // screen-view hit under that name.
                        Tracker t = FullscreenActivity.tracker;
                        t.setScreenName(screenName);
                        t.send(new HitBuilders.ScreenViewBuilder().build());
                        return 0;
                    }
                };
                trackScreen.register("trackScreen");
            } catch (Exception e) {
                Log.i("info", "Cannot register trackScreen()");
            }

            try {
                JavaFunction pathForExpansionFile = new JavaFunction(L) {
                    @Override
                    public int execute() throws LuaException {
                        int index = (int) L.LcheckNumber(2);
                        // Lua passes a 1-based index, so 1 reads expName[0]. An empty entry
                        // returns nothing.
                        if (FullscreenActivity.expName[index - 1] == null) return 0;
                        L.pushString(FullscreenActivity.expName[index - 1]);
                        return 1;
                    }
                };
                pathForExpansionFile.register("pathForExpansionFile");
            } catch (Exception e) {
                Log.i("info", "Cannot register pathForExpansionFile()");
            }
            // Checks that the state runs code and that the replaced print reaches the log.
            evalLua("print'Lua is working!!'");


            movie = new Movie(L);
            tomovie = new ToMovie(L);
            sound = new Sound(L);

            // replace require so modules are loaded from the assets
            evalLua("function myRequire(name) " +
                    "if not package.loaded[name] then " +
                    "rv = doassetfile(name) " +
                    "package.loaded[name] = true " +
                    "if rv ~= nil then " +
                    "package.loaded[name] = rv " +
                    "end " +
                    "end " +
                    "return package.loaded[name] " +
                    "end " +
                    "oldrequire = require require = myRequire");
            File fileDirectory = context.getFilesDir();
            // Ends in a slash, so scripts can append a file name directly.
            L.pushString(fileDirectory.getPath() + "/");
            L.setGlobal("documentspath");

            L.pushBoolean(true);
            L.setGlobal("ANDROID");

            // View size in view units, such as 360 by 640 on a 1080 by 1920 screen.
            L.pushNumber(vwidth);
            L.setGlobal("viewWidth");
            L.pushNumber(vheight);
            L.setGlobal("viewHeight");

            L.pushNumber(ratio);
            L.setGlobal("screenSizeRatio");

            // Matches the 33 ms period of startTimer: 1000 / 33 is about 30 ticks a second.
            L.pushNumber(30);
            L.setGlobal("fastTicksPerSecond");
            L.pushBoolean(true);
            L.setGlobal("OPENGL_ES");
            L.pushBoolean(true);
            L.setGlobal("SHORT_INDICES");
            L.pushString("");
            L.setGlobal("basepath");
            L.pushBoolean(true);
            L.setGlobal("NEW_UI");

            L.pushNumber(0);
            L.setGlobal("FLASH_MODE_OFF");
            L.pushNumber(1);
            L.setGlobal("FLASH_MODE_ON");
            L.pushNumber(2);
            L.setGlobal("FLASH_MODE_AUTO");

            // Mirrors the CameraSupport status constants, so scripts can compare the results of
            // getRecordingStatus against them.
            L.pushNumber(CameraSupport.RECORDING_STARTED);
            L.setGlobal("RECORDING_STARTED");
            L.pushNumber(CameraSupport.RECORDING_SUCCESS);
            L.setGlobal("RECORDING_SUCCESS");
            L.pushNumber(CameraSupport.RECORDING_FAIL);
            L.setGlobal("RECORDING_FAIL");
            // The asset functions above read am only when they are called, so none may run before
            // this assignment.
            am = context.getAssets();


            imageModule = new Image(L);
        }
    }

    /**
     * Runs main.lua so its globals, such as the handlers and timer callbacks, exist before the
     * first tick. Only then does it start the timer. Each call schedules one more timer task.
     */
    public void launchMain() {
        try (InputStream is = am.open("main.lua")) {
            evalLuaBytes(readAll(is), "main.lua");
        } catch (Exception e) {
            Log.i("info", "Could not find 'main.lua'");
        }
        startTimer();
    }

    /**
     * Loads and runs a source string with no arguments. After loading, debug.traceback is moved
     * below the chunk, so pcall's handler index -2 points at it. The traceback function is popped
     * after success, and the error message is also popped after a failure. The result is null in
     * every case.
     */
    String evalLua(String s) {
        L.setTop(0);
        int err;
        int n = L.LloadString(s);
        if (n == 0) {
            L.getGlobal("debug");
            L.getField(-1, "traceback");
            L.remove(-2);
            L.insert(-2);
            err = L.pcall(0, 0, -2);
            if (err == 0)
                L.pop(1);
            else {
                L.pop(2);
            }
        }
        return null;
    }

    /**
     * Loads a chunk from bytes under the given name and runs it with the name as its single
     * argument, keeping one result. The stack goes traceback, chunk, name, so the handler is at
     * -3. After success, removing the traceback leaves that result alone on top for doassetfile to
     * return. Load and runtime errors are logged and popped.
     */
    static String evalLuaBytes(byte[] b, String name) {
        L.setTop(0);
        int err;
        int n = L.LloadBuffer(b, name);
        if (n == 0) {
            L.getGlobal("debug");
            L.getField(-1, "traceback");
            L.remove(-2);
            L.insert(-2);
            L.pushString(name);
            err = L.pcall(1, 1, -3);
            if (err == 0)
                L.remove(-2);
            else {
                Log.i("info", L.toString(-1));
                L.pop(2);
            }
        } else {
            Log.i("info", L.toString(-1));
            L.pop(1);
        }
        return null;
    }


    static boolean isPackagePresent(String targetPackage) {
        PackageManager pm = scontext.getPackageManager();
        try {
            // getPackageInfo throws when the package is not installed, which becomes false.
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Reads to end of stream in 4 KB chunks and returns everything read. The stream is left open
     * for the caller to close.
     */
    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Returns null on any failure, such as a missing asset, instead of throwing.
     */
    static byte[] readAsset(String name) {
        byte[] ba;
        try {
            InputStream is = am.open(name);
            ba = readAll(is);
            is.close();
        } catch (Exception e) {
            return null;
        }
        return ba;
    }

    /**
     * Copies an asset into a private file in the app's files directory and returns that file's
     * absolute path. The path is returned even when the asset is missing; only the log records the
     * failure.
     */
    static String assetToFile(String assetName, String fileName) {
        int n;
        FileOutputStream outputStream = null;
        try {
            outputStream = scontext.openFileOutput(fileName, Context.MODE_PRIVATE);
        } catch (Exception e) {
            Log.i("info", "assetToFile() could not create " + fileName + " " + e);
        }
        try (InputStream is = am.open(assetName)) {
            byte[] buffer = new byte[4096];
            while (-1 != (n = is.read(buffer))) {
                outputStream.write(buffer, 0, n);
            }
            outputStream.close();
        } catch (Exception e) {
            Log.i("info", "assetToFile() could not find " + assetName);
            try { outputStream.close(); } catch (Exception e2) {}
        }
        File fileDirectory = scontext.getFilesDir();
        return fileDirectory.getPath() + "/" + fileName;
    }


    /**
     * Runs on the UI thread. It only enqueues the event and schedules GL-thread work, so Lua never
     * runs on this thread. It always returns true, so the view receives the rest of each gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first, so any pinch step it reports is queued ahead of this touch
        // event.
        scaleDetector.onTouchEvent(event);
        float currentX = event.getX();
        float currentY = event.getY();
        meventQueue.enqueue(currentX, currentY, event.getAction());
        // One runnable is queued per touch event, and each drains everything present. A later
        // runnable may therefore find the queue already empty and do nothing.
        me.queueEvent(new Runnable() {
            @Override
            public void run() {
                mevent m;
                while ((m = meventQueue.dequeue()) != null) {
                    // Pixel to view units: with width 1080 and vwidth 360, x = 540 becomes 180.
                    float screenX = m.x * vwidth / width;
                    float screenY = m.y * vheight / height;
                    switch (m.etype) {
                        case -2: // scaling
                            L.getGlobal("debug");
                            L.getField(-1, "traceback");
                            L.getGlobal("requestScale");
                            // The scale factor is passed unchanged; the view-unit conversion does
                            // not apply to it.
                            L.pushNumber(m.x);
                            // Stack is debug, traceback, requestScale, factor, so the handler is
                            // at -3. On error the message is popped first; the final pop(2) always
                            // removes debug and traceback.
                            if (L.pcall(1, 0, -3) != 0) {
                                Log.i("info", "requestScale " + L.toString(-1));
                                L.pop(1);
                            }
                            L.pop(2);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            lastScreenX = screenX;
                            lastScreenY = screenY;

                            L.getGlobal("debug");
                            L.getField(-1, "traceback");
                            L.getGlobal("touchDown");
                            L.pushNumber(screenX);
                            L.pushNumber(screenY);
                            // Two arguments above debug, traceback and touchDown put the handler
                            // at -4.
                            if (L.pcall(2, 0, -4) != 0) {
                                Log.i("info", "touchDown " + L.toString(-1));
                                L.pop(1);
                            }
                            L.pop(2);
                            break;
                        case MotionEvent.ACTION_UP:
                            L.getGlobal("debug");
                            L.getField(-1, "traceback");
                            L.getGlobal("touchUp");
                            L.pushNumber(screenX);
                            L.pushNumber(screenY);
                            if (L.pcall(2, 0, -4) != 0) {
                                Log.i("info", "touchUp " + L.toString(-1));
                                L.pop(1);
                            }
                            L.pop(2);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Moves that change nothing after scaling to view units are dropped,
                            // so touchDragged only sees real displacement.
                            if (lastScreenX == screenX && lastScreenY == screenY) {
                                break;
                            }
                            L.getGlobal("debug");
                            L.getField(-1, "traceback");
                            L.getGlobal("touchDragged");
                            L.pushNumber(screenX);
                            L.pushNumber(screenY);
                            L.pushNumber(lastScreenX);
                            L.pushNumber(lastScreenY);
                            // touchDragged gets new x and y, the previous x and y, then the
                            // constant 1. With these five arguments the handler sits at -7.
                            L.pushNumber(1);
                            lastScreenX = screenX;
                            lastScreenY = screenY;
                            if (L.pcall(5, 0, -7) != 0) {
                                Log.i("info", "touchDragged " + L.toString(-1));
                                L.pop(1);
                            }
                            L.pop(2);
                            break;
                    }
                }
            }
        });
        return true;
    }

    @Override
    public void onPause() {
        // The GL thread still runs queued timer ticks while paused, so goingAway is queued there
        // too rather than run on this thread beside them.
        super.onPause();
        Log.i("info", "being paused");
        queueEvent(new Runnable() {
            @Override
            public void run() {
                L.getGlobal("debug");
                L.getField(-1, "traceback");
                L.getGlobal("goingAway");
                // Stack is debug, traceback, goingAway, so the handler is at -2.
                int err = L.pcall(0, 0, -2);
                if (err != 0) {
                    Log.i("info", L.toString(-1));
                    L.pop(1);
                }
                L.pop(2);
            }
        });
    }

    @Override
    public void onResume() {
        // Only resumes the GL thread; no Lua callback is made here to match goingAway.
        super.onResume();
        Log.i("info", "did resume");
    }

    public void startTimer() {
        MyTimerTask task = new MyTimerTask();
        // First tick after 33 ms and then every 33 ms, about 30 a second. At fixed rate, late
        // ticks are run in quick succession to catch up.
        timer.scheduleAtFixedRate(task, 33, 33);
    }

    public void stopTimer() {
        // A cancelled Timer accepts no new tasks, so startTimer can't be used again until a new
        // Timer exists, as the constructor creates.
        timer.cancel();
        timer.purge();
    }

    /**
     * 1 while a tick's Lua work is running on the GL thread. It is read and written only while
     * holding the timer's monitor.
     */
    static int inTimerEvent = 0;

    /**
     * Runs on the Timer thread and only queues the tick's Lua work onto the GL thread.
     */
    public class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (BasicGLSurfaceview.timer) {
                // The flag is raised only when a queued tick starts running, so ticks are skipped
                // while one is running, not while one is still waiting in the queue.
                if (inTimerEvent != 0) return;
            }
            me.queueEvent(new Runnable() {
                @Override
                public void run() {
                    synchronized (BasicGLSurfaceview.timer) {
                        inTimerEvent = 1;
                    }
                    // fastTimerEvent is called before timerEvent on each tick, and both come
                    // before photo and video delivery.
                    L.getGlobal("debug");
                    L.getField(-1, "traceback");
                    L.getGlobal("fastTimerEvent");
                    int err = L.pcall(0, 0, -2);
                    if (err != 0) {
                        Log.i("info", L.toString(-1));
                        L.pop(1);
                    }
                    L.pop(2);

                    L.getGlobal("debug");
                    L.getField(-1, "traceback");
                    L.getGlobal("timerEvent");
                    if (L.pcall(0, 0, -2) != 0) {
                        Log.i("info", L.toString(-1));
                        L.pop(1);
                    }
                    L.pop(2);

                    if (imageArrived) {
                        // The flag is cleared before setPhoto runs, so a photo whose handler fails
                        // is not delivered again on the next tick.
                        imageArrived = false;
                        L.getGlobal("debug");
                        L.getField(-1, "traceback");
                        L.getGlobal("setPhoto");
                        Bitmap bitmap = importedImage;
                        Image.IImage iimage = new Image.IImage();
                        iimage.height = bitmap.getHeight();
                        iimage.width = bitmap.getWidth();
                        iimage.bitmap = bitmap;
                        L.newTable();
                        L.pushJavaObject(iimage);
                        L.setField(-2, "object");
                        // The rotation in degrees becomes a direction string: 90 gives "left", 180
                        // "down", 270 "right", and any other value, 0 included, gives "up".
                        switch (importedImageDegrees) {
                            case 90:
                                L.pushString("left");
                                break;
                            case 180:
                                L.pushString("down");
                                break;

                            case 270:
                                L.pushString("right");
                                break;
                            default:
                                L.pushString("up");
                        }

                        // Stack is debug, traceback, setPhoto, table, direction, so the handler is
                        // at -4.
                        if (L.pcall(2, 0, -4) != 0) {
                            Log.i("info", L.toString(-1));
                            L.pop(1);
                        }
                        L.pop(2);
                    }

                    if (videoArrived) {
                        videoArrived = false;
                        L.getGlobal("debug");
                        L.getField(-1, "traceback");
                        L.getGlobal("setVideo");
                        // The path is read after videoArrived was seen, which is why it has to be
                        // stored before the flag is set.
                        L.pushString(importedVideoPath);
                        if (L.pcall(1, 0, -3) != 0) {
                            Log.i("info", L.toString(-1));
                            L.pop(1);
                        }
                        L.pop(2);
                    }
                    // Lowered only after all Lua calls of this tick, so the next timer firing can
                    // queue a new tick.
                    synchronized (BasicGLSurfaceview.timer) {
                        inTimerEvent = 0;
                    }
                }
            });
        }

    }
}
