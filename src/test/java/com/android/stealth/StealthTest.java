/*
 * Each test launches the game's Activity through ShadowScreen, takes the StealthThread that the
 * view built, and seeds the thread's static Random with 7. Tests then drive the game with touches
 * and keys and read or write the thread's private fields by name through ReflectionHelpers. Game
 * time moves by SystemClock.sleep on Robolectric's clock, and physics runs only when step calls
 * doPhysics, except in the two tests that call screen.create to run the real loop. The helpers
 * build on one another: settle, then newGame, then fly.
 */
package com.android.stealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game's jobs, played through the launched Activity, its StealthView and the StealthThread
 * that the view made. Physics runs one step at a time on Robolectric's clock, with the game's
 * Random seeded, so that results are exact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StealthTest {

    /**
     * Kept so that tests can pause the Activity or save its instance state.
     */
    private ActivityController<Stealth> controller;
    private Stealth activity;
    private StealthView view;
    private StealthThread game;

    @Before
    public void launch() {
        controller = ShadowScreen.launchGame();
        activity = controller.get();
        view = activity.findViewById(R.id.stealth);
        game = view.getThread();
        // Set after the launch but before any mission is built, so every nextMission in a test
        // draws the same target layout from seed 7.
        ReflectionHelpers.setStaticField(StealthThread.class, "random", new Random(7));
    }

    /**
     * Accepts any numeric field and narrows it with intValue, so an int or a float field can be
     * compared with an int.
     */
    private int num(String field) {
        return ((Number) ReflectionHelpers.getField(game, field)).intValue();
    }

    /**
     * The generic return is cast to float at the call, so a field that is not a Float fails there
     * with ClassCastException.
     */
    private float real(String field) {
        return ReflectionHelpers.getField(game, field);
    }

    private void set(String field, Object value) {
        ReflectionHelpers.setField(game, field, value);
    }

    private void call(String method) {
        ReflectionHelpers.callInstanceMethod(game, method);
    }

    /**
     * Only ACTION_DOWN is sent, because the view passes nothing else to the game. Going through
     * dispatchTouchEvent runs the view's own filter.
     */
    private void touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /**
     * Sent to the Activity, so keys reach the focused view first, and any key the game refuses
     * falls through to the Activity's default handling, such as back finishing it.
     */
    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Moves the clock and runs one physics step. */
    private void step(long millis) {
        // Under Robolectric this advances the shadow uptime clock at once, so doPhysics sees
        // exactly this many milliseconds pass.
        SystemClock.sleep(millis);
        call("doPhysics");
    }

    /** Lets the menu's side panel slide into place. */
    private void settle() {
        step(1000);
        // The panel comes to rest with its left edge at 480 - 223 = 257, the screen's width less
        // 223.
        assertEquals(480 - 223, num("sidePanelX"));
    }

    private void newGame() {
        settle();
        // The New Game row: menuRowsHaveStrictBounds shows it hits for x above 320 and y between
        // 10 and 40, both exclusive.
        touch(400, 25);
    }

    private void fly() {
        newGame();
        // The first touch moves PRE_AWAITING to AWAITING and the second moves it to FLYING. The
        // step that follows plays one 16 ms frame in flight.
        touch(240, 160);
        touch(240, 160);
        assertEquals(StealthThread.STATE_FLYING, num("state"));
        step(16);
    }

    /** Flies to the end of the level and takes one step there. */
    private void passLevelEnd() {
        set("cameraX", real("cameraStopX") + 1);
        // The camera is already past cameraStopX, so this single step runs the level-end logic.
        step(16);
    }

    private Intent nextStarted() {
        // The shadow removes each intent it returns, so repeated calls give later starts and null
        // once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchShowsMainMenuFullScreenWithSoundOn() {
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(view.hasFocus());
        assertEquals(StealthThread.STATE_MAIN_MENU, num("state"));
        assertTrue(game.soundEnabled);
    }

    @Test
    public void optionsMenuTogglesSoundAndReturnsToMainMenu() {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Main Menu", menu.getItem(0).getTitle().toString());
        assertEquals("Toggle Sound", menu.getItem(1).getTitle().toString());

        assertTrue(activity.onOptionsItemSelected(menu.getItem(1)));
        assertFalse(game.soundEnabled);
        newGame();
        assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
        assertEquals(StealthThread.STATE_MAIN_MENU, num("state"));
    }

    @Test
    public void savingStateStoresSoundAndFinishes() {
        game.toggleSound();
        controller.saveInstanceState(new Bundle());
        assertTrue(activity.isFinishing());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("soundEnabled", true));

        StealthView next = ShadowScreen.launchGame().get().findViewById(R.id.stealth);
        assertFalse(next.getThread().soundEnabled);
    }

    @Test
    public void pauseDrawsPausedScreenAndTouchResumesAfterDelay() throws Exception {
        fly();
        controller.pause();
        ShadowScreen.Holder screen = ShadowScreen.holderOf(view);
        screen.create();
        // The real thread draws here, and each posted frame sleeps 16 ms on the shadow clock, so
        // the paused screen is drawn many times.
        screen.play(500);
        screen.destroy();
        assertTrue(screen.frames > 0);
        // A dark blue corner, unlike the sky colour rgb(165, 205, 240) that the main menu draws in
        // renderLoopDrawsFramesUntilTheSurfaceIsDestroyed.
        assertEquals(Color.rgb(30, 30, 60), screen.screen.getPixel(5, 5));

        float cameraX = real("cameraX");
        touch(240, 160);
        assertFalse(ReflectionHelpers.<Boolean>getField(game, "paused"));
        assertEquals(StealthThread.STATE_FLYING, num("state"));
        // Still 10, so the touch that resumes the game drops no bomb.
        assertEquals(10, num("bombsLeft"));
        // time stands still for 500 ms after the touch, then only what follows counts
        step(400);
        // 400 ms is inside the 500 ms freeze, so the camera has not moved.
        assertEquals(cameraX, real("cameraX"), 0);
        step(200);
        // At 600 ms, 100 ms are past the freeze, and at a speed of 0.15 px per ms the camera has
        // moved 15 px.
        assertEquals(cameraX + 100 * 0.15f, real("cameraX"), 0.001);
    }

    @Test
    public void newGameStartsMissionOneAndTouchesStepToFlying() {
        newGame();
        assertEquals(StealthThread.STATE_PRE_AWAITING, num("state"));
        assertEquals(1, num("mission"));
        assertEquals(1, num("attempt"));
        // The multiplier that scores bombs on a first attempt.
        assertEquals(5, num("attemptMultiplier"));
        assertEquals(1920, num("levelWidth"));
        assertEquals(4, num("numTargets"));
        assertEquals(4, num("targetsLeft"));
        assertEquals(10, num("bombsLeft"));
        assertEquals("Mission 1", ReflectionHelpers.getField(game, "shutterTopText"));
        assertEquals("Attempt 1", ReflectionHelpers.getField(game, "shutterBottomText"));
        assertEquals("Touch the screen to continue", ReflectionHelpers.getField(game, "shutterSubText"));

        touch(240, 160);
        assertEquals(StealthThread.STATE_AWAITING, num("state"));
        touch(240, 160);
        assertEquals(StealthThread.STATE_FLYING, num("state"));
    }

    /** Drops a bomb with the impact this far right of target 0, and lets it land. */
    private void bombNearTarget(int offset) {
        // With the speed at zero the camera stays where it is set, so the bomb lands offset pixels
        // from targetX[0]. For example, an offset of 5 puts cameraX at targetX - 154 + 5. The loop
        // gives up after 500 steps (8 s of game time), and the final assertion then fails.
        int[] targetX = ReflectionHelpers.getField(game, "targetX");
        set("speed", 0f);
        set("cameraX", (float) (targetX[0] - 120 - 34 + offset));
        touch(240, 160);
        assertTrue(bombFalling());
        for (int i = 0; i < 500 && bombFalling(); i++) {
            step(16);
        }
        assertFalse(bombFalling());
    }

    private boolean bombFalling() {
        for (boolean falling : ReflectionHelpers.<boolean[]>getField(game, "bombFalling")) {
            if (falling) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bombFallsAndDestroysTargetScoringByDistance() {
        fly();
        bombNearTarget(5);
        assertEquals(9, num("bombsLeft"));
        assertEquals(3, num("targetsLeft"));
        assertEquals(StealthThread.TARGET_EMPTY, ((int[]) ReflectionHelpers.getField(game, "targetType"))[0]);
        // A hit scores 32 minus its distance from the target, times the attempt multiplier: (32 -
        // 5) * 5 = 135.
        assertEquals((32 - 5) * 5, num("score"));
    }

    @Test
    public void hitWindowIsStrictAndEachTargetScoresOnce() {
        fly();
        // A distance of exactly 32 on either side misses, because the window is |d| < 32. At -31
        // the hit scores (32 - 31) * 5 = 5. A second hit on the emptied target 0 scores nothing.
        bombNearTarget(32);
        bombNearTarget(-32);
        assertEquals(4, num("targetsLeft"));
        assertEquals(0, num("score"));
        bombNearTarget(-31);
        assertEquals(3, num("targetsLeft"));
        assertEquals(5, num("score"));
        bombNearTarget(0);
        assertEquals(3, num("targetsLeft"));
        assertEquals(5, num("score"));
    }

    @Test
    public void noBombDropsWhenNoneAreLeft() {
        fly();
        set("bombsLeft", 0);
        touch(240, 160);
        // With no bombs left the touch changes nothing, and no bomb starts falling.
        assertEquals(0, num("bombsLeft"));
        assertFalse(bombFalling());
    }

    @Test
    public void levelEndLeadsToNextMissionNextAttemptOrGameOver() {
        fly();
        set("bombsLeft", 3);
        set("targetsLeft", 0);
        passLevelEnd();
        assertEquals(StealthThread.STATE_PRE_AWAITING, num("state"));
        assertEquals(2, num("mission"));
        assertEquals(2400, num("levelWidth"));
        assertEquals(5, num("targetsLeft"));
        // The 3 bombs left over are carried into the next mission, plus 10 new ones.
        assertEquals(13, num("bombsLeft"));
        assertEquals(0, real("cameraX"), 0);

        int[] multipliers = {2, 1, 1};
        // Three passes with targets still standing repeat mission 2 as attempts 2, 3 and 4, with
        // multipliers 2, 1 and 1.
        for (int multiplier : multipliers) {
            touch(240, 160);
            touch(240, 160);
            passLevelEnd();
            assertEquals(2, num("mission"));
            assertEquals(multiplier, num("attemptMultiplier"));
        }
        assertEquals(4, num("attempt"));
        assertEquals("Attempt 4", ReflectionHelpers.getField(game, "shutterBottomText"));

        touch(240, 160);
        touch(240, 160);
        set("bombsLeft", 0);
        passLevelEnd();
        assertEquals(StealthThread.STATE_GAME_OVER, num("state"));
        assertEquals("Game", ReflectionHelpers.getField(game, "shutterTopText"));
        assertEquals("Over", ReflectionHelpers.getField(game, "shutterBottomText"));
    }

    @Test
    public void missionsGrowUntilSevenAndSpeedIsCapped() {
        set("mission", 5);
        call("nextMission");
        // Widths grow by 480 per mission from 1920, so mission 6 is 1920 + 5 * 480 = 4320, with 4
        // + 5 = 9 targets. Mission 7 reaches the 4800 cap and 10 targets.
        assertEquals(4320, num("levelWidth"));
        assertEquals(9, num("numTargets"));
        // The speed is 0.15 + 0.015 * (mission - 1), so mission 6 flies at 0.225.
        assertEquals(0.15f + 0.015f * 5, real("speed"), 0.0001);
        call("nextMission");
        assertEquals(4800, num("levelWidth"));
        assertEquals(10, num("numTargets"));
        call("nextMission");
        assertEquals(4800, num("levelWidth"));
        assertEquals(10, num("numTargets"));
        set("mission", 20);
        call("nextMission");
        // Mission 21 would give 0.15 + 0.3 = 0.45, which is capped at 0.3.
        assertEquals(0.3f, real("speed"), 0);
    }

    @Test
    public void targetsStandWithinTheLevelMargins() {
        for (int mission = 1; mission <= 8; mission++) {
            call("nextMission");
            int width = num("levelWidth");
            int[] x = ReflectionHelpers.getField(game, "targetX");
            int[] type = ReflectionHelpers.getField(game, "targetType");
            for (int i = 0; i < num("numTargets"); i++) {
                // Every target stands at least one 480-pixel screen inside each end of the level.
                assertTrue(x[i] >= 480 && x[i] < width - 480);
                assertTrue(type[i] >= 1 && type[i] <= StealthThread.NUM_TARGET_TYPES);
            }
        }
    }

    /** Game over with the score given, then a touch to the send score screen. */
    private void sendScore(int score) {
        fly();
        set("bombsLeft", 0);
        set("score", score);
        passLevelEnd();
        touch(240, 160);
        assertEquals(StealthThread.STATE_SEND_SCORE, num("state"));
    }

    @Test
    public void sendScoreOffersSmsAndEmailWithTheScore() {
        sendScore(1234);
        // The buttons sit at y = 240: SMS at x = 80, email at x = 240, and back to the main menu
        // at x = 400.
        touch(80, 240);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The spaces around the score keep 1234 from matching inside a longer number.
        assertTrue(sms.getStringExtra("sms_body").contains(" 1234 "));

        touch(240, 240);
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(" 1234 "));
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("challenges you to Stealth"));

        touch(400, 240);
        assertEquals(StealthThread.STATE_MAIN_MENU, num("state"));
    }

    @Test
    public void sendScoreButtonsHaveStrictBounds() {
        sendScore(0);
        // The SMS button hits only for x strictly between 32 and 128 and y strictly between 192
        // and 288. The point at 160 falls in the gap between buttons, and 448 is a miss on the
        // right.
        float[][] misses = {{32, 240}, {128, 240}, {80, 192}, {80, 288}, {160, 240}, {448, 240}};
        for (float[] xy : misses) {
            touch(xy[0], xy[1]);
        }
        assertNull(nextStarted());
        assertEquals(StealthThread.STATE_SEND_SCORE, num("state"));
        // Just inside the SMS button's top-left corner.
        touch(33, 193);
        assertNotNull(nextStarted());
    }

    @Test
    public void creditsOpenFromTheMenuAndATouchReturns() {
        settle();
        touch(400, 95);
        assertEquals(StealthThread.STATE_CREDITS, num("state"));
        touch(240, 160);
        assertEquals(StealthThread.STATE_MAIN_MENU, num("state"));
    }

    @Test
    public void websiteRowOpensTheWebsite() {
        settle();
        touch(400, 145);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.website)), intent.getData());
    }

    @Test
    public void menuRowsHaveStrictBoundsAndWaitForThePanel() {
        // This touch lands on the New Game row, but the state asserted later shows that nothing
        // happens before the panel has settled.
        touch(400, 25); // the panel is still sliding in
        settle();
        // Edges of the New Game row, then gaps above and below the Credits row (y = 95) and the
        // website row (y = 145), and a gap between rows at y = 60.
        float[][] misses = {{320, 25}, {400, 10}, {400, 40}, {400, 80}, {400, 110}, {400, 130}, {400, 160}, {400, 60}};
        for (float[] xy : misses) {
            touch(xy[0], xy[1]);
        }
        assertNull(nextStarted());
        assertEquals(StealthThread.STATE_MAIN_MENU, num("state"));
        touch(321, 11);
        assertEquals(StealthThread.STATE_PRE_AWAITING, num("state"));
    }

    @Test
    public void keysStartGameReturnToMenuAndLeaveBackInTheSettledMenu() {
        // The centre key starts a game with no wait for the panel, unlike a touch.
        key(KeyEvent.KEYCODE_DPAD_CENTER); // even while the panel slides
        assertEquals(StealthThread.STATE_PRE_AWAITING, num("state"));
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(StealthThread.STATE_MAIN_MENU, num("state"));
        // Returning to the menu starts the panel sliding again, so this back press is consumed and
        // the Activity stays open.
        key(KeyEvent.KEYCODE_BACK); // swallowed while the panel slides in
        assertFalse(activity.isFinishing());
        settle();
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renderLoopDrawsFramesUntilTheSurfaceIsDestroyed() throws Exception {
        ShadowScreen.Holder screen = ShadowScreen.holderOf(view);
        screen.create();
        screen.play(200);
        // The loop thread runs only between create and destroy. Destroy joins it, so it is dead
        // when destroy returns.
        assertTrue(game.isAlive());
        screen.destroy();
        assertFalse(game.isAlive());
        assertTrue(screen.frames > 0);
        assertEquals(Color.rgb(165, 205, 240), screen.screen.getPixel(5, 5));
    }
}
