/*
 * Drives the file menu jobs and checks what reaches the disk and the filename view. Save opens a
 * dialog with a folder list and a name field, which the helpers read and fill. The view intent,
 * and pause followed by resume, are checked against the editor text. Each test starts through
 * Launch, so the kernel files are already copied into the files folder.
 */
package fr.brinevo.trip;

import static fr.brinevo.trip.Launch.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Save, Share, opening a file and keeping work across a pause. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Message of the latest AlertDialog, used for warnings.
	 */
	private static String warning() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Builds the row view of the item with that name and returns the resource id of its logo
	 * drawable. Returns 0 when no item has that name.
	 */
	private static int icon(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (name.equals(adapter.getItem(i))) {
				ImageView logo = adapter.getView(i, null, list).findViewById(R.id.logo);
				return shadowOf(logo.getDrawable()).getCreatedFromResId();
			}
		}
		return 0;
	}

	/**
	 * Clicks every row with that name, passing a null view, so the activity's listener must work
	 * from the position alone.
	 */
	private static void click(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
	}

	/**
	 * Fills the name field of the latest dialog and presses its positive button. Idling the looper
	 * afterwards runs whatever the click posted before the test checks the disk.
	 */
	private static void save(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(dialog).getView().findViewById(R.id.filename)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void saveBrowsesFoldersAndWritesTheEditorThere() throws Exception {
		MainActivity a = Launch.start();
		((TextView) a.findViewById(R.id.editText1)).setText("y = 3\n");
		shadowOf(a).clickMenuItem(R.id.savefile);
		View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		ListView files = view.findViewById(R.id.listViewfiles);
		// The list starts with "..". Folders and files get different icons, so "etc" and the
		// kernel library copied at launch tell the two apart.
		assertEquals("..", files.getAdapter().getItem(0));
		assertEquals(R.drawable.collections_collection, icon(files, "etc"));
		assertEquals(R.drawable.collections_view_as_list, icon(files, "libmpc.so.3"));

		click(files, "etc");
		// After entering etc, the list holds ".." and trip.ini. Clicking that file copies its name
		// into the name field.
		assertEquals(2, files.getAdapter().getCount());
		click(files, "trip.ini");
		assertEquals("trip.ini", text(view.findViewById(R.id.filename)));

		// The name typed last replaces the picked one. The file goes into the folder the list was
		// browsed to, and its full path becomes the shown file name.
		save("y.t");
		File saved = new File(a.getFilesDir(), "etc/y.t");
		assertEquals("y = 3\n", Files.readString(saved.toPath()));
		assertEquals(saved.getPath(), text(a.findViewById(R.id.filenameView)));
	}

	@Test
	public void saveWithoutANameWarns() throws Exception {
		MainActivity a = Launch.start();
		shadowOf(a).clickMenuItem(R.id.savefile);
		// An empty name gives the cantsave warning, and the shown name stays unsaved.t.
		save("");
		assertEquals(a.getString(R.string.cantsave), warning());
		assertEquals("unsaved.t", text(a.findViewById(R.id.filenameView)));
	}

	@Test
	public void shareSendsTheEditorText() throws Exception {
		MainActivity a = Launch.start();
		((TextView) a.findViewById(R.id.editText1)).setText("x = 1");
		shadowOf(a).clickMenuItem(R.id.share);
		// The SEND intent itself is started, not wrapped in a chooser, and carries the whole
		// editor text as plain text.
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("x = 1", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void viewIntentOpensTheFileOrWarns() throws Exception {
		File script = folder.newFile("a.t");
		Files.writeString(script.toPath(), "a = 1\nb");
		MainActivity a = Launch.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(script))).get();
		// The file ends without a newline, yet the editor gets one after every line, the last one
		// included.
		assertEquals("a = 1\nb\n", text(a.findViewById(R.id.editText1)));
		assertEquals(script.getPath(), text(a.findViewById(R.id.filenameView)));

		File missing = new File(folder.getRoot(), "missing.t");
		// A file that does not exist gives the importuri warning and leaves the unsaved.t name.
		MainActivity b = Launch.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(missing))).get();
		assertEquals(b.getString(R.string.importuri), warning());
		assertEquals("unsaved.t", text(b.findViewById(R.id.filenameView)));
	}

	@Test
	public void pauseWritesTheEditorAndResumeReadsItBack() throws Exception {
		ActivityController<MainActivity> controller = Launch.start(new Intent(Intent.ACTION_MAIN));
		MainActivity a = controller.get();
		File unsaved = new File(a.getCacheDir(), "unsaved.t");
		((TextView) a.findViewById(R.id.editText1)).setText("z = 5");
		// On pause the editor text goes as it is into unsaved.t in the cache folder, with no
		// newline added. On resume the file is read back, so the text changed on disk shows, with
		// a final newline.
		controller.pause();
		assertEquals("z = 5", Files.readString(unsaved.toPath()));
		Files.writeString(unsaved.toPath(), "w = 6");
		controller.resume();
		assertEquals("w = 6\n", text(a.findViewById(R.id.editText1)));
	}
}
