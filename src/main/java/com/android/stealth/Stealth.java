package com.android.stealth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

/**
 * Handles all the Activity-level actions for the game. In addition, it
 * launches the game's SurfaceView which handles all the low-level view
 * work.
 */
public class Stealth extends Activity {

    /** Handle to the application menu item for returning to the main menu */
    private static final int MENU_MAIN_MENU = 0;
    
    /** Handle to the application menu item for toggling sound */
    private static final int MENU_TOGGLE_SOUND = 1;

    private StealthView stealthView;    // Drawing/game view
    private StealthThread stealthThread; // The main game loop thread

    /**
     * Called when Activity is first created. Turns off the title Requests the
     * full screen Inflates the stealth View Grabs the StealthThread and
     * Restores sound settings
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // no title bar, full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags
        (WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // setContentView must follow requestWindowFeature, because Android rejects window feature
        // requests once content has been added.
        setContentView(R.layout.main);

        // get handles to the StealthView and the StealthThread
        stealthView = findViewById(R.id.stealth);
        stealthThread = stealthView.getThread();
        // The key must match the one written in onSaveInstanceState; with nothing stored yet, as
        // on first run, sound starts enabled.
        stealthThread.soundEnabled = getPreferences(MODE_PRIVATE).getBoolean("soundEnabled", true);
    }

    /** Invoked during init to give the Activity a chance to set up its Menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_MAIN_MENU, 0, R.string.menu_main_menu);
        menu.add(0, MENU_TOGGLE_SOUND, 0, R.string.menu_toggle_sound);
        // Returning true makes the menu show.
        return true;
    }

    /** Invoked when the user selects an item from the Menu. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_MAIN_MENU:
                stealthThread.gotoMainMenu();
                return true;
           case MENU_TOGGLE_SOUND:
               stealthThread.toggleSound();
               return true;
        }        
        // Unknown item ids fall through so other handlers may process them.
        return false;
    }

    /**
     * Invoked when the Activity loses user focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stealthThread.pause(); // pause game when Activity pauses
        // leaving with the back button saves no instance state, so the sound setting is stored here
        getPreferences(MODE_PRIVATE).edit().putBoolean("soundEnabled", stealthThread.soundEnabled).commit();
    }

    /**
     * Notification that something is about to happen, to give the Activity a
     * chance to save state. Cleans up the game thread, stores the sound
     * setting in the preferences and finishes the Activity.
     *
     * @param outState a Bundle into which this Activity should save its state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // persist the sound setting in the preferences, not in the Bundle
    	stealthThread.cleanUp();
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        // Same key that onCreate reads.
        editor.putBoolean("soundEnabled", stealthThread.soundEnabled);
        // commit writes synchronously, so the setting is stored before finish runs.
        editor.commit();
        // The Activity finishes whenever state is saved, so nothing goes into the Bundle, and the
        // next onCreate restores only the sound setting from the preferences.
        finish();
    }    
}
