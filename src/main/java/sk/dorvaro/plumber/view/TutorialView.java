/*
 * Runs the tutorial version of the pipe puzzle on a SurfaceView: a grid of cells with colored base
 * cells, pipes the player drags between two bases of one color, and a HUD with lives, score,
 * timer, levels and a pause button. surfaceChanged sizes the grid from actualLevel, so
 * setActualLevel must come first, and then starts a DrawingThread that repeatedly calls onDraw and
 * the HUD draw methods. Touch events build the shared points vector, setDirections gives each cell
 * its pipe shape, and flushVector writes a finished path into actualLevel.field and
 * actualLevel.direction. The drawing thread watches level and activity flags and posts codes to
 * handler, which calls TutorialActivity back on the handler's thread. Tutorial steps pause drawing
 * by clearing the thread's _draw flag and opening a dialog on the activity.
 */
package sk.dorvaro.plumber.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

import sk.dorvaro.plumber.AboutActivity;
import sk.dorvaro.plumber.GameActivity;
import sk.dorvaro.plumber.R;
import sk.dorvaro.plumber.TutorialActivity;
import sk.dorvaro.plumber.helper.Constants;
import sk.dorvaro.plumber.helper.Prefs;
import sk.dorvaro.plumber.helper.elements.AnimatedSprite;
import sk.dorvaro.plumber.helper.elements.Element;
import sk.dorvaro.plumber.helper.level.Level;

/**
 * Acts as the surface callback so it can start and stop its own drawing thread, and as an
 * accelerometer listener so a shake can clear every pipe once registerShaker has been called.
 */
public class TutorialView extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener {
	/**
	 * Codes carried in Message.arg1 from the drawing thread to handler; GAME_OVER and FATAL_ERROR
	 * below belong to the same set.
	 */
	private static final int LEVEL_FINISHED = 0;
	private static final int LOST_LIFE = 1;
	/**
	 * Notification vibration patterns alternate off and on times in milliseconds: shortVibes waits
	 * 10 and buzzes 100, longVibes waits 10, buzzes 200, pauses 100 and buzzes 100 again.
	 */
	private static final long[] shortVibes = new long[] { 10, 100, };
	private static final long[] longVibes = new long[] { 10, 200, 100, 100, };
	private static final int GAME_OVER = 2;
	private static final int FATAL_ERROR = 3;
	/**
	 * Replaced with a new thread on every surfaceChanged and null until the first one.
	 */
	public DrawingThread drawingThread;

	/**
	 * connected is set once the current drag reaches the second base cell, and collision once it
	 * hits another color; either one makes ACTION_MOVE do nothing until the next ACTION_DOWN.
	 */
	public boolean connected = false;
	public boolean collision = false;
	/**
	 * x and y hold the last handled touch position for the 4-pixel move threshold; xGap is the
	 * left offset that centers the grid horizontally.
	 */
	private float x, y, xGap;
	/**
	 * h and w are the surface size from surfaceChanged; row and col are the clamped cell of the
	 * last handled move.
	 */
	private int h, w, row, col;

	/**
	 * Scratch fields written by drawSingleElementStatic for the straight and corner bitmaps of the
	 * color being drawn.
	 */
	private Bitmap bitmapToDraw, bitmapRoundToDraw;

	/**
	 * Indexed by actualLevel.difficulty in initLevel, so with one entry the level's difficulty has
	 * to be 0.
	 */
	private int[] backgrounds = new int[] { R.drawable.background0, };
	/**
	 * Named after the R.color keys that drawSingleElementDynamic switches on; initLevel builds
	 * them from the orange, green and purple design colors and symbols.
	 */
	private AnimatedSprite blueAnim, yellowAnim, purpleAnim;
	/**
	 * The path being dragged, in order; its first element is the base cell where the drag started.
	 * The touch thread changes it while onDraw reads it under its lock.
	 */
	private Vector<Element> points;
	/**
	 * Straight pipe bitmaps for each color, scaled to one cell.
	 */
	private Bitmap blue, yellow, purple;
	/**
	 * Corner pipe bitmaps, also one cell in size.
	 */
	private Bitmap blue_round, yellow_round, purple_round;
	/**
	 * Shadows drawn under corner and straight pipes before any pipe body is drawn.
	 */
	private Bitmap shadowRound, shadowStraight;
	private Bitmap background, heart;
	/**
	 * elementSize is the side of one cell in pixels; color is the R.color id of the path being
	 * dragged, or R.color.none when no drag is active.
	 */
	private int elementSize, color;
	/**
	 * One Paint shared by every draw step, so each step sets the color, style and stroke it needs
	 * before drawing.
	 */
	private Paint painter;
	/**
	 * The y coordinate the HUD positions are measured up from; initLevel sets it to h - h / 80.
	 */
	private float controlAreaStart;
	private SensorManager mgr;
	/**
	 * Compared with the squared length of the acceleration vector, not the length itself; the
	 * constructor overwrites it from the shake preference.
	 */
	private static double SHAKE_THRESHOLD = 250;
	/**
	 * Shared by every drawSingleElementStatic call and reset at its start.
	 */
	private static Matrix matrix = new Matrix();
	public boolean levelFinished = false;
	public boolean lostLifeMsgSent = false;
	/**
	 * Static, so every instance shares one notification; onSensorChanged swaps its vibration
	 * pattern and restores it.
	 */
	private static Notification notif = new Notification();
	private Context c;
	/**
	 * Top-left corner of the pause button; while drawPauseButton is set, a touch right of and
	 * below it finishes the activity.
	 */
	private float xPause, yPause;
	public boolean drawPauseButton = false;
	private Bitmap pauseB;
	/**
	 * Holds {row, col} of the base cell where the current drag started.
	 */
	private int[] lastTouchedBaseElement;
	// UCAS HODINKY
	public int minutes;
	/**
	 * Shown by drawTimer; initLevel treats -1 in either field as unset.
	 */
	public int seconds;
	/**
	 * The clock icon; setSizes rescales it to h / 18 pixels.
	 */
	private Bitmap clock;
	private float xTime, yTime;
	/**
	 * xTimeB and yTimeB place the clock icon; xTime and yTime place the time text beside it.
	 */
	private float xTimeB, yTimeB;
	// CONTOROL BOX
	private Bitmap scoreB;
	private float xPointsB, yPointsB;
	private float xPoints, yPoints;
	private Bitmap levelsB;
	private float xlevelsB, ylevelsB;
	private float xlevels, ylevels;
	/**
	 * Only shown by drawLevels; it is not changed in this class.
	 */
	public int levelsToGo;

	/**
	 * Must be set before the surface is sized, because initLevel reads its rows, cols and
	 * difficulty.
	 */
	public Level actualLevel;
	public int score;

	/**
	 * Only shown by drawLives; it is not changed in this class.
	 */
	public int lives;
	private float xLivesB, yLivesB;
	private float xLives, yLives;

	/**
	 * Stays -1 until the first connection, then holds that color; touching that color again while
	 * disconnected is false opens the disconnected dialog.
	 */
	private int colorToTouchNext;
	/**
	 * These tutorial-step flags are only read in this class, where they choose which dialog a
	 * gesture may open.
	 */
	public boolean firstConnected = false;
	public boolean disconnected = false;
	public boolean welcome = false;
	public boolean pathInconsistent = false;
	public boolean showHelp = false;

	/**
	 * Builds the paint, path, timer and HUD icons; the grid and pipe bitmaps wait for
	 * surfaceChanged, because they depend on the surface size.
	 */
	public TutorialView(Context context) {
		super(context);
		// register our interest in hearing about changes to our surface
		c = context;
		// Registering the callback is what lets surfaceChanged start the drawing thread.
		getHolder().addCallback(this);

		// Init painter
		painter = new Paint();
		// Gray square-capped stroke is the default look; the draw methods change it and set it
		// back to gray at the end of onDraw.
		painter.setColor(Color.LTGRAY);
		painter.setStrokeWidth(5);
		painter.setStyle(Paint.Style.STROKE);
		painter.setStrokeJoin(Paint.Join.MITER);
		painter.setStrokeCap(Paint.Cap.SQUARE);

		// Init Points vector
		color = R.color.none;
		points = new Vector<Element>();

		// Init lastTouchedBaseElement
		lastTouchedBaseElement = new int[2];

		levelFinished = false;
		lostLifeMsgSent = false;

		// Set here and not at the declaration, since notif is static and onSensorChanged swaps its
		// pattern.
		notif.vibrate = shortVibes;
		// Any value other than -1 is kept by initLevel(..., false), so the first surfaceChanged
		// shows 10:00 until a new level resets it.
		minutes = 10;
		seconds = 0;
		lives = 3;
		colorToTouchNext = -1;
		// Example: a shake preference of 2 gives 200 + 100 = 300.
		SHAKE_THRESHOLD = 200 + 50 * Prefs.getShakeValue(c);

		// HUD icons are decoded at native size so setSizes has sizes to work from before it
		// rescales them.
		clock = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.clock);
		heart = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.lives);
		scoreB = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.points);
		levelsB = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.levels_to_go);
		pauseB = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.pause);

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so the
	 * activity callbacks run there and not on the drawing thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case LEVEL_FINISHED:
				// The level-finished message reaches the activity only while drawPauseButton is
				// true; otherwise it is dropped.
				if (drawPauseButton)
					((TutorialActivity) c).levelFinished();
				break;
			case LOST_LIFE:
				((TutorialActivity) c).showLifeLostDialog();
				break;
			case GAME_OVER:
				((TutorialActivity) c).showGameOverDialog();
				break;
			case FATAL_ERROR:
				// FATAL_ERROR is never posted by this class; whichElementTouched shows the same
				// warning directly.
				AboutActivity.showWarning((TutorialActivity) c, true, R.string.fatal_error);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Called with the surface size on first layout and on every size change; each call sizes the
	 * level again and starts a fresh thread.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// A thread started by an earlier change of this surface is stopped first.
		if (drawingThread != null)
			surfaceDestroyed(holder);
		// Stored before initLevel, which scales the background to w by h and bases the HUD on h.
		h = height;
		w = width;
		// False keeps the current timer unless it is -1.
		initLevel(height, width, false);
		// A second setSizes (initLevel already ran one) places the HUD by the icon sizes from the
		// first call's rescale.
		setSizes();
		drawingThread = new DrawingThread(getHolder(), this);
		drawingThread.setRunning(true);
		// Without _draw the thread's outer loop only sleeps and draws nothing.
		drawingThread._draw = true;
		drawingThread.start();
	}

	/**
	 * Positions come from the icon sizes at the time of the call, and the icons are rescaled only
	 * at the end, so a repeated call places the HUD by the rescaled sizes. Example: h = 800 gives
	 * text size 32 and icons 44 pixels tall.
	 */
	private void setSizes() {
		painter.setTextSize(h / 25);

		xLivesB = 15;
		yLivesB = controlAreaStart - 2
				* heart.getHeight() + heart.getHeight()
				/ 2.9F;
		xLives = xLivesB + (int) (heart.getWidth() * 1.2);
		yLives = controlAreaStart - h / 19;

		// Integer division happens first: w = 480 gives 480 / 5 = 96, then 192.
		xPointsB = w / 5 * 2;
		yPointsB = controlAreaStart - 2
				* scoreB.getHeight() + scoreB.getHeight()
				/ 2.9F;
		xPoints = xPointsB + (int) (clock.getWidth() * 1.2);
		yPoints = controlAreaStart - h / 19;

		xlevelsB = 15;
		// The levels row sits on the last icon-height above controlAreaStart, with lives one icon
		// height higher.
		ylevelsB = controlAreaStart
				- levelsB.getHeight() + levelsB.getHeight()
				/ 5.9F;
		xlevels = xlevelsB + (int) (levelsB.getWidth() * 1.2);
		ylevels = controlAreaStart - levelsB.getHeight()
				/ 5.9F;

		xTimeB = w / 5 * 2;
		yTimeB = controlAreaStart
				- clock.getHeight() + clock.getHeight()
				/ 5.9F;
		xTime = xTimeB + (int) (scoreB.getWidth() * 1.2);
		yTime = controlAreaStart - clock.getHeight()
				/ 5.9F;

		// Bottom-right corner, 5 pixels from the right edge and 1 from the bottom.
		xPause = w - pauseB.getWidth() - 5;
		yPause = h - pauseB.getHeight() - 1;

		clock = GameView.buildBitmap(c, R.drawable.clock, h / 18);
		heart = GameView.buildBitmap(c, R.drawable.lives, h / 18);
		scoreB = GameView.buildBitmap(c, R.drawable.points, h / 18);
		levelsB = GameView.buildBitmap(c, R.drawable.levels_to_go, h / 18);
		// The pause icon is scaled by width, w / 6, unlike the other icons, which are scaled by h
		// / 18.
		pauseB = GameView.buildBitmap(c, R.drawable.pause, w / 6);
	}

	/**
	 * Sizes the cells from the surface and the level, builds the sprites and pipe bitmaps, centers
	 * the grid, clears the finish flags and sets the timer; resetTime chooses between a fresh
	 * timer and keeping the current one.
	 */
	private void initLevel(int height, int width, boolean resetTime) {
		// One eighth of the height is kept for the HUD: height 800 leaves 700 for the grid.
		int effectiveHeight = height
				- (int) (height * 0.125);
		int effectiveWidth = width;

		// Takes the smaller of height per row and width per column so the grid fits both ways.
		// Example: 700 / 6 rows = 116.7 and 480 / 4 cols = 120, so cells are 116 pixels.
		elementSize = (float) effectiveHeight / actualLevel.rows < (float) effectiveWidth
				/ actualLevel.cols ? effectiveHeight / actualLevel.rows
				: effectiveWidth / actualLevel.cols;
		// The design preference picks which color resources the pipes and sprites use.
		int design = Prefs.getDesign(c);

		// Arguments are the cell bitmap, the symbol, 8 fps and 8 frames, all scaled to elementSize
		// by buildAnimatedSprite.
		blueAnim = buildAnimatedSprite(
				Prefs.getColorDynamic(design, Constants.COLOR_ORANGE),
				R.drawable.orange_symbol, 8, 8);
		yellowAnim = buildAnimatedSprite(
				Prefs.getColorDynamic(design, Constants.COLOR_GREEN),
				R.drawable.green_symbol, 8, 8);
		purpleAnim = buildAnimatedSprite(
				Prefs.getColorDynamic(design, Constants.COLOR_PURPLE),
				R.drawable.purple_symbol, 8, 8);
		blue = buildBitmap(Prefs.getColor(design, Constants.COLOR_ORANGE));
		yellow = buildBitmap(Prefs.getColor(design, Constants.COLOR_GREEN));
		purple = buildBitmap(Prefs.getColor(design, Constants.COLOR_PURPLE));
		blue_round = buildBitmap(R.drawable.orange_round);
		yellow_round = buildBitmap(R.drawable.green_round);
		purple_round = buildBitmap(R.drawable.purple_round);
		shadowRound = buildBitmap(R.drawable.shadow_round);
		shadowStraight = buildBitmap(R.drawable.shadow_straight);

		// The icons are decoded again at native size, undoing an earlier rescale, so the setSizes
		// call at the end rescales from the originals.
		clock = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.clock);
		heart = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.lives);
		scoreB = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.points);
		pauseB = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.pause);
		levelsB = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.levels_to_go);
		background = BitmapFactory.decodeResource(this.getResources(),
				backgrounds[actualLevel.difficulty]);
		// Scaled to the fields w and h, not the parameters, so surfaceChanged has to set those
		// fields first.
		background = Bitmap.createScaledBitmap(background, w, h, true);

		// The integer expression is halved before it becomes a float: width 480 with 4 cells of
		// 116 gives 16 / 2 = 8.
		xGap = (getWidth() - actualLevel.cols * elementSize) / 2;
		// A margin wider than one cell is cut to one cell: width 720 with 4 cells of 116 gives a
		// margin of 128, so xGap becomes 116.
		xGap = elementSize - xGap < 0 ? elementSize : xGap;

		levelFinished = false;
		lostLifeMsgSent = false;

		if (resetTime) {
			// A fresh timer runs 2 to the power of difficulty minutes: 1 minute at difficulty 0.
			minutes = (int) Math.pow(2, actualLevel.difficulty);
			seconds = 0;
		} else {
			// -1 is the unset marker, and only it is replaced.
			minutes = minutes != -1 ? minutes : (int) Math
					.pow(2, actualLevel.difficulty);
			seconds = seconds != -1 ? seconds : 0;
		}

		// Example: h = 800 gives 800 - 10 = 790.
		controlAreaStart = h - h / 80;
		Log.i(Constants.tag, "controlAreaStart: " + controlAreaStart);
		setSizes();
	}

	/**
	 * Every pipe and shadow bitmap is one cell square, which drawSingleElementStatic relies on
	 * when it rotates about the bitmap center.
	 */
	private Bitmap buildBitmap(int background) {
		return GameView.buildBitmap(c, background, elementSize);
	}

	/**
	 * Bitmap and symbol are resource ids; both are scaled to the cell size before the sprite gets
	 * them.
	 */
	private AnimatedSprite buildAnimatedSprite(int bitmap, int symbol,
			int fps, int frameCount) {
		AnimatedSprite sprite = new AnimatedSprite();
		sprite.initalise(c, buildBitmap(bitmap), elementSize, elementSize,
				fps, frameCount, buildBitmap(symbol));
		return sprite;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Needs drawingThread to be non-null. It returns only after the thread has ended, and it
	 * retries join when interrupted.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// _draw is cleared before _run so the inner frame loop ends and the outer loop then sees
		// _run false.
		drawingThread._draw = false;
		drawingThread.setRunning(false);
		while (retry) {
			try {
				drawingThread.join();
				retry = false;
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * The drawing thread calls this each frame with the locked surface canvas, then draws the HUD
	 * on top. Layers go background, help, grid, HUD box, then shadows and bodies.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		painter.setColor(Color.LTGRAY);

		canvas.drawBitmap(background, 0, 0, painter);

		// Half-transparent rounded rects over fixed cell ranges, in cell units offset by xGap; the
		// first green one spans columns 0 to 2 of row 0.
		if (showHelp) { // HELP REGION
			painter.setStyle(Style.FILL_AND_STROKE);
			painter.setColor(c.getResources().getColor(R.color.half_green));
			canvas.drawRoundRect(new RectF(xGap + 0, 0, xGap + elementSize * 3,
					elementSize), 10, 10, painter);
			canvas.drawRoundRect(new RectF(xGap + 0, elementSize, xGap
					+ elementSize, elementSize * 4), 10, 10, painter);

			painter.setColor(c.getResources().getColor(R.color.half_purple));
			canvas.drawRoundRect(new RectF(xGap + elementSize * 3, elementSize,
					xGap + elementSize * 4, elementSize * 6), 10, 10, painter);
			canvas.drawRoundRect(new RectF(xGap + 0, elementSize * 5, xGap
					+ elementSize * 3, elementSize * 6), 10, 10, painter);

			painter.setColor(c.getResources().getColor(R.color.half_orange));
			canvas.drawRoundRect(new RectF(xGap + elementSize, elementSize * 2,
					xGap + elementSize * 3, elementSize * 3), 10, 10, painter);
			canvas.drawRoundRect(new RectF(xGap + elementSize * 2,
					elementSize * 3, xGap + elementSize * 3, elementSize * 5),
					10, 10, painter);

		}

		// LICNE GRIDU
		painter.setStrokeWidth(2);
		// drawLines saves and restores the paint color, so the help colors don't affect the grid.
		drawLines(canvas, actualLevel.rows, actualLevel.cols);
		painter.setStyle(Style.STROKE);

		painter.setColor(Color.LTGRAY);
		// The HUD box fills the bottom ninth: h = 800 gives 712 to 800.
		canvas.drawRoundRect(new RectF(0, h - h
				/ 9, w, h), 10, 10, painter);

		painter.setStyle(Style.FILL);
		painter.setColor(0x55FFFFFF);
		canvas.drawRoundRect(new RectF(3, h - 3 - h
				/ 9, w - 3, h - 3), 10, 10, painter);

		painter.setStyle(Style.FILL);
		painter.setColor(Color.BLACK);

		// Every shadow is drawn before any body, so no shadow falls on a neighbouring pipe or base
		// cell.
		drawElements(actualLevel.baseElements, canvas, true, true);
		// The touch thread clears and adds to points, so both passes lock it.
		synchronized (points) {
			drawElements(points, canvas, true);
		}
		drawElements(actualLevel.field, actualLevel.direction, canvas, true);

		drawElements(actualLevel.baseElements, canvas, true, false);
		synchronized (points) {
			drawElements(points, canvas, false);
		}
		drawElements(actualLevel.field, actualLevel.direction, canvas, false);

		painter.setStrokeWidth(7);
		painter.setColor(getResources().getColor(color));

		painter.setColor(Color.LTGRAY);
	}

	/**
	 * Draws cols + 1 vertical and rows + 1 horizontal lines, so each cell is closed on all four
	 * sides.
	 */
	private void drawLines(Canvas canvas, int rows, int cols) {
		int color = painter.getColor();
		painter.setColor(Color.DKGRAY);

		for (int k = 0; k <= cols; ++k)
			canvas.drawLine(k * elementSize + xGap, 0, k * elementSize
					+ xGap, rows * elementSize, painter);

		for (int k = 0; k <= rows; ++k)
			canvas.drawLine(0 + xGap, k * elementSize, cols * elementSize
					+ xGap, k * elementSize, painter);

		painter.setColor(color);
	}

	/**
	 * One sprite per color is moved and drawn for every base cell of that color, so all of them
	 * show the same animation frame.
	 */
	private void drawSingleElementDynamic(int x, int y, int type,
			Canvas canvas, boolean highlited, boolean shadow) {
		switch (type) {
		case R.color.blue:
			blueAnim.mXPos = x;
			blueAnim.mYPos = y;
			blueAnim.draw(canvas, shadow);
			break;
		case R.color.yellow:
			yellowAnim.mXPos = x;
			yellowAnim.mYPos = y;
			yellowAnim.draw(canvas, shadow);
			break;
		case R.color.purple:
			purpleAnim.mXPos = x;
			purpleAnim.mYPos = y;
			purpleAnim.draw(canvas, shadow);
			break;
		default:
			break;
		}
	}

	/**
	 * Always returns true so the view keeps getting MOVE and UP events for the gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x = event.getX();
			y = event.getY();

			// Finishing the activity does not end this method; the same touch is still checked
			// against the base cells below.
			if (drawPauseButton && x > xPause && y > yPause) {
				if (drawingThread != null) {
					drawingThread._draw = false;
					drawingThread.setRunning(false);
				}
				((TutorialActivity) c).finish();
			}

			// Gives the base cell's color, or R.color.none when the touch is not on a base cell.
			color = whichElementTouched(x, y);
			connected = false;
			collision = false;

			if (color != R.color.none) {
				if (Prefs.isVibrateAllowed(c)) {
					NotificationManager mgr = (NotificationManager) c
							.getSystemService(Context.NOTIFICATION_SERVICE);
					mgr.notify(R.string.app_name, notif);
				}
				if (Prefs.isSoundAllowed(c)) {
					// Touching a base of an already connected color breaks that pipe, so the
					// disconnect sound plays.
					if (actualLevel.isConnected(color)) {
						((TutorialActivity) c).playSound(GameActivity.SOUND_DISCONNECTED);
					} else {
						((TutorialActivity) c).playSound(GameActivity.SOUND_CONNECTED);
					}
				}
				// The (int) cast binds before the division, so this is integer division. As in
				// whichElementTouched, the result is clamped to the grid.
				lastTouchedBaseElement[0] = Math.min((int) y / elementSize, actualLevel.rows - 1);
				lastTouchedBaseElement[1] = Math.max(0, Math.min((int) (x - xGap)
						/ elementSize, actualLevel.cols - 1));
				// Erases this color's pipe and marks it unconnected, so touching a base always
				// starts its path over.
				clearColor(actualLevel.field, color);
				points.clear();
				// The base cell is the first point, with direction NONE. It is never drawn as pipe,
				// and flushVector does not write it to the field.
				points.add(new Element(lastTouchedBaseElement[0],
						lastTouchedBaseElement[1], color, Element.NONE));

				// Tutorial step: once the first connection has set colorToTouchNext, touching that
				// color again opens the disconnected dialog and freezes drawing.
				if (!disconnected
						&& colorToTouchNext != -1
						&& color == colorToTouchNext) {
					((TutorialActivity) c).showDisconnectedDialog();
					drawingThread._draw = false;
				}

			} else if (!continueDrawing(x, y)) {
				collision = true;
			} else {
				collision = false;
			}
			break;

		case MotionEvent.ACTION_UP:
			// Lifting without finishing opens the inconsistent dialog once the tutorial has
			// reached the disconnected step.
			if (!connected && !pathInconsistent && disconnected) {
				((TutorialActivity) c).showInconsistentDialog();
				drawingThread._draw = false;
			}
			// Only the color is cleared; points stays so a later touch on its last cell can resume
			// the path.
			color = R.color.none;
			break;

		case MotionEvent.ACTION_MOVE:
			// After a connection or collision, moves are ignored until the next ACTION_DOWN.
			if (connected || collision) {
				break;
			}

			float dx = Math.abs(event.getX() - x);
			float dy = Math.abs(event.getY() - y);

			// Moves under 4 pixels on both axes are skipped and x, y stay put, so slow drags still
			// add up.
			if ((dx >= 4) || (dy >= 4)) {
				x = event.getX();
				y = event.getY();

				// The (int) casts bind before the division, and the result is clamped to the grid
				// as in whichElementTouched.
				row = (int) y / elementSize;
				col = (int) (x - xGap) / elementSize;

				row = row >= actualLevel.rows ? actualLevel.rows - 1
						: row;
				col = col >= actualLevel.cols ? actualLevel.cols - 1
						: col;
				row = row < 0 ? 0 : row;
				col = col < 0 ? 0 : col;

				// Still on the starting base cell, so there is nothing to add.
				if (col == lastTouchedBaseElement[1]
						&& row == lastTouchedBaseElement[0]) {
					break;
				}

				// if "actual Block" is empty and has same type as type of
				// chosen
				// color and is the neighbour of source Block
				boolean connectedLevel = isNearSameColor(color, row, col,
						lastTouchedBaseElement[0], lastTouchedBaseElement[1]);
				int colorOfActualField = whichElementTouched(event.getX(),
						event.getY());

				if (connectedLevel) {
					connected = true;

					// Every step in the path has to move one cell straight, with no jump and no
					// diagonal.
					if (isConsistent(points)) {
						// vsetko je ok
						flushVector(points, color);
						points.clear();
						if (Prefs.isVibrateAllowed(c)) {
							NotificationManager mgr = (NotificationManager) c
									.getSystemService(Context.NOTIFICATION_SERVICE);
							mgr.notify(R.string.app_name, notif);
						}
						if (Prefs.isSoundAllowed(c))
							((TutorialActivity) c).playSound(GameActivity.SOUND_CONNECTED);
						// First connection in the tutorial: drawing freezes, the dialog opens and
						// the color is kept as the one to touch next.
						if (!firstConnected) {
							drawingThread._draw = false;
							((TutorialActivity) c).showConnectedDialog();
							colorToTouchNext = color;
						}
						// Clearing color ends this drag; points was already emptied after being
						// written to the field.
						color = R.color.none;
					} else {
						// cesta je neschodnos
						if (!pathInconsistent && disconnected) {
							((TutorialActivity) c).showInconsistentDialog();
							drawingThread._draw = false;
						}
						points.clear();
					}

				} else if (colorOfActualField != R.color.none) {
					color = R.color.none;
					collision = true;
					// som na inej farbe ako mam farbu vybranu
					if (!pathInconsistent && disconnected) {
						((TutorialActivity) c).showInconsistentDialog();
						drawingThread._draw = false;
					}
				} else if (actualLevel.field[row][col] != 0
						&& actualLevel.field[row][col] != color) {
					if (!pathInconsistent && disconnected) {
						((TutorialActivity) c).showInconsistentDialog();
						drawingThread._draw = false;
					}
					collision = true;
				} else {
					if (points.size() == 0) {
						points.add(new Element(row, col, color, 0));
						break;
					} else {
						if (points.lastElement().col == col
								&& points.lastElement().row == row) {
							break;
						} else {
							points.add(new Element(row, col, color, 0));
						}
					}
					setDirections(points);
					break;
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Returns false at once for an occupied cell. Otherwise it returns true when a base of this
	 * color other than the source sits one cell away, orthogonally. Example: source (2,1), other
	 * base (4,3), cell (3,3) gives a distance of 1, so (3,3) and (4,3) are appended.
	 */
	private boolean isNearSameColor(int color, int row, int col,
			int rowOfSourceBlock, int colOfSourceBlock) {
		boolean foundBefore = false;

		if (actualLevel.field[row][col] != 0) {
			return false;
		}

		for (Element elem : actualLevel.baseElements) {
			if (elem.type == color) {
				if ((Math.abs(elem.col - col) + Math.abs(elem.row - row)) == 1) {
					// ak susedny prvok ma rovnu farbu a pritom blok na
					// ktorom
					// som a zdrojovy blok nie sú totozné (nechcem aby bolo
					// treba prejst cez ten isty blok)
					if (elem.col != colOfSourceBlock
							|| elem.row != rowOfSourceBlock) {
						foundBefore = true;
						points.add(new Element(row, col, color, Element.NONE));
						points.add(new Element(elem.row, elem.col, color, Element.NONE));
					}
				}
			} else if (elem.col == col && elem.row == row) {
				// ak je blok na inej farbe, ukonci prejdenie vektorom
				return false;
			}
		}
		return foundBefore;
	}

	/**
	 * The first and last points are the two base cells and only get direction NONE. The cells in
	 * between get their color and direction, then the color is marked connected.
	 */
	private void flushVector(Vector<Element> points, int currentColor) {
		// Directions are computed again so the cells just added by isNearSameColor get their
		// shapes.
		int i = 0;
		setDirections(points);

		for (Element elem : points) {
			if (i == 0 || i == points.size() - 1)
				try {
					actualLevel.direction[elem.row][elem.col] = Element.NONE;
				} catch (Exception e) {}
			else {
				// Only interior cells are written to the field, so base cells never carry pipe
				// color.
				actualLevel.field[elem.row][elem.col] = elem.type;
				actualLevel.direction[elem.row][elem.col] = elem.direction;
			}
			++i;
		}

		// Runs after the cells are written; the path is then treated as connected.
		actualLevel.toggleConnected(currentColor, true);
	}

	/**
	 * Sets every cell of the color to 0 and marks it unconnected; direction is left alone, because
	 * the draw methods skip cells whose field is 0. It relies on every row being as long as row 0.
	 */
	private void clearColor(int[][] field, int color) {
		for (int k = 0; k < field.length; ++k)
			for (int j = 0; j < field[0].length; ++j) {
				if (field[k][j] == color)
					field[k][j] = 0;
			}

		actualLevel.toggleConnected(color, false);
	}

	/**
	 * Compares each point with the one before it. A repeat (difference 0,0) passes, a jump over a
	 * cell or a diagonal step fails, and a path of 0 or 1 points passes. Example: (2,1) then (3,2)
	 * fails.
	 */
	private boolean isConsistent(Vector<Element> path) {
		int absColDiff, absRowDiff;
		int i = 1;

		while (i < path.size()) {
			absColDiff = Math.abs(path.get(i).col - path.get(i - 1).col);
			absRowDiff = Math.abs(path.get(i).row - path.get(i - 1).row);

			if ((absColDiff > 1) || (absRowDiff > 1)) {
				return false;
			}

			if (absColDiff == 1 && absRowDiff == 1) {
				return false;
			}
			++i;
		}

		return true;
	}

	/**
	 * Maps a screen point to its clamped cell and returns the color of the base cell there, or
	 * R.color.none.
	 */
	private int whichElementTouched(float x, float y) {
		// Guards the integer divisions below, which would throw with a cell size of 0.
		if (elementSize == 0) {
			AboutActivity.showWarning((TutorialActivity) c, true, R.string.fatal_error);
			return R.color.none;
		}

		// Example: y = 250 and elementSize = 116 give row 2; a touch off the grid maps to the
		// nearest edge cell.
		int row = (int) y / elementSize;
		int col = (int) (x - xGap) / elementSize;

		row = row >= actualLevel.rows ? actualLevel.rows - 1 : row;
		col = col >= actualLevel.cols ? actualLevel.cols - 1 : col;
		row = row < 0 ? 0 : row;
		col = col < 0 ? 0 : col;

		if (row > actualLevel.rows || col > actualLevel.cols)
			return R.color.none;

		for (Element element : actualLevel.baseElements) {
			if (row == element.row && col == element.col) {
				return element.type;
			}
		}
		return R.color.none;
	}

	/**
	 * Must be called before surfaceChanged, because initLevel reads the level's size and
	 * difficulty.
	 */
	public void setActualLevel(Level level) {
		actualLevel = level;
	}

	/**
	 * Swaps in a new level with a fresh timer of 2 to the power of difficulty minutes and sets the
	 * score to s.
	 */
	public void setNewLevel(Level lvl, int s) {
		points.clear();
		actualLevel = lvl;
		initLevel(h, w, true);
		// As in surfaceChanged, the HUD positions are taken again from the rescaled icons.
		setSizes();
		score = s;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Squares each axis in m/s² and adds them up; gravity alone is about 96, well under the lowest
	 * threshold of 200. Example: a threshold of 300 needs about 17.3 m/s² in all.
	 */
	public void onSensorChanged(SensorEvent e) {
		if (Prefs.isShakeAllowed(c)
				&& (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER)) {
			double netForce = (e.values[0] * e.values[0]);
			netForce += (e.values[1] * e.values[1]);
			netForce += (e.values[2] * e.values[2]);
			if (netForce > SHAKE_THRESHOLD) {
				clearColor(actualLevel.field, R.color.blue);
				clearColor(actualLevel.field, R.color.yellow);
				clearColor(actualLevel.field, R.color.purple);
				if (Prefs.isVibrateAllowed(c)) {
					// The pattern is put back right after notify, because notif is shared by every
					// touch vibration.
					notif.vibrate = longVibes;
					NotificationManager mgr = (NotificationManager) c
							.getSystemService(Context.NOTIFICATION_SERVICE);
					mgr.notify(R.string.app_name, notif);
					notif.vibrate = shortVibes;
				}
			}
		}
	}

	/**
	 * If drawing raises a RuntimeException, the pause icon is decoded again at native size and
	 * drawn once more.
	 */
	private void drawPauseButton(Canvas canvas) {
		if (drawPauseButton) {
			try {
				canvas.drawBitmap(pauseB, xPause, yPause, painter);
			} catch (RuntimeException ex) {
				pauseB = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.pause);
				canvas.drawBitmap(pauseB, xPause, yPause, painter);
			}
		}
	}

	public String getLevelState() {
		return actualLevel.getLevelState();
	}

	/**
	 * Clears all three colors' pipes and connected flags and the current path, and lets the finish
	 * and life-lost messages be sent again.
	 */
	public void reset() {
		clearColor(actualLevel.field, R.color.blue);
		clearColor(actualLevel.field, R.color.purple);
		clearColor(actualLevel.field, R.color.yellow);
		actualLevel.connected[0] = false;
		actualLevel.connected[1] = false;
		actualLevel.connected[2] = false;
		points.clear();
		levelFinished = false;
		lostLifeMsgSent = false;
	}

	/**
	 * After this the view can't draw again, because its bitmaps are recycled and its sprites are
	 * null.
	 */
	public void cleanup() {
		// Recycled bitmaps cannot be drawn, so the thread is stopped and waited for first.
		surfaceDestroyed(getHolder());

		background.recycle();
		blue.recycle();
		yellow.recycle();
		purple.recycle();
		clock.recycle();
		heart.recycle();
		scoreB.recycle();
		pauseB.recycle();

		blueAnim = null;
		yellowAnim = null;
		purpleAnim = null;
	}

	/**
	 * Uses the default accelerometer at the UI rate; unregisterShaker can only be called after
	 * this, since it uses the manager set here.
	 */
	public void registerShaker() {
		mgr = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		mgr.registerListener(this,
				mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	public void unregisterShaker() {
		mgr.unregisterListener(this);
	}

	/**
	 * Skips direction NONE and cells past the grid. UP_DOWN is the straight turned 90°, LEFT_RIGHT
	 * the straight as is and TOP_LEFT the corner as is. TOP_RIGHT, DOWN_LEFT and DOWN_RIGHT are
	 * the corner turned 90°, 270° and 180°.
	 */
	private void drawSingleElementStatic(int x, int y, int type, int direction,
			Canvas canvas, boolean shadow) {
		// Draws nothing for direction NONE or for a position past the grid's edge.
		if (x > actualLevel.cols * elementSize
				|| y > (actualLevel.rows - 1) * elementSize
				|| direction == Element.NONE) {
			return;
		}

		// Rotations turn about the center of blue, which works for every color because all pipe
		// bitmaps are one cell square.
		matrix.reset();
		boolean round = true;

		switch (type) {
		case R.color.blue:
			bitmapToDraw = blue;
			bitmapRoundToDraw = blue_round;
			break;
		case R.color.yellow:
			bitmapToDraw = yellow;
			bitmapRoundToDraw = yellow_round;
			break;
		case R.color.purple:
			bitmapToDraw = purple;
			bitmapRoundToDraw = purple_round;
			break;
		default:
			break;
		}

		switch (direction) {
		case Element.UP_DOWN:
			matrix.setRotate(90, blue.getWidth() / 2, blue.getHeight() / 2);
			round = false;
			break;
		case Element.LEFT_RIGHT:
			round = false;
			break;
		case Element.TOP_LEFT:
			round = true;
			break;
		case Element.TOP_RIGHT:
			round = true;
			matrix.setRotate(90, blue.getWidth() / 2, blue.getHeight() / 2);
			break;
		case Element.DOWN_LEFT:
			round = true;
			matrix.setRotate(270, blue.getWidth() / 2, blue.getHeight() / 2);
			break;
		case Element.DOWN_RIGHT:
			round = true;
			matrix.setRotate(180, blue.getWidth() / 2, blue.getHeight() / 2);
			break;
		default:
			break;
		}

		if (round) {
			// The shadow is placed width / 15 down and right of the cell (7 pixels at a cell size
			// of 116), and the body is moved back to the cell corner.
			matrix.postTranslate(blue.getWidth() / 15 + x,
					blue.getWidth() / 15 + y);
			if (shadow) {
				canvas.drawBitmap(shadowRound, matrix, painter);
			} else {
				matrix.postTranslate(-blue.getWidth() / 15,
						-blue.getWidth() / 15);

				canvas.drawBitmap(bitmapRoundToDraw, matrix, painter);
			}
		} else {
			matrix.postTranslate(blue.getWidth() / 15 + x,
					blue.getWidth() / 15 + y);
			if (shadow) {
				canvas.drawBitmap(shadowStraight, matrix, painter);
			} else {
				matrix.postTranslate(-blue.getWidth() / 15,
						-blue.getWidth() / 15);

				canvas.drawBitmap(bitmapToDraw, matrix, painter);
			}
		}
	}

	/**
	 * Draws every filled cell's shadow and then every filled cell's body, in two passes.
	 */
	private void drawElements(int[][] field, int[][] direction, Canvas canvas) {
		for (int k = 0; k < field.length; ++k)
			for (int j = 0; j < field[0].length; ++j) {
				if (field[k][j] != 0) {
					int x = (int) (j * elementSize + xGap);
					int y = k * elementSize;
					drawSingleElementStatic(x, y, field[k][j],
							direction[k][j], canvas, true);
				}
			}

		for (int k = 0; k < field.length; ++k)
			for (int j = 0; j < field[0].length; ++j) {
				if (field[k][j] != 0) {
					int x = (int) (j * elementSize + xGap);
					int y = k * elementSize;
					drawSingleElementStatic(x, y, field[k][j],
							direction[k][j], canvas, false);
				}
			}
	}

	/**
	 * Draws all base-cell shadows in one pass, then all bodies in a second.
	 */
	private void drawElements(Element[] baseElements, Canvas canvas,
			boolean highlited) {
		for (Element elem : baseElements) {
			int x = (int) (elem.col * elementSize + xGap);
			int y = elem.row * elementSize;
			drawSingleElementDynamic(x, y, elem.type, canvas, highlited, true);
		}

		for (Element elem : baseElements) {
			int x = (int) (elem.col * elementSize + xGap);
			int y = elem.row * elementSize;
			drawSingleElementDynamic(x, y, elem.type, canvas, highlited, false);
		}
	}

	/**
	 * After the shadow pass i stays 1, so the body pass also draws the first point, which returns
	 * early because its direction is NONE.
	 */
	private void drawElements(Vector<Element> points, Canvas canvas) {
		int i = 0;

		// the first element is skipped only in the shadow pass
		for (Element elem : points) {
			if (i == 0) {
				i = 1;
				continue;
			}
			int x = (int) (elem.col * elementSize + xGap);
			int y = elem.row * elementSize;
			drawSingleElementStatic(x, y, elem.type, elem.direction, canvas,
					true);
		}

		for (Element elem : points) {
			if (i == 0) {
				i = 1;
				continue;
			}
			int x = (int) (elem.col * elementSize + xGap);
			int y = elem.row * elementSize;
			drawSingleElementStatic(x, y, elem.type, elem.direction, canvas,
					false);
		}
	}

	/**
	 * Corners are chosen by where the next cell lies. The first point and a repeat get NONE, and
	 * the last point has no next cell so it stays straight. Example: previous cell above and next
	 * cell to the right gives TOP_RIGHT.
	 */
	private void setDirections(Vector<Element> points) {
		int i = 0;
		int direction;
		int prevElemRow, prevElemCol, nextElemRow, nextElemCol;

		for (Element elem : points) {
			direction = Element.NONE;

			if (i != 0) {
				if ((elem.row == points.get(i - 1).row && elem.col == points
						.get(i - 1).col)) {
					// preco sa tu pravidelne objavuje stejny element dvakrat
					elem.direction = direction;
					++i;
					continue;
				}

				// Offset from the previous cell: a positive row means the path came from above, a
				// positive col means it came from the left.
				prevElemRow = elem.row - points.get(i - 1).row;
				prevElemCol = elem.col - points.get(i - 1).col;

				if (prevElemRow >= 1) { // tento element je o riadok nizsie ako
										// predchadzajuci
					direction = Element.UP_DOWN;
					if (i + 1 < points.size()) {
						// The offset to the next cell: a negative col means the next cell is to
						// the right.
						nextElemRow = elem.row - points.get(i + 1).row;
						nextElemCol = elem.col - points.get(i + 1).col;

						if (nextElemCol <= -1) {
							direction = Element.TOP_RIGHT;
						} else if (nextElemCol >= 1) {
							direction = Element.TOP_LEFT;
						}
					}
				} else if (prevElemRow <= -1) { // tento element je o riadok
												// vyssie ako predchadzajuci
					direction = Element.UP_DOWN;
					if (i + 1 < points.size()) {
						nextElemRow = elem.row - points.get(i + 1).row;
						nextElemCol = elem.col - points.get(i + 1).col;

						if (nextElemCol <= -1) {
							direction = Element.DOWN_RIGHT;
						} else if (nextElemCol >= 1) {
							direction = Element.DOWN_LEFT;
						}
					}
				} else { // je v tom istom riadku

					direction = Element.LEFT_RIGHT;
					// Example: previous (2,1), this (2,2), next (3,2) give prevElemCol 1 and
					// nextElemRow -1, so DOWN_LEFT.
					if (prevElemCol >= 1) { // je o stlpec vpravo
						if (i + 1 < points.size()) {
							nextElemRow = elem.row - points.get(i + 1).row;

							if (nextElemRow <= -1) {
								direction = Element.DOWN_LEFT;
							} else if (nextElemRow >= 1) {
								direction = Element.TOP_LEFT;
							}
						}
					} else if (prevElemCol <= -1) { // je o stlpec vlavo
						if (i + 1 < points.size()) {
							nextElemRow = elem.row - points.get(i + 1).row;

							if (nextElemRow <= -1) {
								direction = Element.DOWN_RIGHT;
							} else if (nextElemRow >= 1) {
								direction = Element.TOP_RIGHT;
							}
						}
					}
				}
			}
			elem.direction = direction;
			++i;
		}
	}

	/**
	 * Draws the text twice, first in black 2 pixels down and right as a shadow, then on top in
	 * white, or light red once under 30 seconds are left in the last minute.
	 */
	private void drawTimer(Canvas canvas) {
		canvas.drawBitmap(clock, xTimeB, yTimeB, painter);

		painter.setStrokeWidth(1);
		painter.setStyle(Style.FILL_AND_STROKE);
		painter.setColor(Color.BLACK);
		canvas.drawText(getTime(), xTime + 2, yTime + 2, painter);

		if (minutes == 0 && seconds < 30)
			painter.setColor(0xFFFF9F9F);
		else
			painter.setColor(Color.WHITE);

		canvas.drawText(getTime(), xTime, yTime, painter);

		painter.setStyle(Style.STROKE);
		painter.setColor(Color.WHITE);
	}

	/**
	 * Zero-pads both parts: 1 minute 5 seconds gives "01:05".
	 */
	private String getTime() {
		return (minutes < 10 ? "0" + minutes : minutes + "") + ":"
				+ (seconds < 10 ? "0" + seconds : seconds + "");
	}

	/**
	 * The same two-layer shadow and white text as the timer, with the icon drawn between the
	 * layers.
	 */
	private void drawScore(Canvas canvas) {
		painter.setStrokeWidth(1);
		painter.setStyle(Style.FILL_AND_STROKE);
		painter.setColor(Color.BLACK);
		canvas.drawText(score + "", xPoints + 2, yPoints + 2, painter);

		painter.setColor(Color.WHITE);
		canvas.drawBitmap(scoreB, xPointsB, yPointsB, painter);
		canvas.drawText(score + "", xPoints, yPoints, painter);
		painter.setStyle(Style.STROKE);
	}

	private void drawLives(Canvas canvas) {
		painter.setStrokeWidth(1);
		painter.setStyle(Style.FILL_AND_STROKE);
		painter.setColor(Color.BLACK);
		canvas.drawText(lives + "", xLives + 2, yLives + 2, painter);

		painter.setColor(Color.WHITE);
		canvas.drawBitmap(heart, xLivesB, yLivesB, painter);
		canvas.drawText(lives + "", xLives, yLives, painter);
		painter.setStyle(Style.STROKE);
	}

	private void drawLevels(Canvas canvas) {
		painter.setStrokeWidth(1);
		painter.setStyle(Style.FILL_AND_STROKE);
		painter.setColor(Color.BLACK);
		canvas.drawText(levelsToGo + "", xlevels + 2, ylevels + 2, painter);

		painter.setColor(Color.WHITE);
		canvas.drawBitmap(levelsB, xlevelsB, ylevelsB, painter);
		canvas.drawText(levelsToGo + "", xlevels, ylevels, painter);
		painter.setStyle(Style.STROKE);
	}

	/**
	 * True only when the touch's clamped cell is the last point of a kept path; it then takes the
	 * color back from that point so later moves extend it. An empty path gives false.
	 */
	private boolean continueDrawing(float x, float y) {
		int row = (int) y / elementSize;
		int col = (int) (x - xGap) / elementSize;

		row = row >= actualLevel.rows ? actualLevel.rows - 1 : row;
		col = col >= actualLevel.cols ? actualLevel.cols - 1 : col;
		row = row < 0 ? 0 : row;
		col = col < 0 ? 0 : col;

		if (row > actualLevel.rows || col > actualLevel.cols || points.size() <= 0)
			return false;

		Element lastElement = points.lastElement();

		if (row == lastElement.row && col == lastElement.col) {
			color = lastElement.type;
			return true;
		} else {
			return false;
		}

	}

	/**
	 * justShadows chooses whether this call draws only base-cell shadows or only bodies, so onDraw
	 * can layer them.
	 */
	private void drawElements(Element[] baseElements, Canvas canvas,
			boolean highlited, boolean justShadows) {
		if (justShadows) {
			for (Element elem : baseElements) {
				int x = (int) (elem.col * elementSize + xGap);
				int y = elem.row * elementSize;
				drawSingleElementDynamic(x, y, elem.type, canvas, highlited,
						true);
			}
		} else {
			for (Element elem : baseElements) {
				int x = (int) (elem.col * elementSize + xGap);
				int y = elem.row * elementSize;
				drawSingleElementDynamic(x, y, elem.type, canvas, highlited,
						false);
			}
		}
	}

	/**
	 * Skips the first point, which is the starting base cell, in whichever pass is drawn.
	 */
	private void drawElements(Vector<Element> points, Canvas canvas,
			boolean justShadows) {
		int i = 0;
		if (justShadows) {
			for (Element elem : points) {
				if (i == 0) {
					i = 1;
					continue;
				}
				int x = (int) (elem.col * elementSize + xGap);
				int y = elem.row * elementSize;
				drawSingleElementStatic(x, y, elem.type, elem.direction,
						canvas, true);
			}
		} else {
			for (Element elem : points) {
				if (i == 0) {
					i = 1;
					continue;
				}
				int x = (int) (elem.col * elementSize + xGap);
				int y = elem.row * elementSize;
				drawSingleElementStatic(x, y, elem.type, elem.direction,
						canvas, false);
			}
		}
	}

	/**
	 * Draws only the shadow or only the body of each filled cell, as justShadows says.
	 */
	private void drawElements(int[][] field, int[][] direction, Canvas canvas,
			boolean justShadows) {
		if (justShadows) {
			for (int k = 0; k < field.length; ++k)
				for (int j = 0; j < field[0].length; ++j) {
					if (field[k][j] != 0) {
						int x = (int) (j * elementSize + xGap);
						int y = k * elementSize;
						drawSingleElementStatic(x, y, field[k][j],
								direction[k][j], canvas, true);
					}
				}
		} else {
			for (int k = 0; k < field.length; ++k)
				for (int j = 0; j < field[0].length; ++j) {
					if (field[k][j] != 0) {
						int x = (int) (j * elementSize + xGap);
						int y = k * elementSize;
						drawSingleElementStatic(x, y, field[k][j],
								direction[k][j], canvas, false);
					}
				}
		}
	}

	/**
	 * _run keeps the thread alive and _draw gates the frame loop. With _draw false the thread only
	 * sleeps 25 ms at a time, so drawing picks up again as soon as _draw is set.
	 */
	public class DrawingThread extends Thread {
		private TutorialView _panel;
		private SurfaceHolder _surfaceHolder;
		private long mTimer;

		private volatile boolean _run = false;
		public volatile boolean _draw = false;

		public DrawingThread(SurfaceHolder surfaceHolder, TutorialView panel) {
			_surfaceHolder = surfaceHolder;
			_panel = panel;
		}

		public void setRunning(boolean run) {
			_run = run;
		}

		public void run() {
			Canvas canv;
			while (_run) {
				while (_draw) {
					canv = null;
					mTimer = System.currentTimeMillis();

					try {
						// Null locks the whole surface; the finally block posts the canvas each
						// time one was obtained.
						canv = _surfaceHolder.lockCanvas(null);
						synchronized (_surfaceHolder) {
							_panel.onDraw(canv);
							// All three sprites advance with the same timestamp, so the colors
							// stay in step.
							blueAnim.update(mTimer);
							yellowAnim.update(mTimer);
							purpleAnim.update(mTimer);
							_panel.drawTimer(canv);
							_panel.drawLives(canv);
							_panel.drawScore(canv);
							_panel.drawPauseButton(canv);
							_panel.drawLevels(canv);

							// The flag makes sure the finish message is posted once, until
							// initLevel or reset clears it.
							if (!levelFinished && actualLevel.levelFinished()) {
								levelFinished = true;
								Message msg = Message.obtain();
								msg.arg1 = LEVEL_FINISHED;
								handler.sendMessageDelayed(msg, 10);
							}
							// Reads the activity's lostLife and gameOver flags; life lost is
							// checked first and then stops frames.
							if (((TutorialActivity) c).lostLife
									&& !lostLifeMsgSent) {
								lostLifeMsgSent = true;
								Message msg = Message.obtain();
								msg.arg1 = LOST_LIFE;
								handler.sendMessageDelayed(msg, 10);
								_draw = false;
							} else if (((TutorialActivity) c).gameOver) {
								Message msg = Message.obtain();
								msg.arg1 = GAME_OVER;
								handler.sendMessageDelayed(msg, 10);
								_draw = false;
							} else {
								((TutorialActivity) c).updateTimer(mTimer);
							}
							try {
								// Sleeping inside the frame keeps the rate below 40 frames per
								// second.
								Thread.sleep(25);
							} catch (InterruptedException e) {
							}
						}
					} catch (Exception e) {
						// Any exception in a frame, including drawing on a null canvas, ends the
						// thread for good.
						return;
					} finally {
						if (canv != null) {
							_surfaceHolder.unlockCanvasAndPost(canv);
						}
					}
				}
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
				}
			}
		}
	}

}
