/*
 * Covers the menu jobs and tabs that go through the kernel: the first launch and its file copy,
 * Run with text and web output, the Inspect tab, Settings and New. Most tests use
 * Launch.startAfter to take a step while the start thread is held, then check that the later,
 * normal use still works.
 */
package fr.brinevo.trip;

import static fr.brinevo.trip.Launch.await;
import static fr.brinevo.trip.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Start, Run, Inspect, Settings and New: the jobs that go through the kernel. */
@RunWith(RobolectricTestRunner.class)
public class KernelJobsTest {

	/**
	 * What the text output tab shows.
	 */
	private static String output(MainActivity a) {
		return text(a.findViewById(R.id.textView1));
	}

	/**
	 * Puts the script in the editor and picks Run; the output arrives later from the kernel, so
	 * callers await it.
	 */
	private static void run(MainActivity a, String script) {
		((TextView) a.findViewById(R.id.editText1)).setText(script);
		shadowOf(a).clickMenuItem(R.id.run);
	}

	@Test
	public void launchCopiesTheKernelFilesOnceAndStartsTheKernel() throws Exception {
		// The activity is built directly rather than through Launch, so the progress dialog can be
		// caught while it shows.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		TabHost tabs = a.findViewById(android.R.id.tabhost);
		String[] tags = {"TAB 1A", "TAB 2A", "TAB 3A", "TABINSPECT"};
		int[] icons = {R.drawable.content_edit, R.drawable.hardware_computer, R.drawable.action_help, R.drawable.action_search};
		for (int i = 0; i < tags.length; i++) {
			// Each tab tag is checked against its icon resource, in tab order.
			Drawable icon = shadowOf(shadowOf(tabs).getSpecByTag(tags[i])).getIndicatorIcon();
			assertEquals(icons[i], shadowOf(icon).getCreatedFromResId());
		}
		assertEquals("unsaved.t", text(a.findViewById(R.id.filenameView)));

		await(() -> !dialog.isShowing());
		// The dialog's progress ends at 7 when loading is done.
		assertEquals(7, dialog.getProgress());
		File files = a.getFilesDir();
		for (String name : new String[] {"etc/trip.ini", "libmpc.so.3", "share/trip/lib/libstldll.dat",
				"share/locale/fr/LC_MESSAGES/trip_msgfr.txt", "share/locale/en/LC_MESSAGES/trip_libmatrix_msgen.txt"}) {
			assertTrue(name, new File(files, name).length() > 0);
		}
		View editor = a.findViewById(R.id.editText1);
		// The editor takes focus only once loading is done.
		await(editor::isFocused);

		// A second launch over the same files folder leaves this changed file alone, which shows
		// the copy is not redone.
		File mark = new File(files, "share/locale/en/LC_MESSAGES/trip_msgen.txt");
		Files.writeString(mark.toPath(), "kept");
		Robolectric.buildActivity(MainActivity.class).setup();
		ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
		await(() -> !second.isShowing());
		assertEquals("kept", Files.readString(mark.toPath()));
	}

	@Test
	public void runShowsEachPrintedLineInTheOutputTab() throws Exception {
		// Run picked while the kernel is still starting is ignored.
		MainActivity a = Launch.startAfter(early -> shadowOf(early).clickMenuItem(R.id.run));
		((TextView) a.findViewById(R.id.textView1)).setText("old");
		run(a, "x = 12;\nprint x\n");
		TabHost tabs = a.findViewById(android.R.id.tabhost);
		// Run switches to tab 1 at once, before any output arrives.
		assertEquals(1, tabs.getCurrentTab());
		await(() -> output(a).equals("x = 12\nprint x\n"));
		await(a.findViewById(R.id.editText1)::isFocusable);
	}

	@Test
	public void inspectTabListsTheKernelVariables() throws Exception {
		// The tab picked while the kernel is still starting stays empty.
		MainActivity a = Launch.startAfter(early -> ((TabHost) early.findViewById(android.R.id.tabhost)).setCurrentTab(3));
		run(a, "x = 2\ns = \"hi\"\n");
		await(() -> output(a).equals("x = 2\ns = \"hi\"\n"));
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		ListView list = a.findViewById(R.id.inspectview);
		assertEquals(2, list.getAdapter().getCount());
		// Each kernel variable is a row of col1 name, col2 type and col3 value, in the order the
		// script set them.
		assertEquals(Map.of("col1", "x", "col2", "number", "col3", "2"), list.getAdapter().getItem(0));
		assertEquals(Map.of("col1", "s", "col2", "string", "col3", "\"hi\""), list.getAdapter().getItem(1));
	}

	@Test
	public void webModeFromSettingsShowsTheWebViewAndHtmlOutput() throws Exception {
		// Back from Settings while the kernel is still starting.
		MainActivity a = Launch.startAfter(early -> {
			shadowOf(early).clickMenuItem(R.id.action_settings);
			shadowOf(early).receiveResult(shadowOf(early).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		});
		WebView web = a.findViewById(R.id.webView1);
		assertEquals(View.GONE, web.getVisibility());

		shadowOf(a).clickMenuItem(R.id.action_settings);
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MainActivity.SettingsActivity.class.getName(), started.getComponent().getClassName());
		MainActivity.SettingsActivity settings =
			Robolectric.buildActivity(MainActivity.SettingsActivity.class, started).setup().get();
		ListPreference mode = (ListPreference) settings.findPreference("pref_interface_user");
		assertEquals("0", mode.getValue());
		mode.setValue("1");
		// A cancelled result still makes the activity read the setting again: the web view shows
		// and the text output hides.
		shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);

		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.textView1).getVisibility());
		run(a, "a = 1 < 2\nb\n");
		await(() -> {
			var page = shadowOf(web).getLastLoadDataWithBaseURL();
			// The page may still be null before the first run loads it. In the HTML, "<" becomes
			// "&lt;" and each output line ends with "<br>" and a newline.
			return page != null && page.data.contains("a = 1 &lt; 2<br>\nb<br>\n</body>");
		});
	}

	@Test
	public void newEmptiesTheEditorAndItsFile() throws Exception {
		MainActivity a = Launch.start();
		run(a, "x = 1\n");
		await(() -> output(a).equals("x = 1\n"));
		// New is picked only after the run is over and the editor takes input again.
		await(a.findViewById(R.id.editText1)::isFocusable);
		shadowOf(a).clickMenuItem(R.id.newfile);
		assertEquals("", text(a.findViewById(R.id.editText1)));
		assertEquals("unsaved.t", text(a.findViewById(R.id.filenameView)));
		// New also writes the empty text to unsaved.t in the cache, clears the output and returns
		// to the first tab.
		assertEquals("", Files.readString(new File(a.getCacheDir(), "unsaved.t").toPath()));
		assertEquals("", output(a));
		assertEquals(0, ((TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTab());
		await(a.findViewById(R.id.editText1)::isFocusable);
	}
}
