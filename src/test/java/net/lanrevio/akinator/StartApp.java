/*
 * Starts the app as a launcher would and shows what its first screen displays. It asks the package
 * manager which activity of this package answers ACTION_MAIN with CATEGORY_LAUNCHER, loads that
 * class by name and builds it through setup. It then walks the window's view tree, printing every
 * visible non-empty text to standard output. Finally it draws the same tree into an ARGB bitmap
 * and writes it as a PNG. Native graphics mode makes that drawing produce real pixels.
 */
package net.lanrevio.akinator;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: brings up the stand-in game server on 127.0.0.1, launches the
 * manifest's launcher activity, prints the texts of the home screen and saves its picture as
 * target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// TestSupport.server returns null when the port is already taken in this JVM; the result
		// is not needed here either way.
		TestSupport.server();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// With flags 0 the package manager matches the intent against the manifest, returning null
		// when no activity declares the launcher filter.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		assertNotNull("no launcher activity in the manifest", info);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> home = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(home).setup().get();

		System.out.println("Started " + info.activityInfo.name);
		View root = activity.getWindow().getDecorView();
		printTexts(root);

		// The bitmap takes the decor view's laid-out size after setup; a zero width or height
		// would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The relative path resolves against the working directory; if target does not exist,
		// FileOutputStream throws FileNotFoundException.
		File file = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so Bitmap.compress ignores the quality of 100.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the home screen: " + file.getAbsolutePath());
	}

	/**
	 * Depth-first, parent before children. Buttons are TextViews and are printed too. Only each
	 * view's own visibility flag is checked, not its parents'.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE
				&& ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
