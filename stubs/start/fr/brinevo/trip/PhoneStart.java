package fr.brinevo.trip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the phone, used by the start command only (not part of the test run): it opens
 * MainActivity in Robolectric with the script file -Dscript as the VIEW intent's data, waits until
 * the loading dialog is gone, picks Run from the menu and prints the file name and the output tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

	@Test
	public void start() throws Exception {
		Uri script = Uri.fromFile(new File(System.getProperty("script")).getAbsoluteFile());
		MainActivity a = Launch.start(new Intent(Intent.ACTION_VIEW, script)).get();
		TextView output = a.findViewById(R.id.textView1);
		shadowOf(a).clickMenuItem(R.id.run);
		Launch.await(a.findViewById(R.id.editText1)::isFocusable);
		String shown;
		do {
			shown = output.getText().toString();
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!shown.equals(output.getText().toString()));
		System.out.println("file: " + ((TextView) a.findViewById(R.id.filenameView)).getText());
		System.out.print(shown);
	}
}
