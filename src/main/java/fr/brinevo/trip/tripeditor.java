/*
 * An EditText that colors numbers, keywords, comments and strings with foreground spans. Each edit
 * marks the text dirty and restarts a delayed pass; when it runs, that pass sends the text to the
 * listener and recolors it. While the editor changes its own spans or text, the modified flag is
 * false, so its TextWatcher does not schedule another pass.
 */
package fr.brinevo.trip;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class tripeditor extends EditText {	
	private static final int COLOR_NUMBER = 0xFFFF0000;
	private static final int COLOR_KEYWORD = 0xFF0000FF;
	private static final int COLOR_COMMENT = 0xFF006400;
	private static final int COLOR_STRING = 0xFF8B4513;
	
	/**
	 * "3.14", ".5" and "42" all match the pattern, but in " .5" only the "5" is colored because
	 * there is no word boundary before the dot.
	 */
	private static final Pattern numbers = 
			Pattern.compile("\\b(\\d*[.]?\\d+)\\b");
	
	private static final Pattern keywords =
			Pattern.compile(syntaxcoloring.tripkeywords);
	
	/**
	 * A block comment is matched lazily across lines; "//" runs only to the end of the line, since
	 * "." does not match a newline.
	 */
	private static final Pattern comments =
			Pattern.compile("/\\*(?:.|[\\n\\r])*?\\*/|//.*");
	
	private static final Pattern strings =
			Pattern.compile("\"(?:.|[\\n\\r])*?\"");

	/**
	 * MULTILINE makes $ match at every line end, so trailing tabs and spaces are stripped from
	 * each line, not only from the last.
	 */
	private static final Pattern trailingWhiteSpace =
			Pattern.compile("[\\t ]+$", Pattern.MULTILINE);
	
	public static interface OnTextChangedListener {
		public void onTextChanged(String text);
	}
	public OnTextChangedListener onTextChangedListener = null;
	
	/**
	 * The delay is in milliseconds; each edit cancels the pending pass and starts the wait again.
	 */
	public int updateDelay = 1000;
	/**
	 * This is set by edits the user makes and cleared only by setTextHighlighted.
	 */
	public boolean dirty = false;
	private final Handler updateHandler = new Handler();
	private final Runnable updateRunnable = new Runnable() {
		public void run() {
			Editable e = getText();
			if (onTextChangedListener != null)
				onTextChangedListener.onTextChanged(e.toString());
			highlightWithoutChange(e);
		}
	};
	
	private boolean modified = true;
	
	public tripeditor(Context context) {
		super(context);
		init();
	}
	
	public tripeditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	// sets the text already highlighted and notifies the OnTextChangedListener
	public void setTextHighlighted(CharSequence text) {
		cancelUpdate();
		
		dirty = false;
		
		modified = false;
		// highlight adds its spans to the builder and returns it, and modified is false meanwhile,
		// so this setText is not treated as an edit.
		setText(highlight(new SpannableStringBuilder(text)));
		modified = true;
		
		if (onTextChangedListener != null)
			onTextChangedListener.onTextChanged(text.toString());
	}
	
	public String getCleanText() {
		// Returns a cleaned copy and leaves the editor's content unchanged.
		return trailingWhiteSpace.matcher(getText()).replaceAll("");
	}
	
	public void refresh() {
		highlightWithoutChange(getText());		
	}
	
	private void init() {
		setHorizontallyScrolling(true);
		addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable e) {
				// Cancelling before the modified check means an internal change also drops any
				// pending pass.
				cancelUpdate();
				
				if (!modified)
					return;
				
				dirty = true;
				updateHandler.postDelayed(updateRunnable, updateDelay);
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}
	private void cancelUpdate() {
		updateHandler.removeCallbacks(updateRunnable);
	}
	
	private void highlightWithoutChange(Editable e) {
		modified = false;
		highlight(e);
		modified = true;		
	}
	
	/**
	 * Each pass adds its spans independently, so a number inside a comment gets both a number span
	 * and a comment span. Any exception is swallowed, and e is returned with whatever spans were
	 * already set.
	 */
	private Editable highlight(Editable e) {		
		try {			
			// remove foreground and background color spans
			clearSpans(e);
			
			// Empty text is returned with its old spans already cleared.
			if (e.length() == 0)
				return e;
			
			for (Matcher m = numbers.matcher(e); m.find(); )
				e.setSpan(new ForegroundColorSpan(COLOR_NUMBER), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			for (Matcher m = keywords.matcher(e); m.find(); )
				e.setSpan(new ForegroundColorSpan(COLOR_KEYWORD), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			for (Matcher m = comments.matcher(e); m.find(); )
				e.setSpan(new ForegroundColorSpan(COLOR_COMMENT), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			for (Matcher m = strings.matcher(e); m.find(); )
				e.setSpan(new ForegroundColorSpan(COLOR_STRING), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception ex) {			
		}
		return e;
	}
	
	private void clearSpans(Editable e) {
		// remove foreground color spans
		{
			 ForegroundColorSpan spans[] = e.getSpans(0, e.length(), ForegroundColorSpan.class);
			 
			 // Counts n down from spans.length-1 to 0 over the array that getSpans returned.
			 for (int n = spans.length; n-- > 0; )
				 e.removeSpan(spans[n]);
		}
		
		// remove background color spans
		{
			 BackgroundColorSpan spans[] = e.getSpans(0, e.length(), BackgroundColorSpan.class);
			 
			 for (int n = spans.length; n-- > 0; )
				 e.removeSpan(spans[n]);
		}		
	}
}
