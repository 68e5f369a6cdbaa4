/*
 * Starts StandInBackend, then runs HomeActivity through Robolectric's create, start and resume. If
 * HomeActivity started another activity during that setup, launch() builds that activity from the
 * same intent and reports it instead; it follows only one such hop. After the main looper is
 * drained, launch() prints the screen's class, its title and its visible texts through
 * printTexts(). It then draws the decor view into target/screen.png.
 */
package com.fenvetra.lifeline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvetra.lifeline.backend.StandInBackend;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the stand-in backend, launches HomeActivity as Android does,
 * follows the screen it opens on top, prints that screen's texts and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchHome {

	@Test
	public void launch() throws Exception {
		// With no latest.version property the backend starts at version 1; a value that is not an
		// integer stops the run with NumberFormatException.
		StandInBackend.start(Integer.parseInt(System.getProperty("latest.version", "1")));
		Activity screen = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null) {
			// asSubclass throws ClassCastException when the started class is not an Activity, so
			// buildActivity only ever gets an Activity type.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
		}
		// Runs the work the screen posted to the main thread before its views are read and drawn.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
		View decor = screen.getWindow().getDecorView();
		printTexts(decor);
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws unless the
		// target directory already exists.
		File out = new File("target/screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Wrote " + out.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view skips its whole subtree. Text views with empty text print nothing, and
		// buttons print because they are text views.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
