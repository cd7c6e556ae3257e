package com.android.stealth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game's SurfaceView. It creates the StealthThread, starts it when the surface is created
 * and stops it when the surface is destroyed, and hands it the touches and keys it receives.
 */
public class StealthView extends SurfaceView implements SurfaceHolder.Callback {

    private StealthThread thread; // The main game loop thread

    /**
     * Called when the layout is inflated. Registers for the surface's callbacks and creates the
     * game thread, which is started once the surface exists.
     */
    public StealthView(Context context, AttributeSet attrs) {
        super(context, attrs);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        thread = new StealthThread(holder, context);

        // keys arrive only at a focused view, and a phone starts in touch mode
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public StealthThread getThread() {
        return thread;
    }

    /** Each touch-down is one step of the game's states; the rest of the gesture is ignored. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            thread.doTouchEvent(event);
        }
        return true;
    }

    /** Keys the game doesn't use, such as back in the settled menu, go on to the Activity. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        return thread.doKeyDown(keyCode, msg) || super.onKeyDown(keyCode, msg);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // the game always draws its fixed 480 x 320 screen
    }

    public void surfaceCreated(SurfaceHolder holder) {
        thread.setRunning(true);
        thread.start();
    }

    /** Stops the game loop and waits for it, since it must not draw on a destroyed surface. */
    public void surfaceDestroyed(SurfaceHolder holder) {
        thread.setRunning(false);
        boolean retry = true;
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                // try again until the thread has ended
            }
        }
    }
}
