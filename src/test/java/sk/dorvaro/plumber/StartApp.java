/*
 * Finds the launcher activity by querying the package manager for the launcher intent instead of
 * naming a class. It brings that activity up, lets a second of main-looper time pass, draws the
 * window's decor view into a bitmap and walks the view tree. Native graphics mode makes the
 * drawing produce real pixels. The qualifiers fix the screen at 320 by 480 dp at mdpi, where one
 * dp is one pixel.
 */
package sk.dorvaro.plumber;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the manifest's launcher activity, in Robolectric. Writes its
 * screen to target/start.png and prints the texts on it. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first match and throws IndexOutOfBoundsException when the package
		// declares no launcher activity.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		// idleFor moves the main looper's clock on by one second and runs the tasks due in that
		// span, such as delayed posts, before the screen is captured.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		View screen = activity.getWindow().getDecorView();
		// The size comes from the layout that setup performed. A view not yet measured would have
		// zero width, and createBitmap rejects a zero size.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The relative path resolves against the working directory; FileOutputStream throws
		// FileNotFoundException if the target folder does not exist.
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect here.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + cls.getName() + ", screen written to " + png.getAbsolutePath());
		printTexts(screen);
	}

	/**
	 * Depth first: a view that is not visible is skipped together with its whole subtree. Buttons
	 * are TextViews, so their labels print too.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
