/*
 * Checks the pages that MainActivity loads into its two WebViews, and that the asset files those
 * pages name exist.
 */
package fr.brinevo.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pages that MainActivity loads from the assets: the help tab and the web output's MathJax. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * Fails unless the asset opens and holds at least one byte.
	 */
	private static void opens(MainActivity a, String asset) throws Exception {
		try (InputStream in = a.getAssets().open(asset)) {
			assertTrue(asset, in.read() >= 0);
		}
	}

	@Test
	public void helpTabLoadsThePageOfTheLocaleAndHidesItsProgressBar() throws Exception {
		String[][] pages = {{"fr", "trip.html"}, {"en", "trip_en.html"}};
		for (String[] page : pages) {
			// The help page is chosen by the default locale: fr gives trip.html and en gives
			// trip_en.html.
			Locale.setDefault(new Locale(page[0]));
			MainActivity a = Launch.start();
			WebView help = a.findViewById(R.id.helpview);
			assertEquals("file:///android_asset/" + page[1], shadowOf(help).getLastLoadedUrl());
			opens(a, page[1]);
			View progress = a.findViewById(R.id.progressBarHelp);
			assertEquals(View.VISIBLE, progress.getVisibility());
			// The progress bar goes away only when the page's WebViewClient reports the page
			// finished.
			shadowOf(help).getWebViewClient().onPageFinished(help, shadowOf(help).getLastLoadedUrl());
			assertEquals(View.GONE, progress.getVisibility());
		}
	}

	@Test
	public void webOutputPageNamesMathJaxThatTheAssetsHold() throws Exception {
		// Web output mode, "1", is set before launch, so the first page is already loaded.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
			.edit().putString("pref_interface_user", "1").commit();
		MainActivity a = Launch.start();
		shadowOf(a).clickMenuItem(R.id.run);
		// This page comes through loadData, unlike the output that a run sends through
		// loadDataWithBaseURL. The pattern needs a folder before MathJax.js; for example
		// "m/MathJax.js?config=c" gives m/MathJax.js and m/config/c.
		String page = shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadData().data;
		Matcher src = Pattern.compile("src='file:///android_asset/(([^?']*/)MathJax\\.js)\\?config=([^']+)'").matcher(page);
		assertTrue(page, src.find());
		opens(a, src.group(1));
		opens(a, src.group(2) + "config/" + src.group(3));
		// Waits for the run to end, so its threads don't outlive the test.
		Launch.await(a.findViewById(R.id.editText1)::isFocusable);
	}
}
