package com.android.stealth;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game in Robolectric and plays it: each tap of the "taps" property (space-separated
 * x,y) goes to the game view a second of game time apart, and a second after the last one the
 * screen is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void play() throws Exception {
        StealthView view = ShadowScreen.launchGame().get().findViewById(R.id.stealth);
        ShadowScreen.Holder screen = ShadowScreen.holderOf(view);
        screen.create();
        String taps = System.getProperty("taps", "").trim();
        for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
            screen.play(1000);
            String[] xy = tap.split(",");
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                    Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
        }
        screen.play(1000);
        // the loop ends after a whole frame, so the screen holds the last one drawn
        screen.destroy();
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
