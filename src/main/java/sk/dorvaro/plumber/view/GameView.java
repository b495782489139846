/*
 * Renders a grid puzzle on a SurfaceView and turns touch drags into colored flows that join pairs
 * of same-colored base elements. While the finger moves, the flow being drawn is kept in the
 * points vector. On a valid join it is copied into the level's field and direction grids, and the
 * color is marked connected. setActualLevel must run before the surface changes, because
 * surfaceChanged builds every bitmap from that level before it starts a DrawingThread. Each frame,
 * that thread checks the level and activity for finish, lost life or game over, posts a code to
 * the UI-thread handler that shows the dialog, and draws the board and the bottom status bar. An
 * accelerometer shake, or reset, clears every flow, and cleanup stops the thread before it
 * recycles the bitmaps.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import sk.dorvaro.plumber.AboutActivity;
import sk.dorvaro.plumber.GameActivity;
import sk.dorvaro.plumber.R;
import sk.dorvaro.plumber.helper.Constants;
import sk.dorvaro.plumber.helper.Prefs;
import sk.dorvaro.plumber.helper.elements.AnimatedSprite;
import sk.dorvaro.plumber.helper.elements.Element;
import sk.dorvaro.plumber.helper.level.Level;

/**
 * Serves as the callback for its own surface holder and as the accelerometer listener, so surface
 * and sensor events arrive here directly.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener{

    // constants
    private static final long[] shortVibes = {10,100};
    /**
     * Vibration patterns for Notification.vibrate, in milliseconds that alternate wait and
     * vibrate. The short one, 10 ms wait and then 100 ms on, is for touches and joins. The long
     * one is used only on a shake.
     */
    private static final long[] longVibes = {10,200,100,100};
    /**
     * Codes carried in Message.arg1 from the drawing thread to the handler, which maps each code
     * to a dialog.
     */
    private static final int LEVEL_FINISHED = 0;
    private static final int LOST_LIFE = 1;
    private static final int GAME_OVER = 2;
    private static final int FATAL_ERROR = 3;
    /**
     * Indexed by actualLevel.difficulty, so only difficulties 0 to 5 have a background.
     */
    private static final int[] backgrounds = {
        R.drawable.background0,
        R.drawable.background1,
        R.drawable.background2,
        R.drawable.background3,
        R.drawable.background4,
        R.drawable.background5 };
    /**
     * Static and shared, so every view changes the same vibrate pattern on it. It is posted under
     * the app name id, and each new post replaces the previous one.
     */
    private static Notification notif = new Notification();
    // shaker stuff
    private static double SHAKE_THRESHOLD;
    /**
     * Set only by registerShaker; unregisterShaker depends on it.
     */
    private SensorManager mgr;
    // uncategorized stuff to init only once
    private Bitmap background;
    /**
     * Static and reused for every static tile, so each tile draw resets it first.
     */
    private static Matrix matrix = new Matrix();
    /**
     * Toggled by the pause button in training games. While true, the board is dimmed and touches
     * on the board start no flow.
     */
    private boolean controlsVisible = false;
    /**
     * -1 marks the timer as unset; initLevel then puts in the default for the difficulty.
     */
    public int minutes, seconds, levelsToGo;
    /**
     * Once either flag is set, ACTION_MOVE ignores the rest of the gesture until the next
     * ACTION_DOWN clears both.
     */
    private boolean connected = false, collision = false;
    /**
     * elementSize is the pixel edge of one square cell; h and w are the surface size from
     * surfaceChanged.
     */
    private int elementSize, h, w;
    /**
     * Must be assigned before the surface changes, because initLevel reads its rows, cols and
     * difficulty.
     */
    public Level actualLevel;
    public int score, lives;
    /**
     * Row at index 0 and column at index 1 of the base element where the current flow started.
     */
    private int[] lastTouchedBaseElement;
    /**
     * The flow in progress. Index 0 is the start base element. onDraw reads it while holding its
     * lock.
     */
    private Vector<Element> points;
    public DrawingThread drawingThread;
    // variables for moving the elements
    private float x, y;
    // level state flags
    public boolean levelFinished = false;
    /**
     * Makes sure LOST_LIFE is posted only once per level; initLevel clears it.
     */
    public boolean lostLifeMsgSent = false;
    // some paint stuff
    private Paint painter;
    /**
     * Color resource id of the flow being drawn, or R.color.none when no flow is active.
     */
    private int color;
    // geometric derivatives
    private float controlAreaStart, xGap;
    /**
     * Status bar positions computed by setSizes. Names ending in B are icon top-left corners, and
     * the rest are text baselines. xPause and yPause are the corner of the pause button.
     */
    private float xLives, yLives, xTime, yTime, xPoints, yPoints, xPause,
            xTimeB, xPointsB, xLivesB, xlevels, xlevelsB,
            yPause, yTimeB, yPointsB, yLivesB, ylevels, ylevelsB;
    /**
     * While true, onTouchEvent ignores every touch and the board is dimmed.
     */
    private boolean dialogVisible = false;
    /**
     * Cast to GameActivity throughout, so the view only works when hosted by that activity.
     */
    private Context c;
    
    // predefined bitmaps
    private Bitmap red, green, blue, yellow, purple, black, orange, clock, heart,
            scoreB, pauseB, playB, shadowStraight, shadowRound, levelsB;
    /**
     * Corner tiles, drawn in place of the shaded straight tiles when a flow turns.
     */
    private Bitmap red_round, green_round, blue_round, black_round, orange_round,
            yellow_round, purple_round;
    /**
     * Chosen again on each drawSingleElementStatic call for the type being drawn.
     */
    private Bitmap bitmapToDraw, bitmapRoundToDraw;
    /**
     * Cell under the finger during ACTION_MOVE.
     */
    private int col, row;

    /*
     * Predefined Animated Sprites for the building blocks
     */
    private AnimatedSprite redAnim;
    private AnimatedSprite greenAnim;
    private AnimatedSprite blueAnim;
    private AnimatedSprite blackAnim;
    private AnimatedSprite orangeAnim;
    private AnimatedSprite yellowAnim;
    private AnimatedSprite purpleAnim;

    /**
     * Both constructors only defer to init, so any setup shared between them belongs there.
     */
    public GameView(Context context) {
        super(context);        
        init(context);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The drawing thread sets this flag itself each frame, clearing it on normal frames, so a
     * value set here lasts only until the next such frame.
     */
    public void setDialogVisible(boolean dialogVisible) {
        this.dialogVisible = dialogVisible;
    }

    /*
     * Do only general init here.
     */

    private void init(Context context){        
       // Registering the callback is what makes surfaceChanged run and start drawing; without it
       // no thread would be created.
       c = context;
       getHolder().addCallback(this);
       
       // A single Paint is shared by every draw helper, so each helper sets the style and color it
       // relies on.
       painter = new Paint();
       painter.setColor(Color.LTGRAY);
       painter.setStrokeWidth(5);
       painter.setStyle(Style.STROKE);
       painter.setStrokeJoin(Paint.Join.MITER);
       painter.setStrokeCap(Paint.Cap.SQUARE);
       color = R.color.none;

       points = new Vector<Element>();
       lastTouchedBaseElement = new int[2];

       levelFinished = false;
       lostLifeMsgSent = false;
       // Touch feedback uses the short pattern; onSensorChanged swaps in the long one only for the
       // duration of a shake.
       notif.vibrate = shortVibes;

       // -1 lets the first initLevel, which keeps the running time, pick the default instead.
       minutes = -1;
       seconds = -1;
       lives = 3;

       // Compared with the squared acceleration magnitude in onSensorChanged. A preference value
       // of 2 gives 300, about 17.3 m/s², while gravity alone squares to about 96. Being static,
       // the last view created decides the threshold.
       SHAKE_THRESHOLD = 200 + (50 * Prefs.getShakeValue(c));

       // Decoded at their natural size so the first setSizes call has icon sizes to position
       // against, before it replaces them with scaled copies.
       clock = BitmapFactory.decodeResource(getResources(), R.drawable.clock);
       heart = BitmapFactory.decodeResource(getResources(), R.drawable.lives);
       scoreB = BitmapFactory.decodeResource(getResources(), R.drawable.points);
       levelsB = BitmapFactory.decodeResource(getResources(), R.drawable.levels_to_go);
       pauseB = BitmapFactory.decodeResource(getResources(), R.drawable.pause);
       playB = BitmapFactory.decodeResource(getResources(), R.drawable.button_play);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A thread started by an earlier change of this surface is stopped before a new one starts.
        surfaceDestroyed(holder);
        h = height;
        w = width;

        // actualLevel must be set before the surface appears. If building the level fails, also for
        // lack of memory, the shutdown dialog is shown and no drawing thread is started.
        try{
            initLevel(h, w, false);
        }catch(Exception | OutOfMemoryError e){
            ((GameActivity)c).handleShutdownDialog();
            return;
        }

        // Called again after initLevel so that the positions use the scaled icon sizes rather than
        // the natural ones from init.
        setSizes();
        // A fresh thread is needed on every change, because a Java Thread that has ended cannot be
        // started again.
        drawingThread = new DrawingThread(getHolder(), this);
        drawingThread.setRunning(true);
        // Without _draw the run loop would only idle and never draw a frame.
        drawingThread._draw = true;
        drawingThread.start();
    }

    /*
     * Set all relative sizes (those which depend on screen resolution)
     */
    private void setSizes(){
      // Text height follows the screen height; for example, h = 1920 gives 76 px.
      painter.setTextSize(h/25);
      xLivesB = 15;
      // The lives icon sits in the upper row of the status bar. With h = 1920, controlAreaStart is
      // 1896 and the icon is 106 px, so the icon top is 1896 - 212 + 36.6, about 1720, and the
      // text baseline yLives is 1896 - 101 = 1795.
      yLivesB = controlAreaStart - heart.getHeight()*2 + heart.getHeight()/2.9f;
      xLives = xLivesB + (int)(heart.getWidth() * 1.2); // *1.2 => add spacing between icon and text
      yLives = controlAreaStart - h/19;
      // Integer division runs first, so w = 1080 gives 216 * 2 = 432. The points and time columns
      // start two fifths across.
      xPointsB = w/5*2;
      yPointsB = controlAreaStart - scoreB.getHeight()*2 + scoreB.getHeight()/2.9f;
      xPoints = xPointsB + (int)(clock.getWidth() * 1.2);
      yPoints = controlAreaStart - h/19;
      xlevelsB = 15;
      // The levels icon and its text form the lower row, under lives.
      ylevelsB = controlAreaStart - levelsB.getHeight() + levelsB.getHeight()/5.9f;
      xlevels = xlevelsB + (int)(levelsB.getWidth() * 1.2);
      ylevels = controlAreaStart - levelsB.getHeight()/5.9f;
      // Time shares the x column of points, in the lower row.
      xTimeB = w/5*2;
      yTimeB = controlAreaStart - clock.getHeight()  + clock.getHeight()/5.9f;
      xTime = xTimeB + (int)(scoreB.getWidth() * 1.2);
      yTime = controlAreaStart - clock.getHeight()/5.9f;
      // Bottom-right corner. onTouchEvent treats any touch to the right of and below this point as
      // a press on the button.
      xPause = w - pauseB.getWidth() - 5;
      yPause = h - pauseB.getHeight() - 1;

      // Status icons are squared to h/18 and the two buttons to w/6. These fields are replaced, so
      // positions from the next setSizes call use these sizes.
      clock = buildBitmap(c, R.drawable.clock, h/18);
      heart = buildBitmap(c, R.drawable.lives, h/18);
      scoreB = buildBitmap(c, R.drawable.points, h/18);
      levelsB = buildBitmap(c, R.drawable.levels_to_go, h/18);
      pauseB = buildBitmap(c, R.drawable.pause, w/6);
      playB = buildBitmap(c, R.drawable.button_play, w/6);        
    }

    /*
     * This method scales built-in images according to current resolution.
     * It also sets initial state of Bitmaps, booleans and Paints.
     */
    private void initLevel(int h, int w, boolean setNew) throws OutOfMemoryError{

      // One eighth of the height is kept for the status bar. The cell size is the smaller of the
      // row fit and the column fit: h = 1920, w = 1080, 8 rows and 6 cols give min(1680/8 = 210,
      // 1080/6 = 180) = 180. A null actualLevel throws here, and the callers turn that into the
      // shutdown dialog.
      int tmp = h - (int)(h*.125);
      elementSize = (float)tmp/actualLevel.rows < (float)w/actualLevel.cols ? tmp/actualLevel.rows : w/actualLevel.cols;
      // create animated sprites for the base elements
      int design = Prefs.getDesign(c);
      // Each sprite runs 8 frames at 8 fps, and its sheet and symbol are scaled to one cell.
      redAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_RED), R.drawable.red_symbol, 8,8);
      greenAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_GREEN), R.drawable.green_symbol, 8,8);
      blueAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_BLUE), R.drawable.blue_symbol, 8,8);
      blackAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_BLACK), R.drawable.black_symbol, 8,8);
      orangeAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_ORANGE), R.drawable.orange_symbol, 8,8);
      yellowAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_YELLOW), R.drawable.yellow_symbol, 8,8);
      purpleAnim = buildAnimatedSprite(Prefs.getColorDynamic(design,Constants.COLOR_PURPLE), R.drawable.purple_symbol, 8,8);

      // shaded
      red = buildBitmap(Prefs.getColor(design,Constants.COLOR_RED));
      green = buildBitmap(Prefs.getColor(design,Constants.COLOR_GREEN));
      blue = buildBitmap(Prefs.getColor(design,Constants.COLOR_BLUE));
      black = buildBitmap(Prefs.getColor(design,Constants.COLOR_BLACK));
      orange = buildBitmap(Prefs.getColor(design,Constants.COLOR_ORANGE));
      yellow = buildBitmap(Prefs.getColor(design,Constants.COLOR_YELLOW));
      purple = buildBitmap(Prefs.getColor(design,Constants.COLOR_PURPLE));

      // colored, rounded corners
      red_round = buildBitmap(R.drawable.red_round);
      green_round = buildBitmap(R.drawable.green_round);
      blue_round = buildBitmap(R.drawable.blue_round);
      black_round = buildBitmap(R.drawable.black_round);
      orange_round = buildBitmap(R.drawable.orange_round);
      yellow_round = buildBitmap(R.drawable.yellow_round);
      purple_round = buildBitmap(R.drawable.purple_round);

      // rounded and straight shadows
      shadowRound = buildBitmap(R.drawable.shadow_round);
      shadowStraight = buildBitmap(R.drawable.shadow_straight);

      // background
      background = BitmapFactory.decodeResource(getResources(), backgrounds[actualLevel.difficulty]);
      // Stretched to the full surface without keeping its aspect ratio.
      background = Bitmap.createScaledBitmap(background, w, h, true);

      // Centers the board horizontally: w = 1080, 4 cols of 210 give (1080 - 840) / 2 = 120 px.
      xGap = (getWidth() - actualLevel.cols * elementSize) / 2;
      // Caps the left offset at one cell. With 3 cols of 210 the gap would be 225, so it becomes
      // 210.
      xGap = elementSize - xGap < 0 ? elementSize : xGap;
      levelFinished = false;
      lostLifeMsgSent = false;
      // A new level restarts the clock at 2^difficulty minutes, for example 8:00 for difficulty 3.
      // Otherwise a running time survives a surface change.
      if (setNew) {
        minutes = (int) Math.pow(2, actualLevel.difficulty);
        seconds = 0;
      } else {
        minutes = minutes != -1 ? minutes : (int)Math.pow(2, actualLevel.difficulty);
        seconds = seconds != -1 ? seconds : 0;
      }
      // The status bar rows are measured up from here: h = 1920 gives 1896.
      controlAreaStart = h - h/80;
      Log.i(Constants.tag,"controlAreaStart: " + controlAreaStart);
      setSizes();
    }

    /**
     * Cell-sized, so elementSize must already be computed.
     */
    private Bitmap buildBitmap(int resourceId) {
        return buildBitmap(c,resourceId,elementSize);
    }

    /*
     * Creates new bitmap and scales it to fixed value
     */
   public static Bitmap buildBitmap(Context context, int resourceId, int size) {
        // Scales to a square of the given size, so the source aspect ratio is not kept.
        return Bitmap.createScaledBitmap(
            BitmapFactory.decodeResource(context.getResources(), resourceId),
            size, size, true);
    }

   /*
    * Creates and sets Animated Sprite
    */
    private AnimatedSprite buildAnimatedSprite(int spriteId, int symbolId, int fps, int totalFrames) {
        // The sprite gets the sheet and its symbol both scaled to one cell, the frame size, the
        // frame rate and the frame count.
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.initalise(c, buildBitmap(spriteId), elementSize, elementSize, fps, totalFrames,
            buildBitmap(symbolId));
        return sprite;
    }

    /**
     * Left empty because setup waits for surfaceChanged, which Android calls at least once after
     * creation with the real size.
     */
    public void surfaceCreated(SurfaceHolder holder){
    }

    /* clear threads of this surface view */
    public void surfaceDestroyed(SurfaceHolder holder){
      // The thread checks its flags about every 25 ms, so join returns after the current frame.
      // Interrupts are ignored so the surface is not freed while the thread still draws. No thread
      // exists when building the level failed.
      if (drawingThread == null) return;
      // _draw is cleared first so the inner loop ends, then _run so the outer loop ends. Joining a
      // thread that has already ended returns at once, so repeated calls are harmless.
      boolean retry = true;
      drawingThread._draw = false;
      drawingThread.setRunning(false);
      while (retry){
        try {
          drawingThread.join();
          retry = false;
        }catch (InterruptedException e) {}
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw background
        painter.setColor(Color.LTGRAY);
        // Called by DrawingThread with the canvas it locked. Layers go background, grid, status
        // bar panel, all shadows, then all tiles, so every shadow stays under every tile.
        canvas.drawBitmap(background, 0, 0, painter);
        // draw grid
        painter.setStrokeWidth(2);
        drawLines(canvas, actualLevel.rows, actualLevel.cols);

        // draw area for controls at the bottom
        painter.setStyle(Style.STROKE);
        painter.setColor(Color.LTGRAY);
        // Status bar panel at the bottom h/9 of the screen (213 px when h = 1920): an outline,
        // then a translucent white fill inset by 3 px.
        canvas.drawRoundRect(new RectF(0,h-h/9,w,h), 10, 10, painter);
        painter.setStyle(Style.FILL);
        painter.setColor(0x55ffffff);
        canvas.drawRoundRect(new RectF(3,h-3-h/9,w-3,h-3), 10, 10, painter);

       // draw shadows of static elements
       painter.setStyle(Style.FILL);
       // Base elements use the animated sprites in both the shadow pass and the tile pass.
       painter.setColor(Color.BLACK);
       drawElements(actualLevel.baseElements, canvas, true, true);

       // draw shadows of dynamic elements
       synchronized(points) {
         // Unfinished flow; index 0, the start base element, is skipped.
         drawElements(points, canvas, true); // shadow == true
       }
       // Flows already joined, read from the field grid.
       drawElements(actualLevel.field, actualLevel.direction, canvas, true);

       // draw static elements
       drawElements(actualLevel.baseElements, canvas, true, false);
       // draw dynamic elements
       synchronized (points) {
         drawElements(points, canvas, false);
       }
       drawElements(actualLevel.field, actualLevel.direction, canvas, false);

       // dim the board when dialog or controls are visible
       if (controlsVisible || dialogVisible) {
         // Dims only the board area above the status bar.
         painter.setColor(0x77000000);
         canvas.drawRoundRect(new RectF(0,0,w,h-h/9), 10, 10, painter);
         painter.setColor(Color.BLACK);
       }
       // return to default values
       painter.setStrokeWidth(7);
       painter.setColor(getResources().getColor(color));
       painter.setColor(Color.LTGRAY);
    }

    /*
     * Draws gray lines representing grid
     */
    private void drawLines(Canvas canvas, int rows, int cols){
       // The paint color is saved and restored so the grid color does not leak into later draws.
       int color = painter.getColor();
       painter.setColor(0xFF888888);
       // cols + 1 vertical and rows + 1 horizontal lines enclose every cell. For example, 6 cols
       // give 7 vertical lines from y = 0 to rows * elementSize.
       for (int i = 0; i <= cols; i++) {
         canvas.drawLine(0+xGap + (i * elementSize), 0, 0+xGap + (i * elementSize),
                         0 + (elementSize*rows), painter);
       }
       for (int i = 0; i <= rows; i++) {
         canvas.drawLine(0+xGap, 0 + (i * elementSize), 0+xGap + (elementSize*cols),
                         0 + (i * elementSize), painter);
       }
       painter.setColor(color);
    }

    /** draws the base elements **/
    /** shadow == true => draw shadow **/
    private void drawElements(Element[] elements, Canvas canvas, boolean highlited, boolean shadow){
      // Position is col or row times the cell size, with xGap added on the x axis only; the two
      // branches differ only in the shadow flag.
      if(shadow) {
          for (Element e : elements) {
              int x = e.col * elementSize + (int) xGap;
              int y = e.row * elementSize;
              drawSingleElementDynamic(x, y, e.type, canvas, highlited, true);
          }
      } else {
          for (Element e : elements) {
              int x = e.col * elementSize + (int) xGap;
              int y = e.row * elementSize;
              drawSingleElementDynamic(x, y, e.type, canvas, highlited, false);
          }
      }
    }

    /* same as above but this one takes Vector<Element> as argument */
    private void drawElements(Vector<Element> elements, Canvas canvas, boolean shadow) {
        // Index 0 is skipped because it is the start base element, which the base element pass
        // already draws.
        int i = 0;
        if(shadow) {
            for (Element e : elements) {
                if(i!=0) {
                    int x = e.col * elementSize + (int) xGap;
                    int y = e.row * elementSize;
                    drawSingleElementStatic(x, y, e.type, e.direction, canvas, true);
                }
                i++;
            }
        } else {
            for (Element e : elements) {
                if(i!=0) {
                    int x = e.col * elementSize + (int) xGap;
                    int y = e.row * elementSize;
                    drawSingleElementStatic(x, y, e.type, e.direction, canvas, false);
                }
                i++;
            }
        }
    }

    /**
     * A 0 cell is empty, and any other value is the color id of a joined flow. Width is taken from
     * field[0], so the grid must be rectangular and have at least one row.
     */
    private void drawElements(int[][] field, int[][] directions, Canvas canvas, boolean shadow){
      int x, y;
      if(shadow) {
          for (int i=0;i<field.length;i++) {
              for (int j=0;j<field[0].length;j++) {
                  if(field[i][j]!=0) {
                      x = j*elementSize+(int)xGap;
                      y = i*elementSize;
                      drawSingleElementStatic(x, y, field[i][j], directions[i][j], canvas, true);
                  }
              }
          }
      } else {
          for (int i=0;i<field.length;i++) {
              for (int j=0;j<field[0].length;j++) {
                  if(field[i][j]!=0) {
                      x = j*elementSize+(int)xGap;
                      y = i*elementSize;
                      drawSingleElementStatic(x, y, field[i][j], directions[i][j], canvas, false);
                  }
              }
          }
      }
    }

    /* method for drawing dynamic elements */
    private void drawSingleElementDynamic(int x, int y, int type, Canvas canvas, boolean highlited,
                                          final boolean shadow) {
        // One sprite exists per color and its position is overwritten before each draw, so a
        // single instance paints every base element of that color. Types outside the seven colors
        // draw nothing.
        switch (type) {
            case R.color.black:
                blackAnim.mXPos = x;
                blackAnim.mYPos = y;
                blackAnim.draw(canvas, shadow);

                break;
            case R.color.blue:
                blueAnim.mXPos = x;
                blueAnim.mYPos = y;
                blueAnim.draw(canvas, shadow);

                break;
            case R.color.green:
                greenAnim.mXPos = x;
                greenAnim.mYPos = y;
                greenAnim.draw(canvas, shadow);

                break;
            case R.color.orange:
                orangeAnim.mXPos = x;
                orangeAnim.mYPos = y;
                orangeAnim.draw(canvas, shadow);

                break;
            case R.color.purple:
                purpleAnim.mXPos = x;
                purpleAnim.mYPos = y;
                purpleAnim.draw(canvas, shadow);

                break;
            case R.color.red:
                redAnim.mXPos = x;
                redAnim.mYPos = y;
                redAnim.draw(canvas, shadow);

                break;
            case R.color.yellow:
                yellowAnim.mXPos = x;
                yellowAnim.mYPos = y;
                yellowAnim.draw(canvas, shadow);

                break;
        }
    }

    /* method for drawing static elements */
    private void drawSingleElementStatic(final int x,
                                         final int y,
                                         final int type,
                                         final int direction,
                                         final Canvas canvas,
                                         boolean shadow)
    {
        // Directions the switch below does not list keep the corner tile without rotation.
        boolean round = true;

        // Cells past the board edge are skipped. Direction NONE marks a flow end, which sits on a
        // base element drawn by drawElements with the sprites.
        if (x>actualLevel.cols*elementSize || y>(actualLevel.rows-1)*elementSize || direction == Element.NONE)
          return;

        // The static matrix still holds the previous tile's transform until it is reset.
        matrix.reset();

        // A type outside the seven colors leaves the bitmaps chosen by the previous call.
        switch(type){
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
            case R.color.yellow:
                bitmapToDraw = yellow;
                bitmapRoundToDraw = yellow_round;
                break;
            case R.color.purple:
                bitmapToDraw = purple;
                bitmapRoundToDraw = purple_round;
                break;
            case R.color.black:
                bitmapToDraw = black;
                bitmapRoundToDraw = black_round;
                break;
            case R.color.orange:
                bitmapToDraw = orange;
                bitmapRoundToDraw = orange_round;
                break;
        }

        // Straight bitmaps are horizontal and corner bitmaps join up and left. Rotations are
        // clockwise: 90 gives TOP_RIGHT, 270 DOWN_LEFT and 180 DOWN_RIGHT.
        switch(direction) {
            // Rotations pivot on the tile center. blue stands in for the size because every tile
            // is scaled to the same cell square.
            case Element.UP_DOWN:
                round = false;
                matrix.setRotate(90f, blue.getWidth() / 2, blue.getHeight() / 2);
                break;
            case Element.LEFT_RIGHT:
                round = false;
                break;
            case Element.TOP_LEFT:
                round = true;
                break;
            case Element.TOP_RIGHT:
                round = true;
                matrix.setRotate(90f, blue.getWidth() / 2, blue.getHeight() / 2);
                break;
            case Element.DOWN_LEFT:
                round = true;
                matrix.setRotate(270f, blue.getWidth() / 2, blue.getHeight() / 2);
                break;
            case Element.DOWN_RIGHT:
                round = true;
                matrix.setRotate(180f, blue.getWidth() / 2, blue.getHeight() / 2);
                break;
        }

        /* offset the shadow image against the original one, to get SHADING effect */
        matrix.postTranslate(blue.getWidth()/15 + x, blue.getWidth()/15 + y);

        // The translation moves tiles by a fifteenth of a cell, 12 px for 180-px cells. Shadows
        // keep that offset and the tiles undo it, which leaves the shadow peeking out to the lower
        // right.
        if(round) {
            if(shadow) {
                canvas.drawBitmap(shadowRound, matrix, painter);
            } else {
                matrix.postTranslate(-blue.getWidth()/15, -blue.getWidth()/15);
                canvas.drawBitmap(bitmapRoundToDraw, matrix, painter);
            }
        } else {
            if(shadow) {
                canvas.drawBitmap(shadowStraight, matrix, painter);
            } else {
                matrix.postTranslate(-blue.getWidth()/15, -blue.getWidth()/15);
                canvas.drawBitmap(bitmapToDraw, matrix, painter);
            }
        }
    }

    /**
     * Returns true on every event so the view keeps receiving the MOVE and UP events of the
     * gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
     if(!dialogVisible){
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
         x = event.getX();
         y = event.getY();
         // Any touch right of and below the pause button corner counts as pressing it.
         if(x>xPause && y>yPause) {
           // Training toggles the pause overlay and moves the ad layout. Any other type leaves
           // the activity.
           if(GameActivity.GAME_TRAINING == ((GameActivity)c).getGameType()) {
             if (controlsVisible) {
               ((GameActivity) c).findViewById(R.id.controls).setVisibility(View.GONE);
               RelativeLayout ad = ((GameActivity) c).findViewById(R.id.reklama);
               ad.setGravity(Gravity.TOP);
               ad.setPadding(0,0,0,0);
             } else {
               ((GameActivity) c).findViewById(R.id.controls).setVisibility(View.VISIBLE);
               if (Prefs.isMenuAnimationAllowed(c)) {
                 ((GameActivity) c).findViewById(R.id.controls).startAnimation(
                     AnimationUtils.loadAnimation(c, R.anim.push_top_in));
               }
               RelativeLayout ad = ((GameActivity) c).findViewById(R.id.reklama);
               ad.setGravity(Gravity.CENTER);
               // 100 dp are converted to pixels with rounding; density 3 gives 300 px.
               ad.setPadding(0, (int)(100 * c.getResources().getDisplayMetrics().density + 0.5f), 0, 0);
             }
             controlsVisible = !controlsVisible;
           } else {
             ((GameActivity) c).finish();
           }
         } else {
           // While the pause overlay is open, touches on the board start nothing.
           if (controlsVisible) break;
           // Resolves to the base element's color, or R.color.none when the touch lands on a cell
           // without one.
           color = whichElementTouched(x, y);
           // A new gesture starts with both stop flags cleared.
           connected = false;
           collision = false;

           // A base element was touched. Any earlier flow of that color is wiped, and a new one
           // starts with this element as point 0 (direction NONE).
           if (color != R.color.none) { // we touched element

             if(Prefs.isVibrateAllowed(c)){
               NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
               nm.notify(R.string.app_name, notif);
             }
             if(Prefs.isSoundAllowed(c)){
               // A color that was already connected is being redrawn; otherwise it is a fresh
               // start.
               if(actualLevel.isConnected(color)) {
                   ((GameActivity) c).playSound(GameActivity.SOUND_DISCONNECTED);
               } else {
                   ((GameActivity) c).playSound(GameActivity.SOUND_CONNECTED);
               }
             }

             // Clamped to the grid as in whichElementTouched, e.g. for a touch below the bottom row.
             lastTouchedBaseElement[0] = Math.min((int) y/elementSize, actualLevel.rows - 1);
             lastTouchedBaseElement[1] = Math.max(0, Math.min((int) (x-xGap) / elementSize, actualLevel.cols - 1));

             /* clear the touched color and start a new flow from the touched element */
             clearColor(actualLevel.field, color);
             // The new flow starts from scratch, so any half-drawn points of another color are
             // dropped as well.
             points.clear();
             points.add(new Element(lastTouchedBaseElement[0], lastTouchedBaseElement[1], color,
                 Element.NONE));
           } else { /* we have not touched element */
             // A touch away from base elements may resume only the unfinished flow, and only on
             // its last cell; any other touch blocks moves until the next down.
             if (!continueDrawing(x, y)) {
               collision = true;
             } else {
               collision = false;
             }
           }
         }
         break;

        case MotionEvent.ACTION_UP:
           // points is kept, so an unfinished flow stays on screen and can be resumed from its
           // last cell.
           color = R.color.none;
           break;

        case MotionEvent.ACTION_MOVE:

          // A joined or blocked gesture ignores further moves.
          if (connected || collision) break;

          float dx = Math.abs(event.getX() - x);
          float dy = Math.abs(event.getY() - y);
          // Moves under 4 px on both axes are dropped. x and y only update past the threshold, so
          // slow drags still add up.
          if (dx < 4 && dy < 4) break;

          x = event.getX();
          y = event.getY();

          // The same clamping as whichElementTouched keeps row and col inside the grid.
          row = (int) y / elementSize;
          col = (int) (x - xGap) / elementSize;

          if (row >= actualLevel.rows) row = actualLevel.rows - 1;
          if (col >= actualLevel.cols) col = actualLevel.cols - 1;
          if (row < 0) row = 0;
          if (col < 0) col = 0;

          if (col == lastTouchedBaseElement[1] && row == lastTouchedBaseElement[0]) {
            break; // still on the touched base element, no drawing needed
          }

          /* near another base element (fail or win flow) */
          boolean nearSameColor = isNearSameColor(color, row, col,
                  lastTouchedBaseElement[0], lastTouchedBaseElement[1]);
          /* check if there is a base element underneath actual position */
          int colorOfActualField = whichElementTouched(event.getX(), event.getY());

          /* if we found a neighbour == win flow */
          if (nearSameColor) {
            // Set before the consistency check, so even a rejected join ends the gesture.
            connected = true;
            // When a match is found, isNearSameColor has already appended the current cell and the
            // target base element, so the check covers the whole path.
            if (isConsistent(points)) {
              // Interior points go into the field grid. The two end points are base elements and
              // only get direction NONE.
              flushVector(points, color);
              points.clear();
              if(Prefs.isVibrateAllowed(c)){
                NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(R.string.app_name, notif);
              }
              if(Prefs.isSoundAllowed(c)){
                  ((GameActivity) c).playSound(GameActivity.SOUND_CONNECTED);
              }
            } else {
              // The path had a gap or a diagonal step, so it is dropped and the field stays
              // unchanged.
              points.clear();
            }
            color = R.color.none;
            break;
          }

          // Entering any base element that is not a join target ends the gesture.
          if (colorOfActualField != R.color.none) { // if it's not 'none' it's not empty!
            color = R.color.none;
            collision = true;
            break;
          }

          // A cell joined by another color blocks the path; cells of this color were cleared on
          // touch down.
          if (actualLevel.field[row][col] != 0 && actualLevel.field[row][col] != color) {
            collision = true; // touched another field
            break;
          }

          // A repeat of the last cell is skipped. Directions are recomputed for the whole path
          // after each new cell.
          if (points.size() != 0) {
            if (points.lastElement().col == col && points.lastElement().row == row) {
              break;
            }
            points.add(new Element(row, col, color, 0));

            setDirections(points);

          } else {
            // First point of an empty path, with direction 0 until setDirections runs.
            points.add(new Element(row, col, color, 0));
          }
          break;
        } /* end switch */
      } /* end if(!dialogVisible) */
      return true;
    }

    /**
     * Finds a same-colored base element one orthogonal step from the current cell, excluding the
     * start element, and appends the current cell and that element as the path's last two points.
     */
    private boolean isNearSameColor(int color, int row, int col, int lastRow, int lastCol){
      boolean find = false;
      // A cell already holding a joined flow can never be a join point.
      if (actualLevel.field[row][col]!=0) return false;

      for (Element e : actualLevel.baseElements){
        if (e.type == color) {
          // Manhattan distance 1 means orthogonally adjacent. A red start at (0,0), another red at
          // (0,3) and the finger at (0,2) give |3 - 2| + 0 = 1, a match.
          if ((Math.abs(e.col - col) + Math.abs(e.row - row))==1) {
            if (!(e.col == lastCol && e.row == lastRow)) {
              find = true;
              points.add(new Element(row, col, color, Element.NONE));
              points.add(new Element(e.row, e.col, color, Element.NONE));
            }
          }
        } else if (e.col == col && e.row == row) {
          // The finger sits on a base element of another color, so there is no join.
          return false;
        }
      }
      return find;
    }

    private void flushVector(Vector<Element> points, int color){
      // Writes the path into the level grids. With [(0,0) start, (0,1), (0,2), (0,3) end], only
      // (0,1) and (0,2) get the color in field; the two ends get direction NONE.
      int i = 0;
      setDirections(points);
      for(Element e : points){
        if(i!=0 && i!=points.size()-1){
          actualLevel.field[e.row][e.col] = e.type;
          actualLevel.direction[e.row][e.col] = e.direction;
        } else {
          try{
            actualLevel.direction[e.row][e.col] = Element.NONE;
          }catch (Exception ex) { }
        }
        ++i;
      }
      // Marks the color joined and ends the active color for this gesture.
      actualLevel.toggleConnected(color, true);
      this.color = R.color.none;
    }

    /**
     * Only field cells are zeroed; direction entries are left, since drawing skips empty cells
     * anyway. The color is also marked not joined.
     */
    private void clearColor(int[][] field, int color) {
      for (int i = 0; i < field.length; i++) {
        for (int j = 0; j < field[0].length; j++) {
          if(field[i][j] == color) field[i][j] = 0;
        }
      }
      actualLevel.toggleConnected(color, false);
    }

    private boolean isConsistent(Vector<Element> points){
      int dx, dy;
      // Each pair of consecutive points must be the same cell or orthogonal neighbours. (2,3) to
      // (2,5) fails with dx = 2, and (2,3) to (3,4) fails as diagonal.
      for(int i=1; i < points.size(); i++){
        dx = Math.abs(points.get(i).col - points.get(i-1).col);
        dy = Math.abs(points.get(i).row - points.get(i-1).row);
        if(dx>1 || dy>1) return false;
        if(dx==1 && dy==1) return false;
      }
      return true;
    }

    private int whichElementTouched(float x, float y){
      // A zero cell size means the level was never set up. The fatal warning is shown instead of
      // dividing by zero.
      if (elementSize==0){
        AboutActivity.showWarning((GameActivity)c, true, R.string.fatal_error);
        return R.color.none;
      }
      // Touches outside the board clamp to the nearest edge cell, so a touch in the status bar
      // maps to the bottom row.
      int row = (int) y / elementSize;
      int col = (int) (x-xGap) / elementSize;

      if (row >= actualLevel.rows) row = actualLevel.rows - 1;
      if (col >= actualLevel.cols) col = actualLevel.cols - 1;
      if (row < 0) row = 0;
      if (col < 0) col = 0;

      if (row > actualLevel.rows || col > actualLevel.cols) return R.color.none;

      // Returns the type of the first base element at that cell.
      for(Element e : actualLevel.baseElements){
        if(row == e.row && col == e.col){
          return e.type;
        }
      }
      return R.color.none;
    }

    /**
     * Must be called before the surface changes, because surfaceChanged builds the level from it.
     */
    public void setActualLevel(Level level) {
        this.actualLevel = level;
    }

    /**
     * Drops the current path, swaps in the level, rebuilds its bitmaps with a fresh clock and
     * stores the score p. The score is stored even when setup fails.
     */
    public void setNewLevel(Level level, int p){
      points.clear();
      actualLevel = level;
      try{
          initLevel(this.h, this.w, true);
      }catch (Exception | OutOfMemoryError e){
          ((GameActivity)c).handleShutdownDialog();
      }
      this.score = p;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    public void onSensorChanged(SensorEvent event) {

      // Shake is read only when the preference allows it.
      if (!Prefs.isShakeAllowed(c)) return;

      /* if not accelerometer, leave */
      if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

      // Squared magnitude, so no square root is taken. A phone at rest gives about 9.81² ≈ 96,
      // below the lowest threshold of 200.
      double acceleration =
        (double)(event.values[0]*event.values[0]) + (double)(event.values[1]*event.values[1])
        + (double)(event.values[2]*event.values[2]);

      /* shake detected */
      if (acceleration > SHAKE_THRESHOLD){
        // Clears all seven colors, the same as reset.
        clearColor(actualLevel.field, R.color.blue);
        clearColor(actualLevel.field, R.color.yellow);
        clearColor(actualLevel.field, R.color.purple);
        clearColor(actualLevel.field, R.color.red);
        clearColor(actualLevel.field, R.color.green);
        clearColor(actualLevel.field, R.color.black);
        clearColor(actualLevel.field, R.color.orange);
        if(Prefs.isVibrateAllowed(c)){
          // The shared notification gets the long pattern for this one post and then goes back to
          // the short one.
          notif.vibrate = longVibes;
          NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
          nm.notify(R.string.app_name, notif);
          notif.vibrate = shortVibes;
        }
      }
    }

    /**
     * Draws the clock icon and time text at the status bar positions from setSizes.
     */
    private void drawTimer(Canvas canvas){
      canvas.drawBitmap(clock, xTimeB, yTimeB, painter);
      painter.setStrokeWidth(1);
      painter.setStyle(Style.FILL_AND_STROKE);
      painter.setColor(Color.GRAY);
      // A gray copy 2 px down and right serves as a drop shadow under the main text.
      canvas.drawText(getTime(), xTime+2, yTime+2, painter);

      // Turns red in the final 30 seconds, that is with 0 minutes left and under 30 seconds.
      if(minutes == 0 && seconds < 30){
        painter.setColor(Color.RED);
      }else {
        painter.setColor(Color.WHITE);
      }

      canvas.drawText(getTime(), xTime, yTime, painter);
      painter.setStyle(Style.STROKE);
      painter.setColor(Color.BLACK);

    }

    /**
     * Zero-pads each part to two digits, for example 8 minutes and 5 seconds become "08:05".
     */
    private String getTime(){
        return  (minutes < 10 ? "0" + minutes : "" + minutes) + ":" +
                (seconds < 10 ? "0" + seconds : "" + seconds);
    }

    /**
     * Draws the score as a shadowed number beside its icon.
     */
    private void drawScore(Canvas canvas){
      painter.setStrokeWidth(1);
      painter.setStyle(Style.FILL_AND_STROKE);
      painter.setColor(Color.GRAY);
      canvas.drawText("" + score, xPoints+2, yPoints+2, painter);
      painter.setColor(Color.WHITE);
      canvas.drawBitmap(scoreB, xPointsB, yPointsB, painter);
      canvas.drawText(""+score, xPoints, yPoints, painter);
      painter.setStyle(Style.STROKE);
    }

    /**
     * Draws the lives count as a shadowed number beside the heart icon.
     */
    private void drawLives(Canvas canvas){
      painter.setStrokeWidth(1);
      painter.setStyle(Style.FILL_AND_STROKE);
      painter.setColor(Color.GRAY);

      // Story mode shows "--" instead of the lives count.
      if(((GameActivity)c).getGameType() == GameActivity.GAME_STORY) {
          canvas.drawText("--", xLives+2, yLives+2, painter);
          painter.setColor(Color.WHITE);
          canvas.drawText("--", xLives, yLives, painter);
      } else {
          canvas.drawText("" + lives, xLives+2, yLives+2, painter);
          painter.setColor(Color.WHITE);
          canvas.drawText(""+lives, xLives, yLives, painter);
      }
      canvas.drawBitmap(heart, xLivesB, yLivesB, painter);
      painter.setStyle(Style.STROKE);
    }

    /**
     * Draws levelsToGo as a shadowed number beside its icon.
     */
    private void drawLevels(Canvas canvas){
      painter.setStrokeWidth(1);
      painter.setStyle(Style.FILL_AND_STROKE);
      painter.setColor(Color.GRAY);
      canvas.drawText("" + levelsToGo, xlevels+2, ylevels+2, painter);
      painter.setColor(Color.WHITE);
      canvas.drawBitmap(levelsB, xlevelsB, ylevelsB, painter);
      canvas.drawText(""+levelsToGo, xlevels, ylevels, painter);
      painter.setStyle(Style.STROKE);
    }

    /**
     * Shows the play icon while the pause overlay is open and the pause icon otherwise.
     */
    private void drawPauseButton(Canvas canvas){
        if(controlsVisible) {
            canvas.drawBitmap(playB, xPause, yPause, painter);
        } else {
            canvas.drawBitmap(pauseB, xPause, yPause, painter);
        }
    }

  /**
   * Hands the request to the level unchanged.
   */
  public String getLevelState(){
    return actualLevel.getLevelState();
  }


  /**
   * Stops the loop and waits for the thread to end, because recycled bitmaps cannot be drawn.
   */
  public void cleanup(){
    // Blocks until the drawing thread has ended.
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

    // The sprites are dropped, so onDraw must not run again until initLevel rebuilds them.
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
   * An inner class, so it reads the view's fields, such as actualLevel, levelFinished and handler,
   * directly; _panel is this same view.
   */
  public class DrawingThread extends Thread{
    private SurfaceHolder _surfaceHolder;
    private GameView _panel;
    /**
     * _run keeps the outer loop alive and _draw the inner drawing loop. Both are volatile so
     * changes made from other threads are seen.
     */
    private volatile boolean _run = false;
    public volatile boolean _draw = false;
    /**
     * Frame timestamp, shared by the timer update and the sprite animation of one frame.
     */
    private long mTimer;

    public DrawingThread(SurfaceHolder surfaceHolder, GameView panel){
      _surfaceHolder = surfaceHolder;
      _panel = panel;
    }
    public void setRunning(boolean run){
      _run = run;
    }

    @Override
    public void run() {
      Canvas canv;
      // When _draw is false, the thread idles and checks again every 25 ms until _draw is set
      // again or _run is cleared.
      while(_run) {
        while (_draw) {
          canv = null;
          mTimer = System.currentTimeMillis();
          try {
            // Locks the whole surface; the canvas is posted in finally.
            canv = _surfaceHolder.lockCanvas(null);
            // End-of-level checks run in this order: finish, then lost life, then game over. Each
            // posts one message and stops drawing after this frame.
            synchronized (_surfaceHolder) {
              if (!levelFinished && actualLevel.levelFinished()){

                dialogVisible = true;
                levelFinished = true;
                Message msg = Message.obtain();
                msg.arg1 = LEVEL_FINISHED;
                // The 100 ms delay runs the dialog on the handler's thread, after this frame is
                // posted.
                handler.sendMessageDelayed(msg, 100);
                _draw = false;

              }else if(((GameActivity)c).lostLife && !lostLifeMsgSent){
                // The one-shot flag stops a second LOST_LIFE post when drawing resumes while the
                // activity still reports the loss.
                lostLifeMsgSent = true;
                Message msg = Message.obtain();
                msg.arg1 = LOST_LIFE;
                handler.sendMessageDelayed(msg, 100);
                dialogVisible = true;
                _draw = false;

              }else if(((GameActivity)c).gameOver){
                // Game over has no one-shot flag; clearing _draw is what stops repeat posts.
                dialogVisible = true;
                Message msg = Message.obtain();
                msg.arg1 = GAME_OVER;
                handler.sendMessageDelayed(msg, 100);
                _draw = false;

              }else{
                ((GameActivity)c).updateTimer(mTimer);
                // Normal frames advance the clock and remove the dim.
                dialogVisible = false;
              }
              try {
                // A frame is still drawn when a dialog code was just posted, so the last board
                // shows under the dialog.
                _panel.onDraw(canv);
                // mTimer is updated before onDraw method is called
                redAnim.update(mTimer);
                // Advances each animation by wall time after the frame is drawn.
                greenAnim.update(mTimer);
                blueAnim.update(mTimer);
                blackAnim.update(mTimer);
                orangeAnim.update(mTimer);
                yellowAnim.update(mTimer);
                purpleAnim.update(mTimer);

                // Status bar items are drawn after onDraw so they sit above the board layers.
                _panel.drawTimer(canv);
                _panel.drawLives(canv);
                _panel.drawScore(canv);
                _panel.drawPauseButton(canv);
                _panel.drawLevels(canv);
              } catch (Exception e) {
                // A drawing error ends the thread without a message.
                e.printStackTrace();
                _draw = false;
                _run = false;
              }
              try {
                // Sleeps while the canvas is still locked, so frames come about every 25 ms plus
                // drawing time.
                Thread.sleep(25);
              } catch (InterruptedException ex) {}
            }
          } catch (Exception e) {
            // Any other failure in a frame posts FATAL_ERROR and ends the thread; finally still
            // posts the canvas.
            Message msg = Message.obtain();
            msg.arg1 = FATAL_ERROR;
            handler.sendMessageDelayed(msg, 50);
              return;
          } finally {
            // do this in a finally so that if an exception is thrown
            // during the above, we don't leave the Surface in an
            // inconsistent state
            if(canv != null){
              // Posting the canvas shows the frame and releases the lock for the next one.
              _surfaceHolder.unlockCanvasAndPost(canv);
            }
          }
        } /* end while(_draw) */
        try {
          Thread.sleep(25);
        } catch (InterruptedException ex) {}
      } /* end while(_run) */
    }
  }

  public void registerShaker(){
    // Delivers accelerometer readings at the UI rate to onSensorChanged.
    mgr = (SensorManager)c.getSystemService(Context.SENSOR_SERVICE);
    mgr.registerListener(this, mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                         SensorManager.SENSOR_DELAY_UI);
  }

  public void unregisterShaker(){
    // Needs an earlier registerShaker, which is what sets mgr.
    mgr.unregisterListener(this);
  }

  private void logPoints(Vector<Element> points){
    // Writes one log line per level color, listing the [row,col] of each point of that color.
    int[] rowIndices = new int[points.size()];
    int[] colIndices = new int[points.size()];
    for (int type:Level.types) {
      String toWrite = Element.colorToString(type);
      for (Element element : points) {
        if(type==element.type) {
          toWrite += "["+element.row+","+element.col+"], ";
        }
      }
      Log.i(Constants.tag, toWrite);
    }
    Log.i(Constants.tag, "-------------------------------");
  }
  /* sets directions for the flow points */
  private void setDirections(Vector<Element> points) {
    // The codes written here are read by drawSingleElementStatic; NONE is an end point.
    int i = 0;
    // Reads each point's previous and next neighbours by index, so the index i is counted by hand
    // beside the for-each loop.
    for (Element e:points) {
      e.direction = Element.NONE;
      // Point 0 is the start base element and keeps NONE. The last point has no successor, so it
      // stays straight.
      if(i!=0){
        // A point repeating its predecessor keeps NONE.
        if((e.row == points.get(i-1).row) && (e.col == points.get(i-1).col)){
          ++i;
          continue;
        }
        int row = e.row - points.get(i-1).row;
        int col = e.col - points.get(i-1).col;
        // The previous point is above. Example: previous (2,3), this (3,3), next (3,4) gives
        // TOP_RIGHT.
        if(row>=1) {
          e.direction = Element.UP_DOWN;
          if(i+1<points.size()) {
            row = e.row - points.get(i+1).row;
            col = e.col - points.get(i+1).col;
            if(col<=-1) {
              e.direction = Element.TOP_RIGHT;
            } else
            if(col>=1) {
              e.direction = Element.TOP_LEFT;
            }
          }
        } else if(row<=-1) {
          // The previous point is below; the next point on the right gives DOWN_RIGHT, on the left
          // DOWN_LEFT.
          e.direction = Element.UP_DOWN;
          if(i+1<points.size()) {
            row = e.row - points.get(i+1).row;
            col = e.col - points.get(i+1).col;
            if(col<=-1) {
              e.direction = Element.DOWN_RIGHT;
            } else
            if(col>=1) {
              e.direction = Element.DOWN_LEFT;
            }
          }
        } else {
          e.direction = Element.LEFT_RIGHT;
          // The previous point is to the left. Previous (2,2), this (2,3) and next (1,3) give row
          // = 2 - 1 = 1, so TOP_LEFT.
          if(col>=1) {
            if(i+1<points.size()) {
              row = e.row - points.get(i+1).row;
              if(row<=-1) {
                e.direction = Element.DOWN_LEFT;
              } else
              if(row>=1) {
                e.direction = Element.TOP_LEFT;
              }
            }
          } else if(col<=-1) {
            if(i+1<points.size()) {
              row = e.row - points.get(i+1).row;
              if(row<=-1) {
                e.direction = Element.DOWN_RIGHT;
              } else
              if(row>=1) {
                e.direction = Element.TOP_RIGHT;
              }
            }
          }
        }
      }
      ++i;
    }
  }

  public void reset() {
    // Clears every flow in the same way as a shake, without the vibration.
    clearColor(actualLevel.field, R.color.blue);
    clearColor(actualLevel.field, R.color.yellow);
    clearColor(actualLevel.field, R.color.purple);
    clearColor(actualLevel.field, R.color.red);
    clearColor(actualLevel.field, R.color.green);
    clearColor(actualLevel.field, R.color.black);
    clearColor(actualLevel.field, R.color.orange);
  }

  private boolean continueDrawing(float x, float y){
    boolean areTheSame = false;
    // Maps the touch to a cell with the same clamping used elsewhere.
    int row = (int) y / elementSize;
    int col = (int) (x-xGap) / elementSize;

    if (row >= actualLevel.rows) row = actualLevel.rows - 1;
    if (col >= actualLevel.cols) col = actualLevel.cols - 1;
    if (row < 0) row = 0;
    if (col < 0) col = 0;

    if (row > actualLevel.rows || col > actualLevel.cols) return false;

    // Succeeds only when the touch is on the last point of the unfinished path.
    if(points.size()>0){
      Element lastElement = points.lastElement();
      if(row == lastElement.row && col == lastElement.col){
        // Makes that point's color the active one, so the next moves extend the path.
        color = lastElement.type;
        areTheSame = true;
      }
    }
    return areTheSame;
  }

    /* appends the finished level to a file on external storage */
    private void captureCanvas() {        
        // Appends the finished level text to a file named after the difficulty, such as "3.sol",
        // in a folder on external storage.
        File root = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() +
                             "/" + Constants.SD_PATH);
        try {
          // mkdir makes only the last folder of the path.
          if(!root.exists()) root.mkdir();
        }catch (Exception e){
          e.printStackTrace();
        }
        // The file is created if missing, and the writer below appends rather than overwrites.
        File out = new File(root, actualLevel.difficulty + ".sol");

        try {
          out.createNewFile();
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(c, e.toString(), Toast.LENGTH_LONG).show();
        }

        try {
          // The Toasts report the outcome on screen, so this must run on the UI thread.
          FileWriter fileWriter = new FileWriter(out, true);
          BufferedWriter outStream = new BufferedWriter(fileWriter);
          outStream.write(actualLevel.getFinishedLevel());
          outStream.close();
          fileWriter.close();
          Log.d(Constants.tag,actualLevel.getFinishedLevel());
          Toast.makeText(c, "Saved", Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          Toast.makeText(c, e.toString(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
          e.printStackTrace();
          Toast.makeText(c, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the codes posted by DrawingThread and shows the matching activity dialog on the
     * thread that created the view.
     */
    @SuppressWarnings("deprecation")
  private Handler handler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
        // Codes other than the four listed are ignored.
        switch(msg.arg1){
          case LEVEL_FINISHED:
            ((GameActivity)c).showLevelFinishedDialog();
            break;
          case LOST_LIFE:
            ((GameActivity)c).showLifeLostDialog();
            break;
          case GAME_OVER:
            ((GameActivity)c).showGameOverDialog();
            break;
          case FATAL_ERROR:
            AboutActivity.showWarning((GameActivity)c, true, R.string.fatal_error);
            break;
        }
      }
  };
}
