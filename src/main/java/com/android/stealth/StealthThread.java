package com.android.stealth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

/**
 * Game loop thread: per frame it advances physics and draws on the SurfaceHolder, and it handles
 * touch and key input, switching between the STATE_* values. Layout is fixed at 480 x 320; level x
 * coordinates become screen x by subtracting cameraX.
 */
public class StealthThread extends Thread {
    	
	// drawing surfaces and context
	private SurfaceHolder surfaceHolder;
	private boolean running = false;
	private Context context;

	// sound effects
    private static MediaPlayer mpBoom;
    private static MediaPlayer mpFall;
    public boolean soundEnabled;
    
    // brushes, etc.
    private static Paint shutterPaint;    
    private static Paint scorePaint;
    private static Paint shutterSubPaint;
    private static Paint finePaint;
    private static Paint menuPaint;
    private static Paint creditsPaintBig;
	private static Paint creditsPaintSmall;
    private static Paint pausedPaintBig;
	private static Paint pausedPaintSmall;
    private static Paint sendPaintBig;
	private static Paint sendPaintMedium;
	private static Paint sendPaintSmall;
    private static final int SCORE_TEXT_SIZE = 24;
    private static final int FINE_TEXT_SIZE = 12;
    
    // text strings
    private String shutterTopText;
    private String shutterBottomText;
    private String shutterSubText;
    private String optionNewGame;
    private String optionCredits;
    private String optionWebsite;
        
    // game level orientation
    private static final int GROUND_IMAGE_HEIGHT = 128;
    private static final int SCREEN_WIDTH = 480;
	private static final int SCREEN_HEIGHT = 320;
	private static final int FIRST_LEVEL_WIDTH = SCREEN_WIDTH + SCREEN_WIDTH + SCREEN_WIDTH;
	private static final int LEVEL_WIDTH_INCREMENT = 480;
	private static final int DEFAULT_MISSION = 1;
	private static final int LAST_EXPANDING_MISSION = 7;
    private static final int SCORE_OFFSET_X = SCREEN_WIDTH - 140;
	private static final int SCORE_OFFSET_Y = 28;
	// ground depth is kept between MIN_DEPTH and the bottom of the screen
	private static final int MIN_DEPTH = 192; 
	private static final int DEFAULT_DEPTH = SCREEN_HEIGHT - 64; 
	private static final int DEPTH_UNIT = 64;
    private static final int SLOPE_VIOLENCE = 5;
    private static final int SLOPE_SUBTRACT = (SLOPE_VIOLENCE / 2);
    
	// side panel of the main menu
    private static final int SIDE_PANEL_WIDTH = 223;
    private static final int SIDE_PANEL_MIN_X = SCREEN_WIDTH - SIDE_PANEL_WIDTH;

	// ground targets
    public static final int TARGET_EMPTY = 0;
    public static final int TARGET_FACTORY_1 = 1;
    public static final int TARGET_FACTORY_2 = 2;
    public static final int TARGET_HANGAR = 3;
    public static final int TARGET_TANK = 4;
    public static final int TARGET_TENT = 5;
    public static final int TARGET_RUBBLE = 0;
    /**
     * Targets are placed only between x = 480 and levelWidth - 480, a screen width kept clear at
     * each end.
     */
    public static final int TARGET_BOTH_MARGINS = SCREEN_WIDTH + SCREEN_WIDTH;
    public static final int TARGET_MARGIN = SCREEN_WIDTH;
    public static final int TARGET_INNER_MARGIN = 64;
    private static final int TARGET_WIDTH = 64;
    private static final int DEFAULT_NUM_TARGETS = 3;
    private static final int MAX_NUM_TARGETS = 10;
	// stores the heights of the targets
	private static final int[] TARGET_HEIGHT =
	{
		StealthThread.FACTORY_1_HEIGHT,
		StealthThread.FACTORY_2_HEIGHT,
		StealthThread.HANGAR_HEIGHT,
		StealthThread.TANK_HEIGHT,
		StealthThread.TENT_HEIGHT
	};
	// we need to translate those target type ints to bitmap resource IDs held in this array,
	// so we don't have to switch statements whenever we change the names of our graphics resources
	public static final int[] TARGET_BITMAP_NUM =
	{
		R.drawable.factory1,
		R.drawable.factory2,
		R.drawable.hangar,
		R.drawable.tank,
		R.drawable.tent
	};
    public static final int NUM_TARGET_TYPES = TARGET_BITMAP_NUM.length;
	// type and position of each target of the current level
    private int[] targetX;
	private int[] targetType;
	// bitmaps for the ground objects
	private static Bitmap[] bitmapTarget;


	// target sizes (also includes bomber and bomb!)
    private static final int FACTORY_1_HEIGHT = 81;
    private static final int FACTORY_2_HEIGHT = 45;
    private static final int HANGAR_HEIGHT = 18;
    private static final int TANK_HEIGHT = 25;
    private static final int TENT_HEIGHT = 27;
    private static final int BOMB_HEIGHT = 5;
    private static final int BOMB_WIDTH = 16;
    private static final int PLANE_HEIGHT = 39;

	// flight behavior
    private static Random random;
	private static final float UPWARD_ACCELERATION = -0.0002f;
	private static final float TURBULENCE_RATE_MULTIPLIER = StealthThread.MAX_TURBULENCE_RATE - StealthThread.MIN_TURBULENCE_RATE;
	private static final float MIN_TURBULENCE_RATE = 0.08f;
	private static final float MAX_TURBULENCE_RATE = 0.18f;
	private static final float MAX_TURBULENCE = 5.23f;
	// initial downward speed of the plane at the start of an attempt
	private static final float MIN_SWOOP_SPEED = 0.04f;
	private static final float SWOOP_SPEED_MULTIPLIER = 0.08f;
	private static final float MAX_SWOOP_SPEED = 0.12f;
	private static final float SWOOP_DAMPER = 0.9993f;

	// plane graphics
	private static Bitmap[] bitmapExplode;
    private static final int EXHAUST_OFFSET_X = 5;
    private static final int EXHAUST_OFFSET_Y = 17;
	private static final int JET_FLAME_WIDTH = 16;
	private static final int JET_FLAME_HEIGHT = 7;
    public static final int EXPLODE_BITMAP_NUM[] =
    {
    	R.drawable.explode1,
    	R.drawable.explode2,
    	R.drawable.explode3,
    	R.drawable.explode4
    };	
	public static final int NUM_EXPLODE_TYPES = EXPLODE_BITMAP_NUM.length; 

    // plane parameters
	private static final int PLANE_LEAD = 120;
	// bomb release point relative to the plane
	private static final int ACTION_POINT_X = 34;
	private static final int ACTION_POINT_Y = 20;
	private static final int BOMBS_PER_LEVEL = 10;
    
    private static final float DEFAULT_SPEED = 0.15f;
    private static final float MAX_SPEED = 0.3f;
    private static final float SPEED_INCREMENT = 0.015f;
    private static final float GRAVITY= 0.005f;
    
    // bomb explosion
    private static final float EXPLODER_FRICTION = 0.989f;
    private static final float MAX_EXPLODER_SPEED_X = 1.2f;
    private static final float MAX_EXPLODER_SPEED_Y = -0.8f;
    private static final int MIN_EXPLODER_LIFETIME = 50;
    private static final int MAX_EXPLODER_LIFETIME = 300;
    // attempt scoring
	private static final int ATTEMPT_1_MULTIPLIER = 5;
	private static final int ATTEMPT_2_MULTIPLIER = 2;
	private static final int ATTEMPT_3_MULTIPLIER = 1;  
	private int attemptMultiplier;
	
    // bomb display
	private static final int MAX_NUM_BOMBS = 10;
    private static final int ICON_BOMB_OFFSET_X = SCREEN_WIDTH - 200;
    private static final int ICON_BOMB_OFFSET_Y = 12;
    private static final int ICON_TARGET_OFFSET_X = SCREEN_WIDTH - 252;
    private static final int ICON_TARGET_OFFSET_Y = 13;
    private static final int TARGETS_LEFT_OFFSET_X = ICON_TARGET_OFFSET_X + 16;
 	private static final int BOMBS_LEFT_OFFSET_X = ICON_BOMB_OFFSET_X + 10;
    private static Bitmap bitmapBomb;
    private static Bitmap bitmapIconBomb;    
    private static Bitmap bitmapIconTarget;

    // main menu parameters
    private static final int TITLE_X = 10;
    private static final int TITLE_Y = 105;
    private static final int TITLE_HEIGHT = 109;
    private static final int MENU_TEXT_SIZE = 30;
    private static final int MENU_OPTION_WIDTH = 160;
    private static final int MENU_OPTION_OFFSET_X = 63;
	private static final int MENU_OPTION_HEIGHT = 30;
	private static final int MENU_OPTION_SPACING = 20;
	private static final int MENU_NEW_GAME_TOP = TITLE_Y - 95;
	private static final int MENU_NEW_GAME_BOTTOM = MENU_NEW_GAME_TOP + MENU_OPTION_HEIGHT;
	private static final int MENU_WEBSITE_TOP = 130;
	private static final int MENU_WEBSITE_BOTTOM = MENU_WEBSITE_TOP + MENU_OPTION_HEIGHT;
	private static final int MENU_CREDITS_TOP = 80;
	private static final int MENU_CREDITS_BOTTOM = MENU_CREDITS_TOP + MENU_OPTION_HEIGHT;
    private static final float MENU_SKY_SPEED = 2.447f;
    private static final int MENU_COPYRIGHT_X = 6;
    private static final int MENU_COPYRIGHT_Y = SCREEN_HEIGHT - 28;
    private static final int MENU_ALLRIGHTS_X = 6;
    private static final int MENU_ALLRIGHTS_Y = SCREEN_HEIGHT - 14;

    // credits parameters
    public static final int CREDITS_TITLE_Y = 45;
    public static final int CREDITS_ZNR_Y = 85;
    public static final int CREDITS_AARON_Y = CREDITS_ZNR_Y + 35;
    public static final int CREDITS_BILL_Y = CREDITS_ZNR_Y + 70;
    public static final int CREDITS_ISAAC_Y = CREDITS_ZNR_Y + 100;
    public static final int CREDITS_THANKS_1_Y = CREDITS_ZNR_Y + 155;
    public static final int CREDITS_THANKS_2_Y = CREDITS_THANKS_1_Y + 15;
    public static final int CREDITS_THANKS_3_Y = CREDITS_THANKS_2_Y + 15;
    public static final int CREDITS_WEBSITE_Y = CREDITS_ZNR_Y + 228;
    public static final int CREDITS_ZNR_X = 10; 
    public static final int CREDITS_TITLE_X = MENU_OPTION_OFFSET_X - 33;
    public static final int CREDITS_AARON_X = CREDITS_ZNR_X + 10;
    public static final int CREDITS_BILL_X = CREDITS_ZNR_X + 20;
    public static final int CREDITS_ISAAC_X = CREDITS_ZNR_X + 30;
    public static final int CREDITS_THANKS_X = CREDITS_ZNR_X;
    public static final int CREDITS_WEBSITE_X = CREDITS_ISAAC_X + 10; 
    public static final int CREDITS_BIG_TEXT_SIZE = 26;
    public static final int CREDITS_SMALL_TEXT_SIZE = 17; 

    // sky behavior and graphics
	private static final int SKY_WIDTH = 640;
	private static final float SKY_SPEED_RATIO = 8.552f;
	
	// level behavior and graphics
    private static Bitmap bitmapGround;
	// there are four ground slices with different colours so the terrain looks a little more varied
    private static Bitmap bitmapGroundSlice1;
    private static Bitmap bitmapGroundSlice2;
    private static Bitmap bitmapGroundSlice3;
    private static Bitmap bitmapGroundSlice4;
    private static Bitmap bitmapTitle;
    private static Bitmap bitmapSidePanel;
    private static Bitmap bitmapSky;
    private static Bitmap bitmapJetFlame;
    private static Bitmap bitmapShutterTop;
    private static Bitmap bitmapShutterBottom;
    private static Bitmap bitmapCreditsBG;
    private static Bitmap bitmapPausedBG;
    private static Bitmap bitmapSendBG;

    // main menu variables
    private int sidePanelX;
    private float skySpeed;
    
	// game state variables
	public static final int STATE_MAIN_MENU = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_PRE_AWAITING = 2;
	public static final int STATE_AWAITING = 3;
	public static final int STATE_FLYING = 4;
	public static final int STATE_GAME_OVER = 5;
	public static final int STATE_CREDITS = 6;
	public static final int STATE_SEND_SCORE = 7;
	private int state;
	private int levelWidth;
	private float cameraStopX;
	private float speed;
	private int mission;
	private int attempt;
	private int score;
	private boolean paused;
	private int targetsLeft;
	private int numTargets; 
	private int bombsLeft;
	private long lastTime;
	private int shutterY;
	private static final int SHUTTER_TEXT_SIZE = 48;
	private static final int SHUTTER_SUB_TEXT_SIZE = 18;
	// shutter position when fully open
	private static final int SHUTTER_WITHDRAWN_Y = 200;
    private static final int SHUTTER_TOP_TEXT_X = SCREEN_WIDTH / 6;
	private static final int SHUTTER_TOP_TEXT_Y = SCREEN_HEIGHT / 4;
	private static final int SHUTTER_BOTTOM_TEXT_X = SCREEN_WIDTH / 4;
	private static final int SHUTTER_SUB_TEXT_X = SCREEN_WIDTH / 24;
	private static final int SHUTTER_SUB_TEXT_Y = SCREEN_HEIGHT - 30;
	private static final int SHUTTER_BOTTOM_TEXT_Y = SCREEN_HEIGHT - 80;

	// pause dialog
	private static final long PAUSED_SLEEP_DURATION = 200;
	private static final long DELAY_AFTER_PAUSED = 500;
	private static final int PAUSED_BIG_TEXT_SIZE = 50;
	private static final int PAUSED_SMALL_TEXT_SIZE = 17;
	private static final int PAUSED_TEXT_BIG_X = 135;
    private static final int PAUSED_TEXT_BIG_Y = 125;
	private static final int PAUSED_TEXT_SMALL_X = (SCREEN_WIDTH / 4) - 30;
	private static final int PAUSED_TEXT_SMALL_Y = 200;

	// send score strings etc
	private static final int SEND_SMALL_TEXT_SIZE = PAUSED_SMALL_TEXT_SIZE;
	private static final int SEND_MEDIUM_TEXT_SIZE = 18;
	private static final int SEND_BIG_TEXT_SIZE = 37;
	private static final int SEND_CHALLENGE_Y = 130;
	private static final int SEND_CHALLENGE_X = PAUSED_TEXT_SMALL_X - 12;
	private static final int SEND_TEXT_Y = SEND_CHALLENGE_Y - 50;
	private static final int SEND_TEXT_X = SEND_CHALLENGE_X - 14;
	private static final int BUTTON_TEXT_Y = SCREEN_HEIGHT - 73;
	private static final int BUTTON_TEXT_OFFSET_Y = 55;
	private static final int BUTTON_Y = BUTTON_TEXT_Y - BUTTON_TEXT_OFFSET_Y;
	// each button is the same size (96) and the buttons are evenly spaced
	private static final int BUTTON_SMS_LEFT = 32;
	/**
	 * 32 + 480 - 320 = 192; the return button follows at 192 + 160 = 352.
	 */
	private static final int BUTTON_EMAIL_LEFT = BUTTON_SMS_LEFT + SCREEN_WIDTH - SCREEN_HEIGHT;
	private static final int BUTTON_RETURN_LEFT = BUTTON_EMAIL_LEFT + BUTTON_EMAIL_LEFT - BUTTON_SMS_LEFT;
	private static final int BUTTON_SIZE = 96;
	private static final int BUTTON_TEXT_OFFSET_X = 6;
	private static final int BUTTON_SMS_TEXT_X = BUTTON_SMS_LEFT + BUTTON_TEXT_OFFSET_X;
	private static final int BUTTON_EMAIL_TEXT_X = BUTTON_EMAIL_LEFT + BUTTON_TEXT_OFFSET_X;
	private static final int BUTTON_RETURN_TEXT_X = BUTTON_RETURN_LEFT + BUTTON_TEXT_OFFSET_X;

	// bomber
    private float cameraX;
	private float planeY;
	private float planeYV;
	private float turbulence;
	private float turbulenceRate;
	private float swoopUpX; // camera position from which the plane climbs away
	private float skyX; // tracks the left side of the sky (the second piece lies exactly SKY_WIDTH to the right)
		
	// bomb
	private static final int MAX_NUM_EXPLODERS = 25;
    private static final int MAX_BOMB_EXPLODERS = 8;
    private static final int MIN_BOMB_EXPLODERS = 4;
	private static final int MAX_OFFSHOOT_VARIANCE = 16;
    private float bombY[];
    private float bombYV[];
    private boolean bombFalling[];
    private float exploderX[];
    private float exploderY[];
    private float exploderXV[];
    private float exploderYV[];
    private int exploderLife[];
    private int currentBomb;
    private int currentExploder;
    // explosions and smoke
    private static final int MAX_NUM_OFFSHOOTS = 8;
    private Drawable spriteSmoke1;
	// smokes are kept in a ring buffer; a negative x marks an unused slot
    private static final int MAX_NUM_SMOKES = 25;
    private static final int INITIAL_SMOKE_SIZE = 6;
    private static final int SMOKE_INFREQUENCY_BOMB = 8;
	private static final int SMOKE_INFREQUENCY_JET = 3;
    private int smokeX[];
    private int smokeY[];
    private int smokeSize[];
    private int currentSmoke;

    /**
     * Bitmaps, sounds and paints go into static fields shared by every instance; the pools for
     * bombs, targets, smokes and exploders have fixed sizes. Ends in the main menu.
     */
    public StealthThread(SurfaceHolder surfaceHolder, Context context) {
		// get handles to some important objects
		this.surfaceHolder = surfaceHolder;
		this.context = context;

		loadShutters();
		// set up the shutters first, since they are shown while loading
		shutterPaint = new Paint();
		shutterPaint.setARGB(255, 10, 10, 100);
		shutterPaint.setTypeface(Typeface.MONOSPACE);
		shutterPaint.setTextSize(SHUTTER_TEXT_SIZE);
		shutterTopText = context.getString(R.string.loading);
		shutterBottomText = "";
		shutterSubText = "";
		setState(STATE_LOADING);
		
		// load the images to Bitmap objects
		loadImages();

		random = new Random();

		mpBoom = MediaPlayer.create(context, R.raw.boom);
		mpFall = MediaPlayer.create(context, R.raw.fall);
        
		// define paint styles
        scorePaint = new Paint();
        scorePaint.setARGB(255, 40, 40, 40);
        scorePaint.setTypeface(Typeface.MONOSPACE);
        scorePaint.setTextSize(SCORE_TEXT_SIZE);
		shutterSubPaint = new Paint();
		shutterSubPaint.setARGB(255, 10, 10, 150);
		shutterSubPaint.setTypeface(Typeface.MONOSPACE);
		shutterSubPaint.setTextSize(SHUTTER_SUB_TEXT_SIZE);
		finePaint = new Paint();
		finePaint.setTextSize(FINE_TEXT_SIZE);
		menuPaint = new Paint();
		menuPaint.setARGB(255, 20, 20, 180);
		menuPaint.setTypeface(Typeface.SANS_SERIF); // NOT monospace for a change
		menuPaint.setTextSize(MENU_TEXT_SIZE);
		creditsPaintBig = new Paint();
		creditsPaintBig.setARGB(255, 10, 10, 150);
		creditsPaintBig.setAntiAlias(true);
		creditsPaintBig.setTextSize(CREDITS_BIG_TEXT_SIZE);
		creditsPaintSmall = new Paint();
		creditsPaintSmall.setARGB(255, 20, 20, 180);
		creditsPaintSmall.setAntiAlias(true);
		creditsPaintSmall.setTextSize(CREDITS_SMALL_TEXT_SIZE);
		pausedPaintBig = new Paint();
		pausedPaintBig.setARGB(255, 240, 240, 240);
		pausedPaintBig.setAntiAlias(true);
		pausedPaintBig.setTextSize(PAUSED_BIG_TEXT_SIZE);
		pausedPaintSmall = new Paint();
		pausedPaintSmall.setARGB(255, 240, 240, 240);
		pausedPaintSmall.setAntiAlias(true);
		pausedPaintSmall.setTextSize(PAUSED_SMALL_TEXT_SIZE);
		sendPaintBig = new Paint();
		sendPaintBig.setARGB(0xBE, 255, 255, 255);
		sendPaintBig.setTypeface(Typeface.SANS_SERIF);
		sendPaintBig.setAntiAlias(true);
		sendPaintBig.setTextSize(SEND_BIG_TEXT_SIZE);
		sendPaintMedium = new Paint();
		sendPaintMedium.setARGB(0xBE, 200, 200, 200);
		sendPaintMedium.setTypeface(Typeface.SANS_SERIF);
		sendPaintMedium.setAntiAlias(true);
		sendPaintMedium.setTextSize(SEND_MEDIUM_TEXT_SIZE);
		sendPaintSmall = new Paint();
		sendPaintSmall.setARGB(0xBE, 210, 210, 210);
		sendPaintSmall.setTypeface(Typeface.SANS_SERIF);
		sendPaintSmall.setAntiAlias(true);
		sendPaintSmall.setTextSize(SEND_SMALL_TEXT_SIZE);

		// initialize the bomb, target, smoke and exploder storage
		bombFalling = new boolean[MAX_NUM_BOMBS];
		bombY = new float[MAX_NUM_BOMBS];
		bombYV = new float[MAX_NUM_BOMBS];

		targetType = new int[MAX_NUM_TARGETS];
		targetX = new int[MAX_NUM_TARGETS];
		
		smokeX = new int[MAX_NUM_SMOKES];
		smokeY = new int[MAX_NUM_SMOKES];
		smokeSize = new int[MAX_NUM_SMOKES];
		exploderX = new float[MAX_NUM_EXPLODERS];
		exploderY = new float[MAX_NUM_EXPLODERS];
		exploderXV = new float[MAX_NUM_EXPLODERS];
		exploderYV = new float[MAX_NUM_EXPLODERS];
		exploderLife = new int[MAX_NUM_EXPLODERS];

		optionNewGame = context.getString(R.string.option_new_game);
		optionCredits = context.getString(R.string.option_credits);
		optionWebsite = context.getString(R.string.option_website);

		// pick the exact time we started this thread
		lastTime = SystemClock.uptimeMillis();
		
		// send the player to the main menu
		gotoMainMenu();
	}

	/* ************************************************ */
	/*                                                  */
	/* LEVEL GENERATION FUNCTIONS                       */
	/*                                                  */
	/* ************************************************ */
	
	public static Bitmap pickGround() {
		int r = random.nextInt(4);
		return (r == 0) ? bitmapGroundSlice1 : 
				(r == 1) ? bitmapGroundSlice2 : 
				(r == 3) ? bitmapGroundSlice3 : bitmapGroundSlice4;
	}
	
	// renders the ground depth map into a single bitmap of the whole level
	public void generateGroundBitmap() {
	    // One bitmap for the whole level, rebuilt every mission; at the widest 4800 x 128
	    // ARGB_8888 pixels that is 4800 * 128 * 4 = 2,457,600 bytes.
	    bitmapGround = Bitmap.createBitmap(levelWidth, GROUND_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmapGround);
        // The ground bitmap is drawn at screen y MIN_DEPTH, so a column's top row is
        // groundDepth[x] - 192 and the 128 rows span screen y 192..320. Each column gets one
        // randomly picked slice, shifted GROUND_IMAGE_HEIGHT / 64 = 2 px left and up.
        for (int x = 0; x < levelWidth; x++) {
         	// draw a slice of solid ground
        	canvas.drawBitmap(pickGround(), x - (GROUND_IMAGE_HEIGHT / 64), groundDepth[x] - MIN_DEPTH - (GROUND_IMAGE_HEIGHT / 64), null);
        }
	}

	/* ************************************************ */

	private int groundDepth[];
	
	// depth -> "altitude"
	public void generateGround() {
		// spread the targets out quite evenly
		int maxSpacing = (levelWidth - TARGET_BOTH_MARGINS) / numTargets;
		// Each target gets a section maxSpacing wide and lands at a random offset within its first
		// targetSpacing pixels, so at least TARGET_INNER_MARGIN separates it from the next
		// section. Mission 1: (1920 - 960) / 4 = 240 and 240 - 64 = 176, so target i sits in 480 +
		// 240i .. 655 + 240i. targetSpacing must stay above zero for nextInt; missions 7 and later
		// give (4800 - 960) / 10 - 64 = 320.
		int targetSpacing = maxSpacing - TARGET_INNER_MARGIN;
		int i;
		// each target gets its own section of the level so they never overlap
		for (i = 0; i < numTargets; i++) {
			// Types run 1..NUM_TARGET_TYPES, never TARGET_EMPTY; drawTargets subtracts 1 to index
			// the bitmaps.
			targetType[i] = random.nextInt(NUM_TARGET_TYPES) + 1;
			targetX[i] = i * maxSpacing + TARGET_MARGIN + random.nextInt(targetSpacing);
		}
		// store the generated depth values
		groundDepth = new int[levelWidth]; 
		int depth = DEFAULT_DEPTH;
		boolean untargeted;
		int newdepth;
		int tx;
		for (int x = 0; x < levelWidth; x++) {
			// keep the ground flat underneath each target
			untargeted = true;
			// Columns within TARGET_WIDTH / 2 = 32 px of a target centre (31 px either side) keep
			// the depth reached just before them, so each target stands on flat ground about as
			// wide as TARGET_WIDTH.
			for (i = 0; untargeted && (i < numTargets); i++) {
				tx = targetX[i];
				if (Math.abs(tx - x) < TARGET_WIDTH / 2) {
					untargeted = false;
				}
			}
			// Add some random variety to the ground heights only away from targets
			if (untargeted) { 
				// The step is nextInt(5) - 2, i.e. -2..+2 px per column, then clamped to
				// MIN_DEPTH..SCREEN_HEIGHT (192..320), the band the ground bitmap covers.
				newdepth = depth + (random.nextInt(SLOPE_VIOLENCE) - SLOPE_SUBTRACT);
				// make sure we are still within the limits of creation
				if (newdepth > SCREEN_HEIGHT) {
					newdepth = SCREEN_HEIGHT;
				} else if (newdepth < MIN_DEPTH) {
					newdepth = MIN_DEPTH;
				}
				// store depth and update depth
				depth = newdepth;
			}
			// store ground depth each time (even if untargeted)
			groundDepth[x] = depth;
		}
		generateGroundBitmap();
	}

	/* ************************************************ */
	/*                                                  */
	/* MAIN INITIALIZATION FUNCTIONS                    */
	/*                                                  */
	/* ************************************************ */

	public void setRunning(boolean run) {
		running = run;
	}

	public void loadShutters() {
	    Resources res = context.getResources();
		bitmapShutterTop = BitmapFactory.decodeResource(res, R.drawable.shuttertop);
		bitmapShutterBottom = BitmapFactory.decodeResource(res, R.drawable.shutterbottom);
	}
	
	public void loadImages() {
	    Resources res = context.getResources();

		bitmapTarget = new Bitmap[NUM_TARGET_TYPES];
		for (int i = 0; i < NUM_TARGET_TYPES; i++) {
			bitmapTarget[i] = BitmapFactory.decodeResource(res, TARGET_BITMAP_NUM[i]);
		}
		
		bitmapExplode = new Bitmap[NUM_EXPLODE_TYPES];
		for (int i = 0; i < NUM_EXPLODE_TYPES; i++) {
			bitmapExplode[i] = BitmapFactory.decodeResource(res, EXPLODE_BITMAP_NUM[i]);
		}

		bitmapGroundSlice1 = BitmapFactory.decodeResource(res, R.drawable.groundslice1);
		bitmapGroundSlice2 = BitmapFactory.decodeResource(res, R.drawable.groundslice2);
		bitmapGroundSlice3 = BitmapFactory.decodeResource(res, R.drawable.groundslice3);
		bitmapGroundSlice4 = BitmapFactory.decodeResource(res, R.drawable.groundslice4);
		bitmapSky = BitmapFactory.decodeResource(res, R.drawable.sky);
		bitmapBomb = BitmapFactory.decodeResource(res, R.drawable.bomb);
		bitmapIconBomb = BitmapFactory.decodeResource(res, R.drawable.bombicon);
		bitmapTitle = BitmapFactory.decodeResource(res, R.drawable.title);
		bitmapSidePanel = BitmapFactory.decodeResource(res, R.drawable.sidepanel);
		bitmapJetFlame = BitmapFactory.decodeResource(res, R.drawable.jetflame);
		bitmapIconTarget = BitmapFactory.decodeResource(res, R.drawable.targeticon);
		bitmapCreditsBG = BitmapFactory.decodeResource(res, R.drawable.creditsbg);
		bitmapPausedBG = BitmapFactory.decodeResource(res, R.drawable.pausedbg);
		bitmapSendBG = BitmapFactory.decodeResource(res, R.drawable.scorebg);

		bitmapBomber = BitmapFactory.decodeResource(res, R.drawable.bomber);
		
		spriteSmoke1 = res.getDrawable(R.drawable.smoke1);
	}

	/* ************************************************ */
	/*                                                  */
	/* NEXT LEVEL SETUP METHODS                         */
	/*                                                  */
	/* ************************************************ */
	
	public void nextAttempt() {
		// Starts another attempt at the same level; targets and targetsLeft are kept. Bombs,
		// smokes and exploders are cleared, and the shutter starts withdrawn so it closes over the
		// screen in STATE_PRE_AWAITING.
		System.gc();
		attempt++;
		
		cameraX = 0;
		skyX = 0;
		
		// plane placement and trajectory
		planeY = -PLANE_HEIGHT;
		// Initial descent speed is 0.04..0.12 px/ms; the plane starts PLANE_HEIGHT above the top
		// edge so it swoops into view.
		planeYV = (random.nextFloat() * SWOOP_SPEED_MULTIPLIER) + MIN_SWOOP_SPEED;
		turbulence = random.nextFloat() * MAX_TURBULENCE;
		turbulenceRate = (random.nextFloat() * TURBULENCE_RATE_MULTIPLIER) + MIN_TURBULENCE_RATE;

		// Score multiplier within a mission: 5 on the first attempt, 2 on the second, 1 on every
		// later one.
		if (attempt == 1) {
			attemptMultiplier = ATTEMPT_1_MULTIPLIER;
		} else if (attempt == 2) {
			attemptMultiplier = ATTEMPT_2_MULTIPLIER;
		} else {
			attemptMultiplier = ATTEMPT_3_MULTIPLIER;
		}
		
		// reinitialise bomb storage
		for (int i = 0; i < MAX_NUM_BOMBS; i++) {
			bombFalling[i] = false;
		}

		currentBomb = 0;

		// A negative x marks a smoke slot unused for doPhysics and doDraw.
		for (int i = 0; i < MAX_NUM_SMOKES; i++) {
			smokeX[i] = -1;
		}
		
		currentSmoke = 0;
		
		// Zero life marks an exploder slot inactive.
		for (int i = 0; i < MAX_NUM_EXPLODERS; i++) {
			exploderLife[i] = 0;
		}
		
		currentExploder = 0;

		// top shutter text
		shutterTopText = context.getString(R.string.mission) + ' ' + mission;
		// mid shutter text
		shutterBottomText = context.getString(R.string.attempt) + ' ' + attempt;
		// bottom sub text
		shutterSubText = context.getString(R.string.to_continue);
		
		shutterY = SHUTTER_WITHDRAWN_Y;
		setState(STATE_PRE_AWAITING);
	}

	/**
	 * Begins the next mission and generates a new level.
	 */
	public void nextMission() {
		mission++;
		shutterY = SHUTTER_WITHDRAWN_Y;
		shutterTopText = context.getString(R.string.loading);
		shutterBottomText = context.getString(R.string.mission) + ' ' + mission;
		shutterSubText = "";
		setState(STATE_LOADING);
		
		attempt = 0;
		if (mission <= LAST_EXPANDING_MISSION) {
			// Mission n up to 7 is 1440 + 480n px wide with n + 3 targets: mission 1 is 1920 px
			// with 4, mission 7 is 4800 px with 10. numTargets must never exceed MAX_NUM_TARGETS,
			// the size of targetType and targetX; mission 7 reaches it exactly.
			levelWidth = FIRST_LEVEL_WIDTH + (mission * LEVEL_WIDTH_INCREMENT);
			numTargets = mission + DEFAULT_NUM_TARGETS;
		} else {
			// from here on, the level size and target count stay constant
			levelWidth = FIRST_LEVEL_WIDTH + (LAST_EXPANDING_MISSION * LEVEL_WIDTH_INCREMENT);
			numTargets = MAX_NUM_TARGETS;
		}
		// 0.15 px/ms at mission 1, plus 0.015 per mission, reaching MAX_SPEED 0.3 at mission 11.
		speed = DEFAULT_SPEED + (SPEED_INCREMENT * (mission - 1));
		if (speed > MAX_SPEED) {
			speed = MAX_SPEED;
		}

		// The camera stops one screen before the level end, and the plane starts climbing
		// PLANE_LEAD * 2 = 240 px of camera travel before that. Mission 1: stop at 1440, climb
		// from 1200; at 0.15 px/ms the pass lasts 9.6 s.
		cameraStopX = levelWidth - SCREEN_WIDTH;
		swoopUpX = cameraStopX - (PLANE_LEAD * 2);
		// nextAttempt resets neither targetsLeft nor the targets, so destroyed targets stay
		// destroyed across attempts of a mission.
		targetsLeft = numTargets;
		// unused bombs carry over to the next mission
		bombsLeft += BOMBS_PER_LEVEL;
		// skySpeed is subtracted once per frame rather than per millisecond: mission 1 gives 0.15
		// * 8.552 ≈ 1.28 px per frame.
		skySpeed = speed * SKY_SPEED_RATIO;

		generateGround();
		nextAttempt();
	}

	public void startNewGame() {
		score = 0;
		// bombsLeft and mission start at 0 because nextMission adds BOMBS_PER_LEVEL and increments
		// the mission to 1.
		bombsLeft = 0;
		mission = 0;
		levelWidth = FIRST_LEVEL_WIDTH;
		numTargets = DEFAULT_NUM_TARGETS;
		// drawTargets walks all MAX_NUM_TARGETS entries while generateGround fills only the first
		// numTargets, so entries past numTargets must be TARGET_EMPTY; clearing here removes
		// leftovers of an earlier game, and numTargets never shrinks within a game.
		for (int i = 0; i < MAX_NUM_TARGETS; i++) {
			targetType[i] = TARGET_EMPTY;
		}
		nextMission();
	}
	
	/**
	 * Leaves mpBoom and mpFall null; being static, they are shared with every instance.
	 */
	public void cleanUp() {
		mpBoom.release();
		mpFall.release();
		mpBoom = null;
		mpFall = null;
	}

	
	public void toggleSound() {
	    soundEnabled = !soundEnabled;
	}

	public void pause() {
		paused = true;
		System.gc();
	}

	public void unpause() {
	    // we add a small delay to give the user time to move their finger elsewhere
	    // so they don't drop a bomb immediately
	    lastTime = SystemClock.uptimeMillis() + DELAY_AFTER_PAUSED;
		paused = false;
	}
	

	/**
	 * The side panel starts just off the right edge and slides in.
	 */
	public void gotoMainMenu() {
		setState(STATE_MAIN_MENU);
		sidePanelX = SCREEN_WIDTH;
		skyX = 0;
		// if we are not starting from a pause, it won't cause any harm
		// while if we are starting from a pause, this is necessary!
		unpause();
	}

	public void setState(int targetState) {
		state = targetState;
	}
	
	/* ************************************************ */
	/*                                                  */
	/* PHYSICS UPDATE METHODS                           */
	/*                                                  */
	/* ************************************************ */

	/**
	 * Contains the logic executed by the engine every timeslice.
	 * It runs on the game thread and thus must not call any UI code.
	 */
	private void doPhysics() {
	    // Time step in milliseconds. unpause() sets lastTime up to DELAY_AFTER_PAUSED into the
	    // future, so for that long every call returns here without moving anything and without
	    // touching lastTime; the first real step then counts only the time since that future
	    // point.
	    long currentTime = SystemClock.uptimeMillis();
	    // we cannot go forward in time!
	    if (lastTime > currentTime) {
	   		// in this case we just skip the time step
	    	return;
	    }
	    
		float exX;
		float exY;
		float exVX;
		float exVY;
		float by;
		float byv;
	    long timeDifference;
	    int bombImpactX;
	    int testX;
	    int ds;
	    // get the time interval since the last update
	    timeDifference = currentTime - lastTime;

	    if (state == STATE_FLYING) {
	    	
	    	// scroll the level
	    	cameraX += timeDifference * speed;

	        // move the sky
	        skyX -= skySpeed;
	        if (skyX < -(SKY_WIDTH)) {
	            skyX += (SKY_WIDTH);
	        }

	        // level x position below the bomb release point
	        bombImpactX = (int)cameraX + PLANE_LEAD + ACTION_POINT_X;

	        // end of the level
	        if (cameraX > cameraStopX) {
	        	// case mission clear
	        	if (targetsLeft <= 0) {
					// A mission is cleared only once the camera passes cameraStopX, even if the
					// last target fell earlier. Targets left with bombs left give a new attempt
					// without new bombs; no bombs left ends the game. These returns skip the
					// lastTime update at the bottom, so the next step also covers this one's
					// interval.
					nextMission();
					return;	        		
	        	// level unsuccessful
	        	} else if (bombsLeft > 0) {
	        		nextAttempt();
	        		return;
				} else {
					// out of bombs: game over
					shutterY = SHUTTER_WITHDRAWN_Y;
					shutterTopText = context.getString(R.string.game);
					shutterBottomText = context.getString(R.string.over);
					shutterSubText = context.getString(R.string.to_continue);
					setState(STATE_GAME_OVER);
					return;
				}
			}
	        
	        // turbulence
	        if (turbulence < 0) {
	        	// turbulence bounces between 0 and MAX_TURBULENCE: when it leaves that range a new
	        	// rate of 0.08..0.18 per frame is drawn with its sign pointing back inside. doDraw
	        	// subtracts MAX_TURBULENCE / 2, so the drawn plane wobbles about ±2.6 px around
	        	// planeY.
	        	turbulenceRate = (random.nextFloat() * TURBULENCE_RATE_MULTIPLIER) + MIN_TURBULENCE_RATE;
	        } else if (turbulence > MAX_TURBULENCE) {
	        	turbulenceRate = -((random.nextFloat() * TURBULENCE_RATE_MULTIPLIER) + MIN_TURBULENCE_RATE);
        	}
	        turbulence += turbulenceRate;
	        
			// Before swoopUpX the descent speed decays by SWOOP_DAMPER per millisecond:
			// 0.9993^1000 ≈ 0.50, so it halves about every second at any frame rate. After
			// swoopUpX the negative UPWARD_ACCELERATION bends the path up, since screen y grows
			// downward.
			if (cameraX < swoopUpX) {
				// swooping down: the descent is damped over time
				planeYV = (float) (planeYV * Math.pow(SWOOP_DAMPER, timeDifference));
			} else {
	        	// plane going up into air
				planeYV += UPWARD_ACCELERATION * timeDifference;
				
				// add jet smoke
				// About one frame in SMOKE_INFREQUENCY_JET (1 in 3) adds exhaust smoke while
				// climbing. Smoke x is in level coordinates, y in screen coordinates; the ring
				// overwrites the oldest smoke once all 25 slots are used.
				if (random.nextInt(SMOKE_INFREQUENCY_JET) == 0) {
					smokeX[currentSmoke] = (int)cameraX + PLANE_LEAD + EXHAUST_OFFSET_X;
					smokeY[currentSmoke] = (int)planeY + EXHAUST_OFFSET_Y;
					smokeSize[currentSmoke] = INITIAL_SMOKE_SIZE;
					currentSmoke = (currentSmoke + 1) % MAX_NUM_SMOKES;
				}
	        }
			
			// move the plane vertically
			planeY += planeYV * timeDifference;

			
			// bombs
			int c;
			for (int i = 0; i < MAX_NUM_BOMBS; i++) {
				if (bombFalling[i]) {
					by = bombY[i];
					byv = bombYV[i];
					// Velocity grows by GRAVITY per elapsed millisecond, and the position is
					// advanced by that velocity once per frame.
					byv += GRAVITY * timeDifference;
					by += byv;

				    // ground height where the bomb comes down
				    ds = groundDepth[bombImpactX + (BOMB_WIDTH / 2)];

				    // The ground is sampled BOMB_WIDTH / 2 = 8 px right of the release column, at
				    // the right edge of the bomb image. This loop only runs after the end-of-level
				    // return, so cameraX <= cameraStopX and the index is at most levelWidth - 480
				    // + 154 + 8 = levelWidth - 318, inside groundDepth. Because bombImpactX
				    // follows the camera, a bomb lands below where the plane is at impact time,
				    // not where it was at release.
				    if (by + BOMB_HEIGHT >= ds) {
						// collide!
						bombFalling[i] = false;
						// Moving the fall sound to its end stops it overlapping the boom, which
						// restarts from 0 so repeated impacts replay in full.
						if (soundEnabled) {
							mpFall.seekTo(mpFall.getDuration());
							mpBoom.seekTo(0);
							mpBoom.start();
						}
						
						// create exploders
						int numExploders = random.nextInt(
								MAX_BOMB_EXPLODERS - MIN_BOMB_EXPLODERS)
								+ MIN_BOMB_EXPLODERS;
						// nextInt(8 - 4) + 4 gives 4..7 exploders, with sideways speed -0.6..0.6,
						// vertical speed -0.8..0 px/ms (upward) and a life of 50..299 ms. Slots
						// are taken in ring order, so past 25 live exploders the oldest are
						// overwritten.
						for (int n = 0; n < numExploders; n++) {
							exploderX[currentExploder] = bombImpactX;
							exploderY[currentExploder] = ds;
							exploderXV[currentExploder] = (random.nextFloat()
									* MAX_EXPLODER_SPEED_X) - (MAX_EXPLODER_SPEED_X / 2);
							exploderYV[currentExploder] = (random.nextFloat()
									* MAX_EXPLODER_SPEED_Y);
							exploderLife[currentExploder] = random.nextInt(
									MAX_EXPLODER_LIFETIME - MIN_EXPLODER_LIFETIME) +
									MIN_EXPLODER_LIFETIME;
							currentExploder = (currentExploder + 1) % MAX_NUM_EXPLODERS;
						}

							
						// damage targets; closer hits score more
						for (int t = 0; t < numTargets; t++) {
							// A hit needs the impact strictly within 31 px of the target centre.
							// Score is (32 - distance) * attemptMultiplier: a dead-centre hit on
							// attempt 1 gives 32 * 5 = 160, a hit 31 px off gives 1 * 5 = 5. A
							// cleared slot no longer passes the type test, so each target scores
							// once.
							testX = targetX[t];
							if (bombImpactX > (testX - (TARGET_WIDTH / 2))
									&& bombImpactX < (testX + (TARGET_WIDTH / 2))) {
								c = targetType[t];
								if (c != TARGET_EMPTY && c != TARGET_RUBBLE) {
									targetsLeft--;
									targetType[t] = TARGET_EMPTY;
									score += ((TARGET_WIDTH / 2) - Math.abs(testX - bombImpactX))
											* attemptMultiplier;
								}
							}
						} // end "for all targets"
					} // end collide
					bombY[i] = by;
					bombYV[i] = byv;
				} // end "if falling"
			} // end "for all bombs"
			
			// friction slows the exploders down over time
			float ePow = (float)Math.pow(EXPLODER_FRICTION, timeDifference);
			
			// dispatch smokes gradually from each exploder
			for (int i = 0; i < MAX_NUM_EXPLODERS; i++) {
				// Speed is multiplied by EXPLODER_FRICTION per elapsed millisecond: after 100 ms
				// it is 0.989^100 ≈ 0.33 of the start at any frame rate. Life counts down in
				// milliseconds.
				if (exploderLife[i] > 0) {
					// get position and velocity
					exX = exploderX[i];
					exY = exploderY[i];
					exVX = exploderXV[i];
					exVY = exploderYV[i];
					exVX *= ePow;
					exVY *= ePow;

					exX += exVX * timeDifference;
					exY += exVY * timeDifference;
					// smokes
					if(random.nextInt(SMOKE_INFREQUENCY_BOMB) == 0) {
						// Each live exploder leaves a smoke on about one frame in
						// SMOKE_INFREQUENCY_BOMB (1 in 8).
						smokeX[currentSmoke] = (int)exX;  
						smokeY[currentSmoke] = (int)exY;
						smokeSize[currentSmoke] = INITIAL_SMOKE_SIZE;
						currentSmoke = (currentSmoke + 1) % MAX_NUM_SMOKES;
					}
					exploderX[i] = exX;
					exploderY[i] = exY;
					exploderXV[i] = exVX;
					exploderYV[i] = exVY;

					exploderLife[i] -= timeDifference;	
				}
			}
			
			// drift and grow the smokes
			for (int i = 0; i < MAX_NUM_SMOKES; i++) {
				// Smokes jitter x by -1..+1 and y by -2..+1 per frame, so they drift upward on
				// average, and grow 1 px in radius per frame until their slot is reused.
				if (smokeX[i] >= 0) {
					smokeX[i] += random.nextInt(3) - 1;
					smokeY[i] += random.nextInt(4) - 2;
					smokeSize[i]++;
				}
			}
		
		} else if (state == STATE_AWAITING) {
			// shutterY runs from 0 (both halves covering the screen) to SHUTTER_WITHDRAWN_Y at 1
			// px per ms: here the shutter opens in 200 ms, while the loading, pre-awaiting and
			// game-over states close it at the same rate.
			shutterY += timeDifference;
			if (shutterY > SHUTTER_WITHDRAWN_Y) { 
				shutterY = SHUTTER_WITHDRAWN_Y;
			}
		} else if (state == STATE_MAIN_MENU) {
			// The side panel slides from SCREEN_WIDTH to SIDE_PANEL_MIN_X = 257 at 1 px per ms,
			// about 223 ms; menu touches are ignored until it arrives. The menu sky moves
			// MENU_SKY_SPEED px per frame.
			sidePanelX -= timeDifference;
			if (sidePanelX < SIDE_PANEL_MIN_X) {
				sidePanelX = SIDE_PANEL_MIN_X;
			}
			skyX -= MENU_SKY_SPEED;
			if (skyX < -(SKY_WIDTH)) {
				skyX += (SKY_WIDTH);
			}
		} else if (state == STATE_GAME_OVER || state == STATE_PRE_AWAITING  || state == STATE_LOADING) {
			shutterY -= timeDifference;
			if (shutterY < 0) {
				shutterY = 0;
			}
		}
		lastTime = currentTime;
	} 
			
	/* ************************************************ */
	/*                                                  */
	/* MAIN GAME LOOP AND DRAWING METHODS               */
	/*                                                  */
	/* ************************************************ */
	
	// the loop in which the thread works
	@Override
	public void run() {
		// Physics and drawing run while holding the holder's lock. While paused doPhysics is not
		// called and lastTime keeps its old value; unpause() resets it so the paused interval is
		// never simulated. The sleep limits the paused screen to at most five redraws per second.
		Canvas c;
		while (running) {
			c = null;
			try {
				c = surfaceHolder.lockCanvas(null);
				synchronized (surfaceHolder) {
					if (paused) {
						doPausedDraw(c);
						SystemClock.sleep(PAUSED_SLEEP_DURATION);
					} else {
						doPhysics();
						doDraw(c);
					}
				}
			} finally {
			    // do this in a finally so that if an exception is thrown during the above, we don't leave the
			    // Surface in an inconsistent state
				if (c != null) {
					surfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	/**
	 * What we do when the user touches the playing field.
	 * @param event the MotionEvent corresponding to the touch
	 */
	public void doTouchEvent(MotionEvent event) {
		// Touches step through the states: pre-awaiting to awaiting to flying, game over to send
		// score, credits to main menu. A touch while paused only unpauses.
		if (paused) {
			unpause();
		} else if (state == STATE_FLYING) {
			// drop bomb
			dropBomb();
		} else if (state == STATE_PRE_AWAITING) {
			setState(STATE_AWAITING);
		} else if (state == STATE_AWAITING) {
			setState(STATE_FLYING);
		} else if (state == STATE_GAME_OVER) {
			setState(STATE_SEND_SCORE);
		} else if (state == STATE_CREDITS) {
			gotoMainMenu();
		} else if ((state == STATE_MAIN_MENU)
				&& sidePanelX <= SIDE_PANEL_MIN_X) {
			
			// get the x and y click points
			final int x = (int)event.getX();
			// With the panel in place the options need x > 257 + 63 = 320. Rows are TOP..BOTTOM
			// with strict bounds: new game 10..40, credits 80..110, website 130..160; each label
			// is drawn with its baseline on its BOTTOM.
			final int y = (int)event.getY();
			
			// select one of the three menu options when they are clicked
			if (x > sidePanelX + MENU_OPTION_OFFSET_X) {
				// test for new game
				if (y > MENU_NEW_GAME_TOP
						&& y < MENU_NEW_GAME_BOTTOM) {
					startNewGame();
				// test for website								
				} else if (y > MENU_WEBSITE_TOP
						&& y < MENU_WEBSITE_BOTTOM) {
					openWebsite();
				// test for credits
				} else if (y > MENU_CREDITS_TOP
						&& y < MENU_CREDITS_BOTTOM) {
					setState(STATE_CREDITS);
				}
			}
		} else if (state == STATE_SEND_SCORE) {
			
			final int x = (int)event.getX();
			final int y = (int)event.getY();
			
			// Buttons are 96 px squares on a 160 px pitch: SMS 32..128, email 192..288, back
			// 352..448 in x, all 192..288 in y (BUTTON_TEXT_Y 247 minus 55). Bounds are strict.
			if (y > BUTTON_Y && y < BUTTON_Y + BUTTON_SIZE) {
				
				if (x > BUTTON_SMS_LEFT && x < BUTTON_SMS_LEFT + BUTTON_SIZE) {
					
					sendVictoryMessage(true);
				
				} else if (x > BUTTON_EMAIL_LEFT && x < BUTTON_EMAIL_LEFT + BUTTON_SIZE) {
					
					sendVictoryMessage(false);
					
				} else if (x > BUTTON_RETURN_LEFT && x < BUTTON_RETURN_LEFT + BUTTON_SIZE) {
					
					gotoMainMenu();
				}	
			}	
		}	
	}
	
	private void openWebsite() {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.website))));
	}
	
	private void sendVictoryMessage(boolean sms) {
		final String message = "[USER NAME HERE] " + context.getString(R.string.victory_sms_1)
				+ ' ' + score + ' ' + context.getString(R.string.victory_sms_2)
				+ ' ' + context.getString(R.string.website) + ' '
				+ context.getString(R.string.victory_sms_3);
		// SMS goes through ACTION_VIEW with the messaging MIME type and the "sms_body" extra;
		// email through ACTION_SEND with message/rfc822. Both are offered via a chooser.
		Intent sendIntent = new Intent();
		if (sms) {
			sendIntent.setAction(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", message);
			sendIntent.setType("vnd.android-dir/mms-sms");
		} else {
			final String subject = "[USER NAME HERE] " + context.getString(R.string.victory_subject);
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.setType("message/rfc822");
		}
		context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.challenge)));
	}
	
	/**
	 * Returns true when the key was used. The centre key mirrors touches, except that in the menu
	 * it starts a new game at once, even while the panel slides. Back in the menu with the panel
	 * in place returns false, leaving the key to the caller.
	 */
	public boolean doKeyDown(int keyCode, KeyEvent msg) {
		boolean handled = false;
		
		// the centre key acts much like a touch
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (paused) {
				unpause();
			} else if (state == STATE_FLYING) {
				dropBomb();
			} else if (state == STATE_PRE_AWAITING) {
				setState(STATE_AWAITING);
			} else if (state == STATE_AWAITING) {
				setState(STATE_FLYING);
			} else if (state == STATE_MAIN_MENU) {
	    		startNewGame();
			} else if (state == STATE_GAME_OVER) {
				setState(STATE_SEND_SCORE);
			} else if (state == STATE_SEND_SCORE || state == STATE_CREDITS) {
				gotoMainMenu();
			}
			
	    	handled = true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back returns to the main menu
			if (state != STATE_MAIN_MENU) {
				gotoMainMenu();
				handled = true;
			} else if (sidePanelX > SIDE_PANEL_MIN_X)

			{
				// swallow the key while the side panel is still sliding in
				handled = true;
			}
		}
		
		return handled;
	}
	
	/**
	 * Nothing happens with no bombs left. Bomb slots form a ring of MAX_NUM_BOMBS; the next slot
	 * is taken even if a bomb is still falling there, replacing it.
	 */
	private void dropBomb() {
		if (bombsLeft > 0) {
			if (soundEnabled) {
				mpFall.seekTo(0);
				mpFall.start();
			}
			bombsLeft--;
			// add a bomb to the collection
			final int c = currentBomb;
			// Only y is stored: every bomb is drawn and lands at the plane's fixed screen column.
			// The release height uses planeY without the drawn turbulence.
			bombY[c] = planeY + ACTION_POINT_Y;
			bombYV[c] = 0;
			bombFalling[c] = true;
			currentBomb = (c + 1) % MAX_NUM_BOMBS;
		}
	}

	private void doPausedDraw(Canvas canvas) {
		canvas.drawBitmap(bitmapPausedBG, 0, 0, null);
		
		canvas.drawText(context.getString(R.string.paused),
				PAUSED_TEXT_BIG_X, PAUSED_TEXT_BIG_Y,
				pausedPaintBig);
	    canvas.drawText(context.getString(R.string.to_continue),
				PAUSED_TEXT_SMALL_X, PAUSED_TEXT_SMALL_Y,
				pausedPaintSmall);
	}
	
	/**
	 * At shutterY 0 both halves cover the screen; larger values move the bottom half down and the
	 * top half up by the same amount, and each text moves with its half.
	 */
	private void drawShutters(Canvas canvas) {
		// draw bottom half
		int sy = shutterY;
		canvas.drawBitmap(bitmapShutterBottom, 0, sy, null);
		canvas.drawText(shutterBottomText, SHUTTER_BOTTOM_TEXT_X, sy + SHUTTER_BOTTOM_TEXT_Y, shutterPaint);
		canvas.drawText(shutterSubText, SHUTTER_SUB_TEXT_X, sy + SHUTTER_SUB_TEXT_Y, shutterSubPaint);

		// draw top half
		canvas.drawBitmap(bitmapShutterTop, 0, -sy, null);
		canvas.drawText(shutterTopText, SHUTTER_TOP_TEXT_X, SHUTTER_TOP_TEXT_Y - sy, shutterPaint);		
	}
	
	/**
	 * Targets stand with their base on the ground depth at their centre column; x is in level
	 * coordinates and shifted by the camera.
	 */
	private void drawTargets(Canvas canvas) {
		int t, x;
		for (int i = 0; i < MAX_NUM_TARGETS; i++) {
			t = targetType[i];
			if (t != TARGET_EMPTY) {
				x = targetX[i];			
				t -= 1; // target types start at 1, bitmaps at 0
				canvas.drawBitmap(bitmapTarget[t], x-cameraX - (TARGET_WIDTH / 2), groundDepth[x] - TARGET_HEIGHT[t], null);
			}
		}		
	}
	
	/* ************************************************ */
	private static Bitmap bitmapBomber;
	/* ************************************************ */
	
	// draws the current frame for the current state
	private void doDraw(Canvas canvas) {
		
		if (state == STATE_FLYING) {
		
			int sx;
			// skyX stays in (-640, 0], so at most two tiles are drawn to cover the 480 px screen.
			int sx_sky = (int)skyX;
			while (sx_sky < SCREEN_WIDTH) {
				canvas.drawBitmap(bitmapSky, sx_sky, 0, null);
				sx_sky += SKY_WIDTH;
			}
			
			// draw ground
			canvas.drawBitmap(bitmapGround, -cameraX, MIN_DEPTH, null);
			drawTargets(canvas);
			int i;
			// draw bombs
			for (i = 0; i < MAX_NUM_BOMBS; i++) {
				if (bombFalling[i]) {
					canvas.drawBitmap(bitmapBomb, PLANE_LEAD + ACTION_POINT_X - (BOMB_WIDTH / 2), bombY[i], null);
				}
			}
			// The wobble applies to the drawn plane only; bombs and exhaust use planeY.
			final int p = (int)(planeY + turbulence - (MAX_TURBULENCE / 2));
			// draw plane
			canvas.drawBitmap(bitmapBomber, PLANE_LEAD, p, null);
			// draw jet flame
			if (cameraX > swoopUpX) {
				// Drawn only while climbing, the same condition that adds jet smoke.
				canvas.drawBitmap(bitmapJetFlame, PLANE_LEAD + EXHAUST_OFFSET_X - JET_FLAME_WIDTH, p + EXHAUST_OFFSET_Y - (JET_FLAME_HEIGHT / 2), null);
			}
			// draw vapour trails
			int testSX;
			for (i = 0; i < MAX_NUM_SMOKES; i++) {
				testSX = smokeX[i];
				if (testSX >= 0) {
					// Smoke x is in level coordinates and y in screen coordinates, so only x is
					// shifted by the camera.
					sx = testSX - (int)cameraX;
					final int sy = smokeY[i];
					final int ss = smokeSize[i];
					spriteSmoke1.setBounds(sx - ss, sy - ss, sx + ss, sy + ss);
					spriteSmoke1.draw(canvas);
				}
			}

			// draw bomb explosions
			for (i = 0; i < MAX_NUM_EXPLODERS; i++) {
				if (exploderLife[i] > 0) {
					// randomly spread this way (random number of times) around the center
					int offshoots = random.nextInt(MAX_NUM_OFFSHOOTS)+1;
					// Each live exploder is redrawn as 1..8 random explosion frames within -8..+7
					// px of its centre every frame, which makes the explosion flicker.
					for (int os=0; os < offshoots; os++) {
						sx = (int)(exploderX[i]-cameraX)
								+ random.nextInt(MAX_OFFSHOOT_VARIANCE) - (MAX_OFFSHOOT_VARIANCE / 2);
						final int sy = (int)exploderY[i]
								+ random.nextInt(MAX_OFFSHOOT_VARIANCE) - (MAX_OFFSHOOT_VARIANCE / 2);
						canvas.drawBitmap(bitmapExplode[random.nextInt(NUM_EXPLODE_TYPES)], sx, sy, null);
					}
				}
			}

			// draw score area
			canvas.drawBitmap(bitmapIconBomb, ICON_BOMB_OFFSET_X, ICON_BOMB_OFFSET_Y, null);	
			canvas.drawBitmap(bitmapIconTarget, ICON_TARGET_OFFSET_X, ICON_TARGET_OFFSET_Y, null);
			
			canvas.drawText(String.valueOf(targetsLeft), TARGETS_LEFT_OFFSET_X, SCORE_OFFSET_Y, scorePaint);			
			canvas.drawText(String.valueOf(bombsLeft), BOMBS_LEFT_OFFSET_X, SCORE_OFFSET_Y, scorePaint);			
			canvas.drawText(String.valueOf(score), SCORE_OFFSET_X, SCORE_OFFSET_Y, scorePaint);
		
		} else if (state == STATE_AWAITING) {
			// The level is shown unscrolled, as at the start of an attempt, with the shutter drawn
			// over it while it opens.
			canvas.drawBitmap(bitmapSky, 0, 0, null);
			
			// draw ground
			canvas.drawBitmap(bitmapGround, 0, MIN_DEPTH, null);
			drawTargets(canvas);
			
			// draw score area
			canvas.drawBitmap(bitmapIconBomb, ICON_BOMB_OFFSET_X, ICON_BOMB_OFFSET_Y, null);	
			canvas.drawBitmap(bitmapIconTarget, ICON_TARGET_OFFSET_X, ICON_TARGET_OFFSET_Y, null);
			
			canvas.drawText(String.valueOf(targetsLeft), TARGETS_LEFT_OFFSET_X, SCORE_OFFSET_Y, scorePaint);			
			canvas.drawText(String.valueOf(bombsLeft), BOMBS_LEFT_OFFSET_X, SCORE_OFFSET_Y, scorePaint);
			canvas.drawText(String.valueOf(score), SCORE_OFFSET_X, SCORE_OFFSET_Y, scorePaint);

			drawShutters(canvas);
			
		} else if (state == STATE_MAIN_MENU) {

			// draw some sky behind the menu
			int sx_sky = (int)skyX;
			int sx;
			while (sx_sky < SCREEN_WIDTH) {
				canvas.drawBitmap(bitmapSky, sx_sky, 0, null);
				sx_sky += SKY_WIDTH;
			}
			
			// then draw the title
			canvas.drawBitmap(bitmapTitle, TITLE_X, TITLE_Y, null);
			
			// draw the side panel on top
			sx = sidePanelX;
			canvas.drawBitmap(bitmapSidePanel, sx, 0, null);
			
			// draw the options
			canvas.drawText(optionNewGame, sx + MENU_OPTION_OFFSET_X, MENU_NEW_GAME_BOTTOM, menuPaint);			
			canvas.drawText(optionCredits, sx + MENU_OPTION_OFFSET_X, MENU_CREDITS_BOTTOM, menuPaint);			
			canvas.drawText(optionWebsite, sx + MENU_OPTION_OFFSET_X, MENU_WEBSITE_BOTTOM, menuPaint);
			canvas.drawText(context.getString(R.string.copyright), MENU_COPYRIGHT_X, MENU_COPYRIGHT_Y, finePaint);
			canvas.drawText(context.getString(R.string.allrights), MENU_ALLRIGHTS_X, MENU_ALLRIGHTS_Y, finePaint);

		} else if (state == STATE_LOADING || state == STATE_PRE_AWAITING || state == STATE_GAME_OVER) {
			
			drawShutters(canvas);
			
		} else if (state == STATE_AWAITING) {
			
			if (shutterY < SHUTTER_WITHDRAWN_Y) {
				drawShutters(canvas);
			}

		} else if (state == STATE_SEND_SCORE) {

			canvas.drawBitmap(bitmapSendBG, 0, 0, null);
			
			canvas.drawText(context.getString(R.string.your_score) + ' ' + score,
					SEND_TEXT_X, SEND_TEXT_Y, sendPaintBig);
			
			canvas.drawText(context.getString(R.string.challenge),
					SEND_CHALLENGE_X, SEND_CHALLENGE_Y, sendPaintSmall);
			
			canvas.drawText(context.getString(R.string.sms),
					BUTTON_SMS_TEXT_X, BUTTON_TEXT_Y, sendPaintMedium);
			
			canvas.drawText(context.getString(R.string.email),
					BUTTON_EMAIL_TEXT_X, BUTTON_TEXT_Y, sendPaintMedium);
			
			canvas.drawText(context.getString(R.string.back),
					BUTTON_RETURN_TEXT_X, BUTTON_TEXT_Y, sendPaintMedium);


		} else if (state == STATE_CREDITS) {
			
			canvas.drawBitmap(bitmapCreditsBG, 0, 0, null);

			canvas.drawText(context.getString(R.string.credits_title),
					CREDITS_TITLE_X, CREDITS_TITLE_Y, shutterPaint);

			canvas.drawText(context.getString(R.string.credits_znr),
					CREDITS_ZNR_X, CREDITS_ZNR_Y, creditsPaintSmall);
			canvas.drawText(context.getString(R.string.credits_aaron),
					CREDITS_AARON_X, CREDITS_AARON_Y, creditsPaintSmall);
			canvas.drawText(context.getString(R.string.credits_bill),
					CREDITS_BILL_X, CREDITS_BILL_Y, creditsPaintSmall);
			canvas.drawText(context.getString(R.string.credits_isaac),
					CREDITS_ISAAC_X, CREDITS_ISAAC_Y, creditsPaintSmall);
			
			canvas.drawText(context.getString(R.string.credits_thanks_1),
					CREDITS_THANKS_X, CREDITS_THANKS_1_Y, creditsPaintSmall);
			canvas.drawText(context.getString(R.string.credits_thanks_2),
					CREDITS_THANKS_X, CREDITS_THANKS_2_Y, creditsPaintSmall);
			canvas.drawText(context.getString(R.string.credits_thanks_3),
					CREDITS_THANKS_X, CREDITS_THANKS_3_Y, creditsPaintSmall);

			canvas.drawText(context.getString(R.string.website),
					CREDITS_WEBSITE_X, CREDITS_WEBSITE_Y,
					creditsPaintBig);
		}
	}

}
