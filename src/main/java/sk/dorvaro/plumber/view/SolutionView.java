/*
 * Renders a Level's puzzle board on a SurfaceView from a background thread. It draws grid lines,
 * the level's base elements as animated sprites, pipe segments from the points vector, and the
 * field/direction arrays. Each layer is drawn in two passes, so every shadow lies under every
 * piece. setActualLevel must come before surfaceChanged, which sizes cells from the level's rows
 * and cols, builds bitmaps and sprites at that size, and starts a DrawingThread calling onDraw
 * about every 25 ms. A Handler turns message codes into GameActivity dialogs, and cleanup stops
 * the thread before recycling bitmaps.
 */
package sk.dorvaro.plumber.view;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

import sk.dorvaro.plumber.AboutActivity;
import sk.dorvaro.plumber.GameActivity;
import sk.dorvaro.plumber.R;
import sk.dorvaro.plumber.helper.Constants;
import sk.dorvaro.plumber.helper.Prefs;
import sk.dorvaro.plumber.helper.elements.AnimatedSprite;
import sk.dorvaro.plumber.helper.elements.Element;
import sk.dorvaro.plumber.helper.level.Level;

public class SolutionView extends SurfaceView implements SurfaceHolder.Callback {
	
	private static Notification notif = new Notification();
	/**
	 * Alternating durations in milliseconds: wait 10, then vibrate 100.
	 */
	private static final long[] shortVibes = {10,100};
	
	/**
	 * Indexed by actualLevel.difficulty, so difficulty must lie in 0..5; every entry is currently
	 * the same drawable.
	 */
	private static final int[] backgrounds = {R.drawable.background0,R.drawable.background0,R.drawable.background0,R.drawable.background0,R.drawable.background0,R.drawable.background0};
	/**
	 * Shared by every static element; drawSingleElementStatic resets it before composing each
	 * rotation and translation.
	 */
	private static Matrix matrix = new Matrix();
	
	/**
	 * When either flag is true, onDraw darkens the board area above the status bar.
	 */
	private boolean controlsVisible = false, dialogVisible = false;
	public  boolean levelFinished = false, lostLifeMsgSent = false;

	private Context c;
	private Bitmap red, green, blue, black, orange, yellow, purple, red_round, green_round, blue_round, black_round,
		orange_round, yellow_round, purple_round, shadowRound, shadowStraight, playB, pauseB, background, clock, heart, scoreB, levelsB, bitmapToDraw, bitmapRoundToDraw;
	private AnimatedSprite redAnim, greenAnim, blueAnim, blackAnim, orangeAnim, yellowAnim, purpleAnim;
	private Paint painter;
	/**
	 * h and w are the surface size from surfaceChanged; elementSize is the side of one square cell
	 * in pixels.
	 */
	private int h, w, elementSize;
	/**
	 * Holds a color resource id rather than an ARGB value, so onDraw resolves it through getColor.
	 */
	private int color;	
	/**
	 * xGap is the left offset of the grid, clamped to at most one cell in initLevel.
	 */
	private float  xGap, xTimeB, xLivesB, xPointsB, xlevelsB;
	public DrawingThread drawingThread;
	
	/**
	 * Carried in Message.arg1 and switched on by the handler.
	 */
	private static final int LEVEL_FINISHED = 0, LOST_LIFE = 1, GAME_OVER = 2, FATAL_ERROR = 3;
	/**
	 * minutes and seconds start at -1 as a "not set" marker, which initLevel replaces.
	 */
	public int score,lives, minutes, seconds;
	/**
	 * onDraw iterates this while synchronized on it, so code that changes it must hold the same
	 * lock to avoid a ConcurrentModificationException during a frame.
	 */
	private Vector<Element> points;
	private SensorManager mgr;
	public Level actualLevel; 
	
	// 0 == level finished
	// 1 == life lost
	private Handler handler = new Handler() {
		// The Handler binds to the looper of the thread that builds the view, so these dialogs
		// open there and not on the drawing thread.
		@Override
		public void handleMessage(Message msg) {
			// Codes other than the four constants are ignored.
			switch (msg.arg1) {
			case LEVEL_FINISHED:
				((GameActivity) c).showLevelFinishedDialog();
				break;
			case LOST_LIFE:
				((GameActivity) c).showLifeLostDialog();
				break;
			case GAME_OVER:
				((GameActivity) c).showGameOverDialog();
				break;
			case FATAL_ERROR:
				// The cast requires the view to be hosted in a GameActivity.
				AboutActivity.showWarning((GameActivity) c, true, R.string.fatal_error);
				break;
			}
		}
	};

	public SolutionView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}

	public SolutionView(Context context) {
		super(context);
		init(context);
	}
	
	public void setDialogVisible(boolean dialog) {
		dialogVisible = dialog;
	}
	
	/**
	 * HUD bitmaps are decoded here at native size and replaced by scaled copies in setSizes once
	 * the surface size is known.
	 */
	private void init(Context context) {
		c = context;
		getHolder().addCallback(this);
		painter = new Paint();
		painter.setColor(Color.LTGRAY);
		painter.setStrokeWidth(5);
		painter.setStyle(Paint.Style.STROKE);
		painter.setStrokeJoin(Paint.Join.MITER);
		painter.setStrokeCap(Paint.Cap.SQUARE);
		color = R.color.none;
		points = new Vector<Element>();
		levelFinished = false;
		lostLifeMsgSent = false;
		notif.vibrate = shortVibes;
		minutes = -1;
		seconds = -1;
		lives = 3;
		clock = BitmapFactory.decodeResource(getResources(), R.drawable.clock);
		heart = BitmapFactory.decodeResource(getResources(), R.drawable.lives);
		scoreB = BitmapFactory.decodeResource(getResources(), R.drawable.points);
		levelsB = BitmapFactory.decodeResource(getResources(), R.drawable.levels_to_go);
		pauseB = BitmapFactory.decodeResource(getResources(), R.drawable.pause);
		playB = BitmapFactory.decodeResource(getResources(), R.drawable.button_play);
	}

	/**
	 * Runs for the first layout and on every resize. Sizing and bitmap building depend on the new
	 * width and height.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { 
		// A thread started by an earlier change of this surface is stopped first.
		if (drawingThread != null)
			surfaceDestroyed(holder);
		h = height;
		w = width;
		// Exceptions from level setup are swallowed and the thread still starts; OutOfMemoryError
		// is an Error, so it is not caught here.
		try {
			initLevel(height,width,false);
		} catch (Exception e) {
		}
		setSizes();
		drawingThread = new DrawingThread(getHolder(), this);
		drawingThread.setRunning(true);
		drawingThread._draw = true;
		drawingThread.start();
	}
	
	/**
	 * Sizes are relative to the surface: for h=1280 the text is 51 px and the HUD icons are 71 px,
	 * and for w=720 the buttons are 120 px.
	 */
	private void setSizes() {
		painter.setTextSize(h/25);
		clock = SolutionView.buildBitmap(c,R.drawable.clock, h/18);
		heart = SolutionView.buildBitmap(c,R.drawable.lives, h/18);
		scoreB = SolutionView.buildBitmap(c,R.drawable.points, h/18);
		levelsB = SolutionView.buildBitmap(c,R.drawable.levels_to_go, h/18);	
		pauseB = SolutionView.buildBitmap(c,R.drawable.pause, w/6);
		playB = SolutionView.buildBitmap(c,R.drawable.button_play, w/6);
	}

	private void initLevel(int height, int width, boolean newGame) throws OutOfMemoryError {
		// Reserves 12.5% of the height below the board, then takes the smaller per-cell size. For
		// example, at 720x1280 with 8 rows and 6 cols: 1120/8=140 and 720/6=120, so elementSize is
		// 120.
		int tmpHeight = height-((int)(0.125*height));
		elementSize =  ((float)tmpHeight/(float)actualLevel.rows) < ((float)width/(float)actualLevel.cols) ? tmpHeight/actualLevel.rows : width/actualLevel.cols;
		int design = Prefs.getDesign(c);
		// Each color gets one sprite whose frame bitmap and symbol are both scaled to elementSize.
		redAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_RED),R.drawable.red_symbol,8,8);
		greenAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_GREEN),R.drawable.green_symbol,8,8);
		blueAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_BLUE),R.drawable.blue_symbol,8,8);
		blackAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_BLACK),R.drawable.black_symbol,8,8);
		orangeAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_ORANGE),R.drawable.orange_symbol,8,8);
		yellowAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_YELLOW),R.drawable.yellow_symbol,8,8);
		purpleAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_PURPLE),R.drawable.purple_symbol,8,8);
		// Straight pieces come from the design-specific colors, while elbow pieces use fixed round
		// drawables.
		red = buildBitmap(Prefs.getColor(design,Constants.COLOR_RED));
		green = buildBitmap(Prefs.getColor(design,Constants.COLOR_GREEN));
		blue = buildBitmap(Prefs.getColor(design,Constants.COLOR_BLUE));
		black = buildBitmap(Prefs.getColor(design,Constants.COLOR_BLACK));
		orange = buildBitmap(Prefs.getColor(design,Constants.COLOR_ORANGE));
		yellow = buildBitmap(Prefs.getColor(design,Constants.COLOR_YELLOW));
		purple = buildBitmap(Prefs.getColor(design,Constants.COLOR_PURPLE));
		red_round = buildBitmap(R.drawable.red_round);
		green_round = buildBitmap(R.drawable.green_round);
		blue_round = buildBitmap(R.drawable.blue_round);
		black_round = buildBitmap(R.drawable.black_round);
		orange_round = buildBitmap(R.drawable.orange_round);
		yellow_round = buildBitmap(R.drawable.yellow_round);
		purple_round = buildBitmap(R.drawable.purple_round);
		shadowRound = buildBitmap(R.drawable.shadow_round);
		shadowStraight = buildBitmap(R.drawable.shadow_straight);
		background = BitmapFactory.decodeResource(getResources(), backgrounds[actualLevel.difficulty]);
		// Uses the fields w and h, so surfaceChanged must set them before calling this.
		background = Bitmap.createScaledBitmap(background, w, h, true);
		// Centers the grid horizontally, but a gap wider than one cell is cut to elementSize. For
		// example, width 1000, 6 cols and cell 120 give (1000-720)/2=140, which becomes 120.
		xGap = (getWidth()-actualLevel.cols*elementSize)/2;
		xGap = ((elementSize - xGap) < 0) ? elementSize : xGap;
		
		levelFinished = false;
		lostLifeMsgSent = false;
		
		// A new game gets 2^difficulty minutes, for example 8 at difficulty 3. Otherwise, values
		// already set survive, so a surface change keeps the running timer.
		if (newGame) {
			minutes = (int) Math.pow(2, actualLevel.difficulty);
			seconds = 0;
		} else {
			minutes = (minutes != -1) ? minutes : (int) Math.pow(2, actualLevel.difficulty);
			seconds = (seconds != -1) ? seconds : 0;
		}
		setSizes();
	}	
	
	private Bitmap buildBitmap(int drawableId) {
		return SolutionView.buildBitmap(c,drawableId,elementSize);
	}
	
	/**
	 * Decodes at native resolution, then scales with filtering to a bitmapSize square.
	 */
	public static Bitmap buildBitmap(Context c,int drawableId,int bitmapSize) {
		return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(c.getResources(), drawableId), bitmapSize, bitmapSize, true);
	}
	
	private AnimatedSprite buildAnimatedSprite(int drawableSpriteId,	int symbol, int frameRate, int frameCount) {
		AnimatedSprite animation = new AnimatedSprite();
		animation.initalise(c, buildBitmap(drawableSpriteId), elementSize,elementSize, frameRate, frameCount, buildBitmap(symbol));
		return animation;
	}

	public void surfaceCreated(SurfaceHolder holder) {	}
	/**
	 * Clearing both flags makes the inner and outer loops of run exit. join is retried until the
	 * thread has ended, so nothing draws on the surface after this returns. drawingThread must
	 * already exist.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		drawingThread._draw = false;
		drawingThread.setRunning(false);
		while (retry) {
			try {
				drawingThread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
	}

	/**
	 * Called by DrawingThread with the locked surface canvas. The base, point and field layers
	 * each draw their shadows first and their pieces second, so no shadow covers a piece.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		painter.setColor(Color.LTGRAY);
		canvas.drawBitmap(background, 0, 0, painter);
		painter.setStrokeWidth(2);
		drawLines(canvas,actualLevel.rows,actualLevel.cols);
		painter.setStyle(Paint.Style.STROKE);
		painter.setColor(Color.LTGRAY);
		// The status panel fills the bottom ninth: for h=1280 it spans y 1138 to 1280, with an
		// inner translucent fill inset by 3 px.
		canvas.drawRoundRect(new RectF(0,h-(h/9),w,h), 10, 10, painter);
		painter.setStyle(Paint.Style.FILL);
		painter.setColor(0x55FFFFFF);
		canvas.drawRoundRect(new RectF(3,h-3-(h/9),w-3,h-3), 10, 10, painter);
		painter.setStyle(Paint.Style.FILL);
		painter.setColor(Color.BLACK);
		drawElements(actualLevel.baseElements,canvas,true,true);
		synchronized (points) {
			drawElements(points,canvas,true);
		}
		drawElements(actualLevel.field,actualLevel.direction,canvas,true);
		drawElements(actualLevel.baseElements,canvas,true,false);
		synchronized (points) {
			drawElements(points,canvas,false);
		}
		drawElements(actualLevel.field,actualLevel.direction,canvas,false);
		if (controlsVisible || dialogVisible) {
			// A translucent black overlay dims only the board, leaving the status panel visible.
			painter.setColor(0x77000000);
			canvas.drawRoundRect(new RectF(0,0,w,h-(h/9)), 10, 10, painter);
			painter.setColor(Color.BLACK);
		}
		painter.setStrokeWidth(7);
		painter.setColor(getResources().getColor(color));
		painter.setColor(Color.LTGRAY);
	}
	
	
	/**
	 * Draws columns+1 vertical and rows+1 horizontal lines shifted by xGap, then restores the
	 * caller's paint color.
	 */
	private void drawLines(Canvas canvas, int rows, int columns) {
		int initcolor = painter.getColor();
		painter.setColor(Color.DKGRAY);
		for (int stlpec = 0; stlpec <= columns;stlpec++)
			canvas.drawLine(xGap + stlpec*elementSize,0,xGap + stlpec*elementSize,elementSize*rows,painter);
		for (int riadok = 0; riadok <= rows;riadok++)
			canvas.drawLine(xGap ,riadok*elementSize,xGap + elementSize*columns,riadok*elementSize,painter);
		painter.setColor(initcolor);
	}
	
	/**
	 * Draws every shadow in one loop before any piece in the second, so pieces always lie above
	 * shadows.
	 */
	private void drawElements(Element[] elements, Canvas canvas, boolean highlited) {
		for (Element e : elements) {
			int x = e.col*elementSize+(int)xGap;
			int y = e.row*elementSize;
			drawSingleElementDynamic(x,y,e.type,canvas,highlited,true);
		}
		for (Element e : elements) {
			int x = e.col*elementSize+(int)xGap;
			int y = e.row*elementSize;
			drawSingleElementDynamic(x,y,e.type,canvas,highlited,false);
		}
	}
	
	private void drawElements(Vector<Element> elements, Canvas canvas) {
		int i = 0;
		for (Element e : elements) {
			if (i != 0) {
				int x = e.col*elementSize+(int)xGap;
				int y = e.row*elementSize;
				drawSingleElementStatic(x,y,e.type,e.direction,canvas,true);
			}
			i++;
		}
		for (Element e : elements) {
			if (i != 0) {
				int x = e.col*elementSize+(int)xGap;
				int y = e.row*elementSize;
				drawSingleElementStatic(x,y,e.type,e.direction,canvas,false);
			}
			i++;
		}
	}
	
	/**
	 * A zero cell is empty; matrix gives each occupied cell's direction code.
	 */
	private void drawElements(int[][] field, int[][] matrix, Canvas canvas) {
		for (int r=0;r<field.length;r++) {
			for (int c=0;c<field[0].length;c++) {
				if (field[r][c] != 0) {
					int x = c*elementSize+(int)xGap;
					int y = r*elementSize;
					drawSingleElementStatic(x,y,field[r][c],matrix[r][c],canvas,true);
				}
			}
		}
		for (int r=0;r<field.length;r++) {
			for (int c=0;c<field[0].length;c++) {
				if (field[r][c] != 0) {
					int x = c*elementSize+(int)xGap;
					int y = r*elementSize;
					drawSingleElementStatic(x,y,field[r][c],matrix[r][c],canvas,false);
				}
			}
		}
	}
	
	/**
	 * type is a color resource id. One shared sprite per color is moved to (x, y) before drawing,
	 * so every element of a color shows the same animation frame. Unknown types draw nothing.
	 */
	private void drawSingleElementDynamic(int x,int y, int type, Canvas canvas, boolean highlited, boolean justShadows) {
		switch (type) {
		case R.color.red:
			redAnim.mXPos = x;
			redAnim.mYPos = y;
			redAnim.draw(canvas,justShadows);
			break;
		case R.color.green:
			greenAnim.mXPos = x;
			greenAnim.mYPos = y;
			greenAnim.draw(canvas,justShadows);
			break;
		case R.color.blue:
			blueAnim.mXPos = x;
			blueAnim.mYPos = y;
			blueAnim.draw(canvas,justShadows);
			break;
		case R.color.black:
			blackAnim.mXPos = x;
			blackAnim.mYPos = y;
			blackAnim.draw(canvas,justShadows);
			break;
		case R.color.orange:
			orangeAnim.mXPos = x;
			orangeAnim.mYPos = y;
			orangeAnim.draw(canvas,justShadows);
			break;
		case R.color.yellow:
			yellowAnim.mXPos = x;
			yellowAnim.mYPos = y;
			yellowAnim.draw(canvas,justShadows);
			break;
		case R.color.purple:
			purpleAnim.mXPos = x;
			purpleAnim.mYPos = y;
			purpleAnim.draw(canvas,justShadows);
			break;
		}
	}
	
	/**
	 * Cells at or past the bottom row edge or right edge, or with direction NONE, are skipped.
	 */
	private void drawSingleElementStatic(int x,int y, int type, int direction, Canvas canvas, boolean justShadows) {
		// Skip elements outside the field or without a direction
		if (x > actualLevel.cols * elementSize || y > (actualLevel.rows-1) * elementSize || direction == Element.NONE)
			;
		else {
			matrix.reset();
			boolean round = true;
			// Select the proper bitmap
			switch (type) {
			case R.color.red:
				bitmapToDraw = red;
				bitmapRoundToDraw = red_round;
				break;
			case R.color.green:
				bitmapToDraw = green;
				bitmapRoundToDraw = green_round;
				break;
			case R.color.blue:
				bitmapToDraw = blue;
				bitmapRoundToDraw = blue_round;
				break;
			case R.color.black:
				bitmapToDraw = black;
				bitmapRoundToDraw = black_round;
				break;
			case R.color.orange:
				bitmapToDraw = orange;
				bitmapRoundToDraw = orange_round;
				break;
			case R.color.yellow:
				bitmapToDraw = yellow;
				bitmapRoundToDraw = yellow_round;
				break;
			case R.color.purple:
				bitmapToDraw = purple;
				bitmapRoundToDraw = purple_round;
				break;
			}
			// Choose the matrix depending on the direction
			switch (direction) {
			case Element.UP_DOWN:
				round=false;
				matrix.setRotate(90, blue.getWidth()/2, blue.getHeight()/2);
				break;
			case Element.LEFT_RIGHT:
				round= false;
				break;
			case Element.TOP_LEFT:
				round = true;
				break;
			case Element.TOP_RIGHT:
				round = true;
				matrix.setRotate(90, blue.getWidth()/2, blue.getHeight()/2);
				break;
			case Element.DOWN_LEFT:
				round = true;
				matrix.setRotate(270, blue.getWidth()/2, blue.getHeight()/2);
				break;
			case Element.DOWN_RIGHT:
				round = true;
				matrix.setRotate(180, blue.getWidth()/2, blue.getHeight()/2);
				break;
			}
			// Set the position and draw the bitmap
			matrix.postTranslate(blue.getWidth()/15+x, blue.getWidth()/15+y);
			
			if (round) {
				if (justShadows)
					canvas.drawBitmap(shadowRound, matrix, painter);
				else {
					matrix.postTranslate(-blue.getWidth()/15, -blue.getWidth()/15);
					canvas.drawBitmap(bitmapRoundToDraw, matrix, painter);
				}
			} else {
				if (justShadows)
					canvas.drawBitmap(shadowStraight, matrix, painter);
				else {
					matrix.postTranslate(-blue.getWidth()/15, -blue.getWidth()/15);
					canvas.drawBitmap(bitmapToDraw, matrix, painter);
				}
			}	
		}
	}
	
	/**
	 * _run keeps the thread alive, and _draw gates frame drawing. While _draw is false, the thread
	 * only sleeps in 25 ms steps.
	 */
	public class DrawingThread extends Thread {
		private volatile boolean _run = false;
		public volatile boolean _draw = false;
		private SurfaceHolder _surfaceHolder;
		private SolutionView _panel;
		private long mTimer;
		
		public DrawingThread(SurfaceHolder surfaceHolder, SolutionView panel) {
			this._surfaceHolder = surfaceHolder;
			this._panel = panel;
		}

		public void setRunning(boolean run) {
			this._run = run;
		}

		@Override
		public void run() {
			Canvas canv;
			while (_run) {
				while (_draw) {
					canv = null;
					mTimer = System.currentTimeMillis();
					try {
						canv = _surfaceHolder.lockCanvas(null);
						// The 25 ms sleep happens before the canvas is posted, so each frame takes
						// at least 25 ms plus drawing time.
						synchronized (_surfaceHolder) {
							try {
								_panel.onDraw(canv);
								// Every sprite advances with the same frame timestamp, keeping the
								// colors in step.
								redAnim.update(mTimer);
								greenAnim.update(mTimer);
								blueAnim.update(mTimer);
								blackAnim.update(mTimer);
								orangeAnim.update(mTimer);
								yellowAnim.update(mTimer);
								purpleAnim.update(mTimer);
							} catch (Exception e) {
								e.printStackTrace();
								// A drawing error ends both loops; the canvas is still posted by
								// the finally block.
								_draw = false;
								_run = false;
							} 
							try {
								Thread.sleep(25);
							} catch (InterruptedException e) {
							}
						}
					} catch (Exception e) {
						// Value 3 is FATAL_ERROR; the 50 ms delay hands the warning to the
						// handler's thread after this thread returns.
						Message msg = Message.obtain();
						msg.arg1 = 3;
						handler.sendMessageDelayed(msg, 50);
						return;
					} finally {
						// Runs on every exit path, including the return above, so the surface is
						// never left locked.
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
	
	public String getLevelState() {
		return actualLevel.getLevelState();
	}
	
	/**
	 * The bitmaps are recycled, so the view must not draw after this: the thread is stopped and
	 * waited for first.
	 */
	public void cleanup() {
		surfaceDestroyed(getHolder());
		red.recycle();
		green.recycle();
		blue.recycle();
		black.recycle();
		orange.recycle();
		yellow.recycle();
		purple.recycle();
		clock.recycle();
		heart.recycle();
		scoreB.recycle();
		pauseB.recycle();
		playB.recycle();
		background.recycle();
		// The sprites are only dropped by reference, so any later draw would fail.
		redAnim = null;
		greenAnim = null;
		blueAnim = null;
		yellowAnim = null;
		purpleAnim = null;
		blackAnim = null;
		orangeAnim = null;
		red_round.recycle();
		green_round.recycle();
		blue_round.recycle();
		black_round.recycle();
		orange_round.recycle();
		yellow_round.recycle();
		purple_round.recycle();
	}	

	/**
	 * Must be called before the surface is first laid out, because initLevel and onDraw read this
	 * level.
	 */
	public void setActualLevel(Level actualLevel) {
		this.actualLevel = actualLevel;		
	}
	
	/**
	 * The onDraw variant draws a single pass: shadows only or pieces only, depending on
	 * justShadows.
	 */
	private void drawElements(Element[] elements, Canvas canvas, boolean highlited, boolean justShadows) {
		if (justShadows)
			for (Element e : elements) {
				int x = e.col*elementSize+(int)xGap;
				int y = e.row*elementSize;
				drawSingleElementDynamic(x,y,e.type,canvas,highlited,true);
			}
		else
			for (Element e : elements) {
				int x = e.col*elementSize+(int)xGap;
				int y = e.row*elementSize;
				drawSingleElementDynamic(x,y,e.type,canvas,highlited,false);
			}
	}
	
	
	/**
	 * Element 0 of the vector is never drawn; for four elements, only indexes 1 to 3 appear.
	 */
	private void drawElements(Vector<Element> elements, Canvas canvas, boolean justShadows) {
		int i = 0;
		if (justShadows)
			for (Element e : elements) {
				if (i != 0) {
					int x = e.col*elementSize+(int)xGap;
					int y = e.row*elementSize;
					drawSingleElementStatic(x,y,e.type,e.direction,canvas,true);
				}
				i++;
			}
		else
			for (Element e : elements) {
				if (i != 0) {
					int x = e.col*elementSize+(int)xGap;
					int y = e.row*elementSize;
					drawSingleElementStatic(x,y,e.type,e.direction,canvas,false);
				}
				i++;
			}
	}
	
	/**
	 * Assumes a rectangular field, since every row is walked to field[0].length.
	 */
	private void drawElements(int[][] field, int[][] matrix, Canvas canvas, boolean justShadows) {
		if (justShadows)
			for (int r=0;r<field.length;r++) {
				for (int c=0;c<field[0].length;c++) {
					if (field[r][c] != 0) {
						int x = c*elementSize+(int)xGap;
						int y = r*elementSize;
						drawSingleElementStatic(x,y,field[r][c],matrix[r][c],canvas,true);
					}
				}
			}
		else
			for (int r=0;r<field.length;r++) {
				for (int c=0;c<field[0].length;c++) {
					if (field[r][c] != 0) {
						int x = c*elementSize+(int)xGap;
						int y = r*elementSize;
						drawSingleElementStatic(x,y,field[r][c],matrix[r][c],canvas,false);
					}
				}
			}
	}
}
