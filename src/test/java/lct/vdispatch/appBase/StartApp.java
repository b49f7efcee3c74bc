package lct.vdispatch.appBase;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the replacement dispatch server, the manifest's launcher activity, the main looper run until
 * the screen after the splash is up; prints that screen's name and texts and writes target/start-screen.png.
 * Run with: mvn -B -o test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		final Activity splash = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 45000);
		Activity screen = launchNext(splash);
		idleFor(1000);
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : texts(screen.getWindow().getDecorView())) System.out.println("  " + text);
		System.out.println("Picture: " + savePng(screen, "start-screen").getAbsolutePath());
	}
}
