/*
 * Checks the tripeditor view of MainActivity. Edits are coloured one second after the last change,
 * while the public calls colour at once, strip trailing spaces and notify a listener.
 */
package fr.brinevo.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The script editor of the edit tab and its colouring. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/**
	 * Gives each ForegroundColorSpan as "start-end colour", with the colour in eight hex digits,
	 * so a whole set can be compared at once; the TreeSet drops duplicates.
	 */
	private static Set<String> colours(Editable text) {
		Set<String> found = new TreeSet<>();
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
			found.add(String.format("%d-%d %08X", text.getSpanStart(span), text.getSpanEnd(span), span.getForegroundColor()));
		}
		return found;
	}

	/**
	 * Moves the main looper's clock forward, so posts delayed by up to that many milliseconds run.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void typedTextIsColouredOneSecondAfterTheLastEdit() throws Exception {
		tripeditor editor = Launch.start().findViewById(R.id.editText1);
		editor.setText("x = 12 // sin\nif \"for\" x2");
		// At 999 ms nothing is coloured; the next millisecond makes the delay reach 1000.
		idle(999);
		assertTrue(colours(editor.getText()).isEmpty());
		idle(1);
		// Spans overlap: "sin" (10-13) is coloured inside the comment (7-13) and "for" (18-21)
		// inside the string (17-22), while the digit of "x2" gets no span.
		assertEquals(Set.of("4-6 FFFF0000", "10-13 FF0000FF", "14-16 FF0000FF", "18-21 FF0000FF",
			"7-13 FF006400", "17-22 FF8B4513"), colours(editor.getText()));
	}

	@Test
	public void publicCallsHighlightCleanAndNotify() throws Exception {
		tripeditor editor = Launch.start().findViewById(R.id.editText1);
		List<String> heard = new ArrayList<>();
		editor.onTextChangedListener = heard::add;

		// Only getCleanText drops the two spaces before the newline; the editor text keeps them,
		// so "3.5" stays at 4-7.
		editor.setTextHighlighted("y = 3.5  \n/* a\nb */");
		assertEquals(List.of("y = 3.5  \n/* a\nb */"), heard);
		assertEquals(Set.of("4-7 FFFF0000", "10-19 FF006400"), colours(editor.getText()));
		assertEquals("y = 3.5\n/* a\nb */", editor.getCleanText());

		Editable text = editor.getText();
		text.removeSpan(text.getSpans(0, text.length(), ForegroundColorSpan.class)[0]);
		// refresh recolours the whole text, bringing back the removed span.
		editor.refresh();
		assertEquals(2, colours(editor.getText()).size());

		// " 42" lands at 19-22, so its number span is 20-22. heard.get(1) holding this text shows
		// that neither the span removal nor refresh added a notification.
		editor.getText().append(" 42");
		idle(1000);
		assertEquals("y = 3.5  \n/* a\nb */ 42", heard.get(1));
		assertTrue(colours(editor.getText()).contains("20-22 FFFF0000"));
	}
}
