package fr.brinevo.trip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and waits for its threads, which post to the main looper. */
final class Launch {

	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** The activity once the kernel is started and the editor takes input again. */
	static ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		View editor = controller.get().findViewById(R.id.editText1);
		await(editor::isFocusable);
		return controller;
	}

	/** What a TextView shows. */
	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static MainActivity start() throws InterruptedException {
		return start(new Intent(Intent.ACTION_MAIN)).get();
	}
}
