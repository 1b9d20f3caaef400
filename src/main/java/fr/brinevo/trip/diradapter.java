/*
 * Shows a directory listing as rows: each entry name goes into a list_dir row, and its icon
 * depends on whether mpath joined with that name is a directory on disk.
 */
package fr.brinevo.trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class diradapter extends ArrayAdapter<String> {

	private final Context context;  
	private final String mpath;
	private final ArrayList<String> values;

	public diradapter(Context context, String fpath, ArrayList<String> list) {
	    super(context, R.layout.list_dir, list); 
	    this.context=context;
	    this.values=list;
	    this.mpath=fpath;
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row is inflated on every call, so convertView is never reused.
	    View rowView = inflater.inflate(R.layout.list_dir, parent, false);
	    TextView textView = (TextView) rowView.findViewById(R.id.label);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
	    textView.setText(values.get(position));
	    	    	    
	    // For example, mpath "/sdcard" and entry "a.t" give "/sdcard/a.t"; a name that does not
	    // exist on disk is not a directory, so it gets the list icon.
	    String s = mpath.concat(File.separator).concat(values.get(position));
	    File fnewpath = new File(s);
	    
	    if(fnewpath.isDirectory()) {
	    	imageView.setImageResource(R.drawable.collections_collection);
	    }
	    else {
	    	imageView.setImageResource(R.drawable.collections_view_as_list);
	    }
	    return rowView;
	  }
	}
