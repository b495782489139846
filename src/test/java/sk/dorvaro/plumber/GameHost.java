package sk.dorvaro.plumber;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import sk.dorvaro.plumber.helper.elements.Element;
import sk.dorvaro.plumber.helper.level.Level;
import sk.dorvaro.plumber.helper.level.LevelManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the game's surface views: a surface whose canvas is a real bitmap, touches,
 * and the passing of time. Used with {@code @Config(shadows = GameHost.class)}.
 */
@Implements(SurfaceView.class)
public class GameHost extends ShadowSurfaceView {
	/** The surface made last; the one before it is destroyed then, as the host does when its screen goes. */
	private static Holder current;
	private static SurfaceView currentView;
	private final Holder holder = new Holder();

	static class Holder extends FakeSurfaceHolder {
		final AtomicInteger frames = new AtomicInteger();
		int width, height;
		volatile Canvas shown;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// a fresh bitmap each frame, as the descriptions of a legacy-mode bitmap grow with every draw
			return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			shown = canvas;
			frames.incrementAndGet();
		}
	}

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	/** Makes the view's surface at the view's size, as Android does once the view is laid out. */
	static void makeSurface(SurfaceView view) {
		shadowOf(Looper.getMainLooper()).idle();
		Holder h = ((GameHost) Shadow.extract(view)).holder;
		h.width = view.getWidth();
		h.height = view.getHeight();
		if (current != null) {
			for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(current.getCallbacks())) cb.surfaceDestroyed(current);
		}
		current = h;
		currentView = view;
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(h.getCallbacks())) cb.surfaceCreated(h);
		h.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		step();
	}

	/** Changes the view's surface once more, as a new size does, and returns the thread that drew before. */
	static Thread changeSurface(SurfaceView view) {
		Thread before = (Thread) field(view, "drawingThread");
		((GameHost) Shadow.extract(view)).holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		step();
		return before;
	}

	/** Waits until the drawing thread has drawn a whole frame after this point, unless it has paused. */
	private static void waitFrame() {
		AtomicInteger frames = current.frames;
		int start = frames.get();
		long end = System.nanoTime() + 5_000_000_000L;
		while (frames.get() < start + 2 && System.nanoTime() < end && drawing()) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) { }
		}
	}

	private static boolean drawing() {
		try {
			Object thread = currentView.getClass().getField("drawingThread").get(currentView);
			return thread.getClass().getField("_draw").getBoolean(thread);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the drawing thread draw a whole frame, then runs what it posted to the main thread. */
	static void step() {
		waitFrame();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
	}

	/** Lets the given number of seconds pass on the game clock, one tick per frame, and the game react. */
	static void tick(int seconds) {
		for (int i = 0; i < seconds; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
			waitFrame();
		}
		step();
		step();
	}

	/** The texts drawn in the frame shown last. */
	static List<String> shownTexts() {
		ShadowCanvas canvas = shadowOf(current.shown);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
		return texts;
	}

	/** A field of the object, private ones included. */
	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void touch(SurfaceView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Drags a finger from the first cell through the others, each a {row, col} of the board. */
	static void drag(SurfaceView view, List<int[]> cells) {
		float size = ((Number) field(view, "elementSize")).floatValue(), gap = ((Number) field(view, "xGap")).floatValue();
		for (int i = 0; i < cells.size(); i++) {
			int[] c = cells.get(i);
			touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, gap + c[1] * size + size / 2, c[0] * size + size / 2);
		}
		int[] last = cells.get(cells.size() - 1);
		touch(view, MotionEvent.ACTION_UP, gap + last[1] * size + size / 2, last[0] * size + size / 2);
	}

	/** The cells of pair i's path in the level's solution, from one end to the cell beside the other. */
	static List<int[]> solutionPath(Level level, int pair) {
		LevelManager lm = new LevelManager(RuntimeEnvironment.getApplication());
		Level solved = new Level();
		solved.initialize(lm.loadLevel(level.difficulty, level.level), level.difficulty, level.level, null);
		solved.initializeSolution(lm.loadLevelSolution(level.difficulty, level.level));
		Element a = solved.baseElements[2 * pair], b = solved.baseElements[2 * pair + 1];
		List<int[]> path = new ArrayList<int[]>();
		int[] cell = { a.row, a.col };
		path.add(cell);
		while (Math.abs(cell[0] - b.row) + Math.abs(cell[1] - b.col) != 1 || path.size() < 2) {
			int[][] steps = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
			int[] next = null;
			for (int[] s : steps) {
				int r = cell[0] + s[0], c = cell[1] + s[1];
				if (r < 0 || c < 0 || r >= solved.rows || c >= solved.cols || solved.field[r][c] != a.type) continue;
				if (path.size() > 1 && path.get(path.size() - 2)[0] == r && path.get(path.size() - 2)[1] == c) continue;
				next = new int[] { r, c };
			}
			cell = next;
			path.add(cell);
		}
		return path;
	}

	/** Joins every pair of the level on screen along its solution. */
	static void solve(SurfaceView view, Level level) {
		for (int i = 0; i < level.connected.length; i++) drag(view, solutionPath(level, i));
		step();
	}
}
