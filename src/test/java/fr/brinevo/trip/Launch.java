/*
 * Starts MainActivity in Robolectric and waits for its background work, which posts its results to
 * the main looper. Each wait runs the looper and polls a condition; the editor becoming focusable
 * marks that the kernel has started. startAfter holds the start thread on a named pipe so that
 * steps can be taken mid-start.
 */
package fr.brinevo.trip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and waits for its threads, which post to the main looper. */
final class Launch {

	/**
	 * Polls for up to 30 seconds. Each round runs the posted work first, then checks the condition
	 * before the deadline, so a result that lands on the last round still passes. The 10 ms sleep
	 * lets the worker threads move on.
	 */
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
		// setup takes the activity through create, start and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		View editor = controller.get().findViewById(R.id.editText1);
		await(editor::isFocusable);
		return controller;
	}

	/**
	 * The activity once the kernel is started, after the given steps were taken while its start
	 * thread was held at the first file it copies: a named pipe there waits for a reader.
	 */
	static MainActivity startAfter(Consumer<MainActivity> early) throws Exception {
		// The start thread copies this file first. It must not exist as a regular file yet, or the
		// pipe cannot be made.
		File first = new File(RuntimeEnvironment.getApplication().getFilesDir(),
			"share/locale/fr/LC_MESSAGES/trip_libmatrix_msgfr.txt");
		first.getParentFile().mkdirs();
		// Needs a mkfifo program on the host. waitFor makes sure the pipe exists before the
		// activity starts copying.
		new ProcessBuilder("mkfifo", first.getPath()).start().waitFor();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		try {
			early.accept(a);
		} finally {
			try (FileInputStream in = new FileInputStream(first)) {
				in.transferTo(OutputStream.nullOutputStream());
			}
		}
		await(a.findViewById(R.id.editText1)::isFocusable);
		return a;
	}

	/** What a TextView shows. */
	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static MainActivity start() throws InterruptedException {
		// The plain launcher intent, with no file to open.
		return start(new Intent(Intent.ACTION_MAIN)).get();
	}
}
