/*
 * A SurfaceView that hands its Surface and its touch points to the "duo_host" native library,
 * which does all the drawing. The static prepare copies the bundled "duo" asset tree into the app
 * files directory on a low-priority thread. A marker file holding the version code and update time
 * lets later launches skip the copy. The CompanionScreen methods do nothing, and page reports -1.
 */
package com.torvovik.totk.companion;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Second-screen surface drawn by the native duo host. */
public final class DuoSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback, CompanionScreen {
    private static final String TAG = "TotkDuo";
    /**
     * Guards every native call here, so without the library touches are refused and surface
     * changes are ignored.
     */
    private static boolean loaded;
    /**
     * Reused for every touch event; at most 16 pointers are sent and the rest are dropped.
     */
    private final int[] ids = new int[16];
    private final float[] xs = new float[16], ys = new float[16];

    static {
        try {
            System.loadLibrary("duo_host");
            loaded = true;
        } catch (UnsatisfiedLinkError missing) {
            loaded = false;
        }
    }

    public DuoSurfaceView(Context context) {
        super(context);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setZOrderOnTop(true);
        getHolder().addCallback(this);
    }

    static boolean available() {
        return loaded;
    }

    private static void copy(
            AssetManager assets, String path, File target) throws IOException {
        // A path with listed children is copied as a directory, recursing into each child; any
        // other path is opened and copied as a single file.
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("cannot create " + target);
            }
            for (String child : children) {
                copy(assets, path + "/" + child, new File(target, child));
            }
            return;
        }
        try (InputStream in = assets.open(path);
             OutputStream out = new FileOutputStream(target)) {
            byte[] bytes = new byte[1 << 16];
            // The loop stops when read returns -1 at end of stream.
            for (int read; (read = in.read(bytes)) > 0; ) {
                out.write(bytes, 0, read);
            }
        }
    }

    /**
     * Removes children before their parent, since a directory must be empty to delete; failed
     * deletions are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static native void nativeSurface(Surface surface, int w, int h);

    private static native void nativeTouch(int[] ids, float[] xs, float[] ys, int n);

    /** Unpacks the bundled duo assets once per app version and update time. */
    static void prepare(Context context) {
        Context appContext = context.getApplicationContext();
        final File target = new File(appContext.getFilesDir(), "duo");
        final File marker = new File(target, ".ready");
        String signature;
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0);
            // Gives a value such as "42:123456"; a new install or update changes it and forces a
            // fresh unpack.
            signature = info.getLongVersionCode() + ":" + info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException missing) {
            signature = "?";
        }
        try {
            if (marker.isFile() && signature.equals(new String(Files.readAllBytes(
                    marker.toPath()), StandardCharsets.UTF_8))) {
                return;
            }
        } catch (IOException ignored) {
            // Treat an unreadable marker exactly like a missing one.
        }
        // The worker writes the marker only after every file is copied, so clearing it first means
        // a failed or interrupted unpack is never taken as ready on the next launch.
        if (marker.exists() && !marker.delete()) {
            Log.w(TAG, "could not clear " + marker);
            return;
        }
        final String signatureCopy = signature;
        Thread worker = new Thread(() -> {
            try {
                // Wiping the old tree first keeps files from a previous asset set from lingering.
                delete(target);
                copy(appContext.getAssets(), "duo", target);
                Files.write(marker.toPath(),
                        signatureCopy.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w(TAG, "companion package not unpacked; the second screen "
                        + "stays empty", e);
            }
        }, "duo-unpack");
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    @Override
    public View view() {
        return this;
    }

    @Override
    public int page() {
        return -1;
    }

    @Override
    public void setPage(int page) {
    }

    @Override
    public void onGameState(CompanionState state) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!loaded) {
            return false;
        }
        int action = event.getActionMasked();
        // On ACTION_UP and ACTION_POINTER_UP the lifting pointer is still in the event, so its
        // index is skipped to report only the fingers still down.
        int lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                ? event.getActionIndex() : -1;
        int n = 0;
        // On ACTION_CANCEL no pointers are collected, so native code receives n = 0, an empty
        // touch set.
        if (action != MotionEvent.ACTION_CANCEL) {
            for (int i = 0; i < event.getPointerCount() && n < ids.length; i++) {
                if (i == lifted) {
                    continue;
                }
                ids[n] = event.getPointerId(i);
                xs[n] = event.getX(i);
                ys[n] = event.getY(i);
                n++;
            }
        }
        nativeTouch(ids, xs, ys, n);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Binding waits for surfaceChanged, which carries the dimensions.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
            int width, int height) {
        if (loaded) {
            // Runs on every size change, so the native side always has the current surface and its
            // dimensions.
            nativeSurface(holder.getSurface(), width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (loaded) {
            // A null surface with zero size tells native code to stop drawing before the surface
            // goes away.
            nativeSurface(null, 0, 0);
        }
    }

}
