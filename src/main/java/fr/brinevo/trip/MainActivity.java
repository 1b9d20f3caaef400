/*
 * Runs an Android front end for a native script kernel: an editor tab, an output tab shown either
 * as HTML typeset by MathJax in a WebView or as plain text, a help tab, and a tab listing what the
 * kernel reports through inspect. At start StartThread copies bundled files into the app's files
 * directory, loads the native libraries, and opens NativeInputStream on the kernel's stdout. It
 * then starts InputThread, which forwards each non-empty output line to the UI, and TripThread,
 * which initializes the kernel and runs each script posted to its mttHandler. The worker threads
 * reach the UI only through OutputHandler, ProgressHandler and EditHandler, which hold the
 * activity weakly; EditHandler unlocks the editor once after initialization and again after each
 * run that ends without IOException. The editor text is written to mfilename on pause and read
 * back from it on resume, so mfilename, is, enableweb and webdata are the state these paths share.
 */
package fr.brinevo.trip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends Activity {

	/**
	 * Editor whose text is both the script sent to the kernel and the content saved to and read
	 * from mfilename.
	 */
	private tripeditor		etInput;
	private WebView			webOutput;
	private WebView			helpView;
	private ProgressBar		progressBarHelp;
	private TextView   		txtOutput;
	private TextView    	filenameView;
	private ScrollView 		ScrollOutput;
	private TripThread 		tripThread;
	private InputThread		inputThread;
	/**
	 * Native stream created by StartThread, read by InputThread, driven by TripThread and queried
	 * by fillInspectView; it is null until StartThread reaches it, and stays null if its
	 * constructor throws.
	 */
	private NativeInputStream is;
	private TabHost    		mTabHost;
	/**
	 * Directory currently listed in the save dialog; the save path is built from it, and
	 * ChdirSaveFile changes it only when the new directory can be listed.
	 */
	private File       		savefiledircur;
	/**
	 * True renders output as HTML in webOutput, false appends plain text to txtOutput; it also
	 * selects the render type passed to the kernel, 4 for HTML and 0 for text.
	 */
	private boolean    		enableweb = true;
	/**
	 * Target of the automatic save in onPause and of the reload in onResume; it is either
	 * mdefaultfilename or a path chosen by the user or an opening intent.
	 */
	private String     		mfilename;
	private String     		mdefaultfilename;

	/**
	 * All HTML output of the current run; every append reloads the whole page built from it, so a
	 * run printing n lines reloads the page n times, each time with a longer document.
	 */
	private String     		webdata   = "";

	public class Pub {
	      public static final boolean isPublic = true;

	  }
	// Standard headers and tail for html...
	private String webHeader = "<!DOCTYPE html><html><head><title>MathJax TeX Test Page</title>" +
	                           "<script type='text/x-mathjax-config'>" +
				   "MathJax.Hub.Config({" +
	                           "tex2jax: {inlineMath: [['$','$'], ['\\(','\\)']]}," +
	                           // Force HTML-CSS
	                           " jax: [\"output/HTML-CSS\"]"+
	  			   "});</script>"+
	                           "<script type='text/javascript' async src='file:///android_asset/MathJax-2.6-latest/MathJax.js?"+
				   "config=TeX-AMS_HTML-full.js'>"+
	  			   "</script>"+
	                           "</head ><body >";
										

	/**
	 * Closes the body and document opened by webHeader; every page loaded into webOutput is
	 * webHeader + webdata + webTail.
	 */
	private String webTail   = "</body></html>";

	/**
	 * Progress dialog for the asset copy, created in InitializeTrip; ProgressHandler advances it
	 * from StartThread's messages and cancels it at its maximum.
	 */
	private ProgressDialog dialog;

	/**
	 * Request code passed to startActivityForResult in onSettings and matched in onActivityResult.
	 */
	private static final int RESULT_SETTINGS = 1;


	/**
	 * Joins the two strings with no separator, so subdir must start with "/", e.g. AppDir +
	 * "/etc/" gives the etc directory under AppDir; mkdirs also creates missing parents, and a
	 * failure is only logged.
	 */
	private void CreateAppDirSubDir(String Appdir, String subdir) {

		String path = Appdir.concat(subdir);

		File dir      = new File(path);

		Log.i("TRIP", String.format("try to create dir '%s'", path));

		// The exists test comes first because mkdirs returns false for a directory that is already
		// there, which would otherwise be logged as a failure.
		if (!dir.exists()           && 
		    !dir.mkdirs()) {
			Log.i("TRIP", String.format("fail to  create dir %s", path));
		}
		
		return;
    	}

	/**
	 * Locks or unlocks the editor by focusability; it is locked during kernel initialization and
	 * while a script runs, and EditHandler unlocks it.
	 */
	private void enabletxtinput(boolean b) {

		etInput.setFocusable(b);
		etInput.setFocusableInTouchMode(b);

		if(b) {
			etInput.requestFocus();
		}

	}

	
	/**
	 * The two arrays are parallel: the asset at index i is copied to the files directory plus the
	 * path at index i, so both must keep the same length and order, with libmpc.so.3 last as
	 * StartThread expects.
	 */
	private void InitializeTrip() {

		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage("Loading TRIP ...");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setProgress(0);

		String[] arpubassetname = {
			"trip_libmatrix_msgfr.txt",
			"trip_msgfr.txt",
			"trip_libmatrix_msgen.txt",
			"trip_msgen.txt",
			"libstldll.dat",
			"trip.ini",
			"libmpc.so.3"};

		String[] arpubgenname = {
			"/share/locale/fr/LC_MESSAGES/trip_libmatrix_msgfr.txt",
			"/share/locale/fr/LC_MESSAGES/trip_msgfr.txt",
			"/share/locale/en/LC_MESSAGES/trip_libmatrix_msgen.txt",
			"/share/locale/en/LC_MESSAGES/trip_msgen.txt",
			"/share/trip/lib/libstldll.dat",
			"/etc/trip.ini",
			"/libmpc.so.3"};

		// Seven steps; StartThread sends one progress message per entry whether or not that file
		// was copied, so the bar reaches 7 and ProgressHandler cancels the dialog.
		dialog.setMax(arpubgenname.length);

		dialog.show();

		Thread background = new StartThread(arpubassetname,arpubgenname);

		background.start();

		return;
	}

	/**
	 * Reads preferences, builds the four tabs and their views, starts kernel initialization in the
	 * background, then loads a file passed by an opening intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Default target for unsaved work; setFilename recognises it by identity with this String
		// object, so callers must pass this field itself.
		mdefaultfilename = getCacheDir().getAbsolutePath().concat("/unsaved.t");

		// Load preferences.
		// Set default values if there is no set yet.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);

		// Must run before setVisibilityOutput and before StartThread, since both read enableweb,
		// and TripThread passes it to initrip.
		setModeOutput(SP);

		setContentView(R.layout.activity_main);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		TabHost.TabSpec specEdit=mTabHost.newTabSpec("TAB 1A");
		specEdit.setContent(R.id.tabEdit);
		specEdit.setIndicator("",getResources().getDrawable(R.drawable.content_edit));

		TabHost.TabSpec specOutput=mTabHost.newTabSpec("TAB 2A");
		specOutput.setContent(R.id.scrollView1);
		specOutput.setIndicator("",getResources().getDrawable(R.drawable.hardware_computer));

		TabHost.TabSpec specHelp=mTabHost.newTabSpec("TAB 3A");
		specHelp.setContent(R.id.tabHelp);
		specHelp.setIndicator("",getResources().getDrawable(R.drawable.action_help));

		TabHost.TabSpec specInspect=mTabHost.newTabSpec("TABINSPECT");
		specInspect.setContent(R.id.inspectview);
		specInspect.setIndicator("",getResources().getDrawable(R.drawable.action_search));

		// The order fixes the tab indices: 0 edit, 1 output, 2 help, 3 inspect; cbCalculate and
		// onNewFile switch tabs by these numbers.
		mTabHost.addTab(specEdit); //Adding edit tab
		mTabHost.addTab(specOutput); //Adding output tab
		mTabHost.addTab(specHelp); //Adding help tab
		mTabHost.addTab(specInspect); //Adding inspect tab

		// Get the widget filename
		filenameView = (TextView) findViewById(R.id.filenameView);
		
		// populate filenameView and default file
		setFilename(mdefaultfilename);

		// Get the widget etInput.
		etInput = (tripeditor) findViewById(R.id.editText1);

		// Get the widget webOutput
		webOutput = (WebView) findViewById(R.id.webView1);

		// Get the widget txtOutput
		txtOutput = (TextView) findViewById(R.id.textView1);

		// JavaScript is needed for the MathJax script in webHeader to typeset the $...$ and \( \)
		// math in the output.
		webOutput.getSettings().setJavaScriptEnabled(true);

		// enable zoom
		webOutput.getSettings().setBuiltInZoomControls(true);
		webOutput.getSettings().setLoadWithOverviewMode(true);
		
		// initialize Visibility
		setVisibilityOutput();

		// Get the widget ScrollOutput
		ScrollOutput = (ScrollView) findViewById(R.id.scrollView1);

		helpView = (WebView) findViewById(R.id.helpview);

		progressBarHelp = (ProgressBar) findViewById(R.id.progressBarHelp);

		// Hides the help progress bar once the help page has finished loading.
		helpView.setWebViewClient(new WebViewClient() {                             

		    @Override
			public void onPageFinished(WebView v,String url) {              

			    super.onPageFinished(v, url);                               

			    progressBarHelp.setVisibility(View.GONE);                           
		    }
		});

		// A French default locale gets trip.html; any other language gets trip_en.html.
		if (Locale.getDefault().getLanguage().equals("fr")) {
			helpView.loadUrl("file:///android_asset/trip.html");
		} else {
			helpView.loadUrl("file:///android_asset/trip_en.html");
		}

		// disable edition / focus ui
		enabletxtinput(false);

		// The editor stays locked from here until TripThread's first EditHandler message after
		// initrip.
		InitializeTrip();

		// The inspect list is rebuilt each time its tab is selected, so it shows the kernel state
		// at that moment.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if("TABINSPECT".equals(tabId)) {
					fillInspectView();
				}
			}
		});

		// Check if there is an intent.
		Uri data = getIntent().getData();

		// On success the file is shown and becomes the save target; on any exception a warning is
		// shown and the default target stays. onResume, which runs after onCreate, reads mfilename
		// again.
		if (data != null) {

			try {
				String filename = data.getPath();
				ReadTextFile(filename);
				setFilename(filename);

			} catch (Exception e){

			    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			    alertDialog.setTitle(getResources().getString(R.string.warning));
			    alertDialog.setMessage(getResources().getString(R.string.importuri));
			    alertDialog.show();
			}
		}
	}

	/**
	 * The preference is stored as a string: "1" selects HTML output, any other number plain text,
	 * and a non-numeric value makes parseInt throw NumberFormatException.
	 */
	public void setModeOutput(SharedPreferences SP) {

		// Get user mode preference.
		int uiuser = Integer.parseInt(SP.getString("pref_interface_user", "0"));

		if( uiuser == 1)
			enableweb = true;
		else
			enableweb = false;

		return;
	}

	/**
	 * Exactly one of the two output views is visible, chosen by enableweb.
	 */
	public void setVisibilityOutput() {
		webOutput.setVisibility(( enableweb) ? WebView.VISIBLE : WebView.GONE);
		txtOutput.setVisibility((!enableweb) ? WebView.VISIBLE : WebView.GONE);
		return;
	}
 
	public void setFilename(String s) {

		mfilename = s;

		// An identity test: only the mdefaultfilename object shows the short name "unsaved.t", and
		// any other string shows its full path.
		if (mfilename == mdefaultfilename) {
			filenameView.setText("unsaved.t");
		} else {
			filenameView.setText(s);
		}
		return;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Returns true for every item, including unknown ids, which fall through to default.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	            case R.id.run :
			cbCalculate();
			break;
		    case R.id.savefile :
			onSaveFile();
			break;
		    case R.id.newfile :
			onNewFile();
			break;
		    // Sends the editor text as plain text through ACTION_SEND; any exception from starting
		    // the chooser target, such as no app to receive it, is ignored.
		    case R.id.share :
			{
	               		Intent sendIntent = new Intent();
	               		sendIntent.setAction(Intent.ACTION_SEND);
	               		sendIntent.putExtra(Intent.EXTRA_TEXT, etInput.getText().toString());
	               		sendIntent.setType("text/plain");
	               		try {
	   			    startActivity(sendIntent);
	  		} catch (Exception e){
	  		}
			}
			break;
	            case R.id.action_settings :
			onSettings();
			break;
		    default:
				break;
	        }
	         
	        return true;
	}
 
 
	/**
	 * Resets the target first so that WriteTextFile overwrites the default file with the now empty
	 * text rather than the user's previous file; cbCalculate then runs the empty script and clears
	 * the output, and the last step returns to the edit tab that cbCalculate left.
	 */
	public void onNewFile() {
		setFilename(mdefaultfilename);
		etInput.setText("");

		try {
			WriteTextFile(mfilename);
		} catch (IOException e) {
		}

		cbCalculate();

	        mTabHost.setCurrentTab(0);


		return;
	}

	/**
	 * Returns null when listFiles returns null (not a directory or not readable); otherwise ".."
	 * first, then the entry names in listFiles order.
	 */
	private ArrayList<String> GetFiles(File file) {

		ArrayList<String> FilesInFolder = null;

		File[] allfiles = file.listFiles();

		if (allfiles != null) {
			FilesInFolder = new ArrayList<String>();
			FilesInFolder.add("..");
		
			for (int i=0; i<allfiles.length; i++) {
				String onefile = allfiles[i].getName();
				FilesInFolder.add(onefile);
			}
		}

		return FilesInFolder;
	}

	/**
	 * Changes savefiledircur and the list only when the new path can be listed, so an unreadable
	 * directory leaves the dialog where it was.
	 */
	public void ChdirSaveFile(String newpath, ListView listviewfile) {

		File tmpfiledir = new File(newpath);

		if (tmpfiledir != null) {

			ArrayList<String> FilesInFolder = GetFiles(tmpfiledir);
			
			if (FilesInFolder != null) {
				savefiledircur = new File(newpath);
				listviewfile.setAdapter(new diradapter(this,newpath,FilesInFolder));
			}
		}
		return;
	}

	/**
	 * Opens a save dialog starting at external storage when it is mounted, else at the app's files
	 * directory.
	 */
	public void onSaveFile() {

		AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);

		LayoutInflater layoutInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
 
		View view = layoutInflater.inflate(R.layout.savedialog, null);  

		final EditText filenameinput      = (EditText) view.findViewById(R.id.filename);

		final ListView listviewfile       = (ListView) view.findViewById(R.id.listViewfiles);

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			savefiledircur = Environment.getExternalStorageDirectory();

		} else {
			savefiledircur = getFilesDir();
		}

		ArrayList<String> FilesInFolder = GetFiles(savefiledircur);
		
		listviewfile.setAdapter(new diradapter(this, savefiledircur.getPath(), FilesInFolder));

		listviewfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String   itemValue = (String) listviewfile.getItemAtPosition(position);
				String   newpath   = savefiledircur.getPath();
				// With savefiledircur at dir and item "a" this yields dir/a; the ".." item yields
				// dir/.., which lists the parent.
				newpath            = newpath.concat(File.separator).concat(itemValue);
				File     fnewpath  = new File(newpath);

				// A directory is entered; a file's name is copied into the name field so that
				// saving overwrites it.
				if (fnewpath.isDirectory()) {
					ChdirSaveFile(newpath,listviewfile);
				} else {
					filenameinput.setText(itemValue);
				}
			}
		});

		// Define Callback on positive button.
		saveDialog.setPositiveButton(getResources().getString(R.string.savefile), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The file is written into the directory being listed under the typed name;
				// setFilename runs only after the write succeeds, so a failed save keeps the
				// previous target.
				String newpath = savefiledircur.getPath();
				newpath = newpath.concat(File.separator).concat(filenameinput.getText().toString());
				try {
					WriteTextFile(newpath);
					setFilename(newpath);	
				} catch (IOException e) {
				        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
				        alertDialog.setTitle(getResources().getString(R.string.warning));
				        alertDialog.setMessage(getResources().getString(R.string.cantsave));
				        alertDialog.show();
				}
			}
		});

		// Define Callback on negative button.
		saveDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				return;
			}
		});

		saveDialog.setView(view);

		saveDialog.show();

		return;
    	}

  	public void onSettings() {
		// Launch Preference activity
		Intent i = new Intent(this, SettingsActivity.class);
		// The result comes back to onActivityResult with RESULT_SETTINGS, where the output mode is
		// reread.
		startActivityForResult(i, RESULT_SETTINGS);

		return;
    	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	       	switch (requestCode) {
			case RESULT_SETTINGS:
				SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
				// Rereads the mode, passes it to the kernel stream if it exists, and switches the
				// visible output view.
				setModeOutput(SP);
				// A stream not created yet takes the mode from initrip.
				if (is != null) {
					is.setrendertype(enableweb ? 4 : 0);
				}
				setVisibilityOutput();
				break;
		}
		return;
	
	}

	// Preference activity
	public static class SettingsActivity extends PreferenceActivity {
		/**
		 * Shows the same settings XML whose defaults onCreate applied.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings);
		}
	}
 
	/**
	 * Saves the editor to mfilename, which with no chosen file is unsaved.t in the cache
	 * directory; a failed write is ignored.
	 */
	protected void onPause () {
		try {
			WriteTextFile(mfilename);
		} catch (Exception e){
		}
	 
		super.onPause();
		return;
    	}
 
	private boolean bdisableresume = false;

	/**
	 * Replaces the editor text with the contents of mfilename, so the text saved on pause comes
	 * back; on the first resume this can restore unsaved.t from an earlier session.
	 */
	protected void onResume() {

		if(bdisableresume == true) {
			return;
		}

		try {
			Log.i("TRIP", String.format("Read file on resume ... %s", mfilename));
			ReadTextFile(mfilename);
		} catch (Exception e){
			Log.i("TRIP", "Fail to read file on resume ...");
		}

		super.onResume();

		return;
	}

	// Read text from file
	protected void ReadTextFile(String file) throws Exception {

		// A missing file makes FileReader throw before the editor is touched; a read error part
		// way through keeps the lines read so far.
		FileReader       f            = new FileReader(file);
		BufferedReader   buffreader   = new BufferedReader(f);
		StringBuilder    stringBuilder = new StringBuilder();
	
		String line = null;
	 
		try {
			while (( line = buffreader.readLine()) != null) {
				// readLine strips the line terminator and a newline is appended after each line,
				// so "\r\n" becomes "\n" and a last line without a terminator gains one.
				stringBuilder.append(line);
				stringBuilder.append('\n');
			}
		} catch (final IOException e) {
		} finally {
			buffreader.close();
		}
	
        	etInput.setText(stringBuilder.toString());

		return;
	}

	// Save text in file
	protected void WriteTextFile(String file) throws IOException {

		// Writes the whole editor text, replacing any previous content of the file.
		String in = etInput.getText().toString();

		Log.i("TRIP", String.format("Save file on pause... %s", file));

		FileWriter f            = new FileWriter(file);

		f.write(in);
		f.flush();
		f.close();

		return;
	}
 
 	// Callback on the default event.
	public void cbCalculate() {

		// Until the kernel thread has its handler there is nowhere to send the script.
		if (tripThread == null || tripThread.mttHandler == null) {
			return;
		}

		// The text is read on the UI thread here because the worker thread that runs it must not
		// touch views.
		final String in = etInput.getText().toString();

		// Locked until EditHandler hears that is.run has returned.
		enabletxtinput(false);

		if(enableweb) {
			// Output of the previous run is discarded; the page starts as the header and tail with
			// an empty body.
			webdata  = "";

			final String summary = webHeader + webdata + webTail;

			webOutput.loadData(summary, "text/html", null);
		} else {
			txtOutput.setText("");
		}

		// Switch to the output tab.
	        mTabHost.setCurrentTab(1);

		// Send input to JNI.
		Message msg = Message.obtain();
                msg.obj = in;
                // The handler belongs to TripThread's looper, so the script runs off the UI thread
                // and successive runs are queued one after another.
                tripThread.mttHandler.sendMessage(msg);
	}
 
 	// Append text into the webOutput view.
	public void appendtxt(String s) {
		// Runs on the UI thread through OutputHandler; in HTML mode the whole page is rebuilt and
		// reloaded on each call.
		if(enableweb) {
			webdata += s;
			String summary = webHeader + webdata + webTail;
			webOutput.loadDataWithBaseURL("http://bar/", summary, "text/html", "utf-8", "");
		} else {
			txtOutput.append(s);
		}
		ScrollOutput.fullScroll(ScrollView.FOCUS_DOWN);
		return;
	}

	public void appendtxt(Spannable s) {
		if(enableweb) {
			// Concatenating a Spannable uses its toString, so its styling is lost in HTML mode;
			// txtOutput.append below keeps the spans.
			webdata += s;
			String summary = webHeader + webdata + webTail;
			webOutput.loadDataWithBaseURL("http://bar/", summary, "text/html", "utf-8", "");
		} else {
			txtOutput.append(s);
		}
		ScrollOutput.fullScroll(ScrollView.FOCUS_DOWN);
		return;
	}
  
	/**
	 * Created by a field initializer when the activity is constructed on the main thread, so its
	 * messages run on the UI thread; the weak reference lets the activity be collected, after
	 * which messages are dropped.
	 */
	private static class OutputHandler extends Handler {

		private final WeakReference<MainActivity> mActivity; 

		public OutputHandler(MainActivity activity) { 
			mActivity = new WeakReference<MainActivity>(activity); 
		} 

		@Override 
			public void handleMessage(Message msg) { 
			// Each message carries one output line from setTextHandler.
			String text = (String) msg.obj;
			MainActivity activity = mActivity.get(); 
			if (activity != null) { 
				activity.appendtxt(text);
			} 
			return; 
		} 
	}

	private final OutputHandler outputHandler = new OutputHandler(this);

	/**
	 * Receives one message per asset entry from StartThread and advances the dialog by one step.
	 */
	private static class ProgressHandler extends Handler {

		private final WeakReference<MainActivity> mActivity; 

		public ProgressHandler(MainActivity activity) { 
			mActivity = new WeakReference<MainActivity>(activity); 
		} 

		@Override 
		public void handleMessage(Message msg) { 
			MainActivity activity = mActivity.get(); 
				if (activity != null) {
					activity.dialog.incrementProgressBy(1);

					// The dialog closes only when the count is exactly the maximum, 7 steps in
					// InitializeTrip.
					if (activity.dialog.getProgress() == activity.dialog.getMax()) {
						activity.dialog.cancel();
					}
				}
			return; 
		} 
	}

	private final ProgressHandler progressHandler = new ProgressHandler(this);

	/**
	 * Triggered once after initrip and after each script run that returns without IOException;
	 * scrolls to the end and unlocks the editor.
	 */
	private static class EditHandler extends Handler {

		private final WeakReference<MainActivity> mActivity; 

		public EditHandler(MainActivity activity) { 
			mActivity = new WeakReference<MainActivity>(activity); 
		} 

		@Override 
			public void handleMessage(Message msg) {
				MainActivity activity = mActivity.get(); 
				if (activity != null) { 
					activity.ScrollOutput.fullScroll(ScrollView.FOCUS_DOWN);
					Log.i("TRIP","UI receive edit ready");
					activity.enabletxtinput(true);
				} 
			}
	}

	private final EditHandler editHandler = new EditHandler(this);

	/**
	 * Called from InputThread; passes the line to the UI thread, since views must not be touched
	 * from a worker.
	 */
	private void setTextHandler(final String s) {
		final Message m = new Message();
		m.obj = s;
		outputHandler.sendMessage(m);
		return;
	}
 
	private class StartThread extends Thread {

		private final String[] arassetname;
		private final String[] argenname;

		public StartThread(final String[] rarassetname, final String[] rargenname) {
			arassetname = rarassetname;
			argenname = rargenname;
		}
		
		@Override
		public void run() {

			// Copies the assets, loads the native libraries, opens the kernel stream, then starts
			// the output reader and the kernel thread, in that order.
			AssetManager assetManager = getAssets();

			String AppDir = getFilesDir().getAbsolutePath();
			Log.i("TRIP",AppDir);

			// The last destination file marks a finished earlier copy: files are copied in array
			// order, so when it exists every file before it was tried too (one that could not be
			// opened is not tried again). Keep libmpc.so.3 as the final entry.
			File lastfile = new File(AppDir.concat(argenname[argenname.length - 1]));
			
			// Checked once before the loop, so either all copies are attempted on this start or
			// none are.
			boolean blastfileexist = lastfile.exists();

			try {

				// Always create the directories.
				CreateAppDirSubDir(AppDir,"/share/locale/fr/LC_MESSAGES/");
				CreateAppDirSubDir(AppDir,"/share/locale/en/LC_MESSAGES/");
				CreateAppDirSubDir(AppDir,"/share/trip/lib/");
				CreateAppDirSubDir(AppDir,"/share/trip/libstl/");
				CreateAppDirSubDir(AppDir,"/etc/");

				// The root asset listing is only logged; the copy uses the names in arassetname.
				String[] list = assetManager.list("");

				for(int i = 0; i < list.length;i++) {
					Log.i("TRIP", String.format("available assets '%s'", list[i]));
				}

				for(int i = 0; i < argenname.length;i++) {

					// If it is not the first time, do not copy.
					if(!blastfileexist) try {

						Log.i("TRIP", String.format("open  asset '%s'", arassetname[i]));

						InputStream incfg = assetManager.open(arassetname[i]);
							
						Log.i("TRIP", String.format("create asset '%s'", AppDir.concat(argenname[i])));

						FileOutputStream outcfg = new FileOutputStream(AppDir.concat(argenname[i]));
							
						Log.i("TRIP", "copy...");

						int c;

						try {
							// Copies one byte per call; a read error ends this file's copy early
							// and leaves the partial file in place.
							while ((c = incfg.read()) != -1) {
								outcfg.write(c);
							}
						} catch (IOException e) {
							Log.e("TRIP", "eof asset");
						} finally {
							Log.i("TRIP", "close");
						}

						incfg.close();
						outcfg.close();

						Log.i("TRIP", "ok...");
					} catch (IOException e) {
						// A file that can't be opened is skipped; its step still counts below.
						Log.e("TRIP", String.format("fail to copy asset '%s'", arassetname[i]));
					}

					// Update progress bar
					progressHandler.sendMessage(progressHandler.obtainMessage());
				}
			} catch (IOException e) {
				Log.e("TRIP", "fail to read assets : IOException");
			}
		
			// MPC depends on GMP and MPFR, so those load first; libmpc.so.3 is loaded by absolute
			// path because it comes from the copied assets.
			System.loadLibrary("ltdl");
			System.loadLibrary("gmp");
			System.loadLibrary("mpfr");

			System.load(AppDir.concat("/libmpc.so.3"));

			try {
				is = new NativeInputStream(NativeInputStream.STDOUT);
			} catch (IOException e) {
				Log.e("TRIP", "fail to start NativeInputStream : IOException");
			}

			// Started before TripThread so kernel output is read from the start of initialization.
			inputThread = new InputThread();
			inputThread.start();

			try {
				String nameapp = getFilesDir().getAbsolutePath().concat("/trip");
				String TmpDir  = getCacheDir().getAbsolutePath().concat("/");
				// The kernel gets the files directory plus "/trip" and the cache directory with a
				// trailing slash.
				tripThread = new TripThread(nameapp,TmpDir);
				tripThread.start();
			} catch (Exception e) {
				Log.w("TRIP", "fail to start NativeInputStream : Exception");
			}
		}
	}

	// worker thread to initialize trip and handle input.
	private class TripThread extends Thread {

		/**
		 * Written by this thread and read by cbCalculate on the UI thread; it stays null until the
		 * looper is prepared and the handler created.
		 */
		public Handler mttHandler;

		private final String mAppDir;
		private final String mTmpDir;

		public TripThread(String AppDir, String TmpDir) {
			mAppDir = AppDir;
			mTmpDir = TmpDir;
		}

        	public void run() {

			try {
				Log.i("TRIP", "Trip worker thread initializes kernel...");
				// The render type is taken from enableweb at this moment; later changes reach the
				// kernel through setrendertype in onActivityResult.
				is.initrip(mAppDir,mTmpDir,enableweb ? 4 : 0);

				Log.i("TRIP", "Trip worker thread is ready ");

				// The Looper must be prepared before creating the Handler on this thread.
				// mttHandler stays null until then, so the editor is enabled only once it exists.
				Looper.prepare();
				mttHandler = new Handler() {
					public void handleMessage(Message msg) {
						final String text = (String) msg.obj;
						Log.i("TRIP", "Trip worker thread receive msg");
						try {
							// Runs the script in the kernel with the device language code, such as
							// "fr"; kernel output reaches the UI through InputThread.
							is.run(text, Locale.getDefault().getLanguage());
							// Enable focus.
							editHandler.sendMessage(editHandler.obtainMessage());
							Log.i("TRIP","Trip worker thread finish to work ...");
							} catch (IOException e) {
						}
					}
				};
				// Enable focus.
				editHandler.sendMessage(editHandler.obtainMessage());
				// Blocks here serving queued scripts for the rest of the thread's life.
				Looper.loop();
 
			} catch (Throwable t) {
			}
		}   
	}

	/**
	 * Reads kernel output lines in an endless loop and ends on the first IOException or other
	 * Throwable.
	 */
	private class InputThread extends Thread {

		@Override
        	public void run() {

			String line;

			try {
				while (true) {
					line = is.readline();
					// Empty lines are dropped, so blank output never reaches the view.
					if (line.length() > 0) {
						setTextHandler(line);
					}
				}
			} catch (IOException eof) {
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Does nothing before the kernel stream exists; otherwise shows one list row per array
	 * returned by inspect, with its first three entries as the three columns.
	 */
	private void fillInspectView() {

		if (is == null) {
			return;
		}

		ListView list = (ListView) findViewById(R.id.inspectview);

	    	ArrayList<HashMap<String, String>> mylistData = new ArrayList<HashMap<String, String>>();

	    	String[] columnTags = new String[] {
			"col1",
			"col2",
			"col3"
	    	};

	    	int[] columnIds = new int[] {
			R.id.column1,
			R.id.column2,
			R.id.column3
	    	};

	    	// Each inner array needs at least three entries, or the column loop throws
	    	// ArrayIndexOutOfBoundsException.
	    	String[][] array = is.inspect();

	    	for (int i = 0; i < array.length; i++) {

			HashMap<String, String> map = new HashMap<String, String>();

			for (int j = 0 ; j < columnTags.length; j++) {
           			// Maps the tags col1 to col3 to the first three values, which SimpleAdapter
           			// places in column1 to column3 of the row layout.
           			map.put(columnTags[j], array[i][j]);
	    		}

	    		mylistData.add(map);
	    	}
	  
		SimpleAdapter arrayAdapter = new SimpleAdapter(
			this,
		 	mylistData,
			R.layout.inspectview,
			columnTags,
		 	columnIds
	    	);

	    	list.setAdapter(arrayAdapter);

		return;
	}
}
