package com.android.stealth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's part for Robolectric: a 480 x 320 screen behind every SurfaceView, and the media
 * decoder's answer for the game's sounds. Robolectric's own holder gives no Canvas; this one
 * keeps the callbacks, hands out a Canvas over a Bitmap and moves the clock about 16 ms per
 * posted frame, so the real game loop plays in game time.
 */
@Implements(SurfaceView.class)
public class ShadowScreen extends ShadowSurfaceView {

    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Tells the media player how the sounds behave, then launches the game's Activity. */
    public static ActivityController<Stealth> launchGame() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        return Robolectric.buildActivity(Stealth.class).setup();
    }

    public static Holder holderOf(SurfaceView view) {
        return ((ShadowScreen) Shadow.extract(view)).holder;
    }

    public static class Holder extends FakeSurfaceHolder {
        public final Bitmap screen = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        public volatile int frames;

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
            SystemClock.sleep(16);
        }

        /** The device creates the surface: the view starts its game loop. */
        public void create() {
            for (Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
            }
        }

        /** The device removes the surface: the view stops its game loop. */
        public void destroy() {
            for (Callback callback : getCallbacks()) {
                callback.surfaceDestroyed(this);
            }
        }

        /** Waits while the game loop plays the given game time. */
        public void play(long millis) throws InterruptedException {
            long end = SystemClock.uptimeMillis() + millis;
            while (SystemClock.uptimeMillis() < end) {
                Thread.sleep(1);
            }
        }
    }
}
