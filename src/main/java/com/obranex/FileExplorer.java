/*
 * Lets the user browse directories from a start path given by the launching intent and returns a
 * chosen directory as the RETURN_PATH result extra. Every move goes through get_dir, which decides
 * whether the move is backwards and then has get_dir_impl rebuild the parallel path list and row
 * list and install a new adapter. onListItemClick maps a row position into the path list and
 * descends into directories that pass the permission checks. Before descending it stores the
 * clicked row under the directory being left, so a later step back can reselect it. The select
 * button returns current_path, the directory being shown.
 */
package com.obranex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obranex.dashcam.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FileExplorer extends ListActivity {
	// modes
	enum select_modes { MODE_CREATE};
	
	public static final String INPUT_PERM_READABLE	 =  "input_readable";    
	public static final String INPUT_PERM_WRITABLE	 =  "input_writable";      
	public static final String INPUT_PERM_EXECUTABLE =  "input_exectuable";
	public static final String RETURN_PATH			 =  "return_path"; //return value
	
	private static final String ITEM_KEY 	  = "item_key";
	private static final String ITEM_IMAGE    = "item_image";
	private static final String ROOT		  = "/";
	
	private static final String SELECTION_MODE    = "select_mode";  	//input value
	private static final String START_PATH        = "start_path";	//input value
	
	private boolean required_permission_readable   = true;
	private boolean required_permission_writable   = true;
	private boolean required_permission_executable = true;
	
	TextView  path_view = null;
	InputMethodManager input_manager = null;
	
	// selectable buttons
	Button select_button = null;
	Button back_button	 = null; 
	
	int selection_mode = -1;	
	LinearLayout layout_select = null;
	
	ArrayList<HashMap<String, Object>> mlist = null;
	
	File selected_file = null;

	// name and path for file and subfolder
	String file_name   = null;
	String start_path  = null;
	String current_path = ROOT; //set the current path to the root.
	private HashMap<String,Integer> last_position = new HashMap<String, Integer>();
	
	// paths for file list view
	ArrayList<String> path = null;
    String parent_path = null;
  
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.fileexplorer_main);
	    
	    path_view = findViewById(R.id.fileexplorer_path);
	    input_manager = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
	    
	    // Defaults to the MODE_CREATE ordinal, 0, when the intent carries no mode.
	    selection_mode = getIntent().getIntExtra(SELECTION_MODE,select_modes.MODE_CREATE.ordinal());
	    // Each permission flag keeps its field default of true when the intent omits the extra.
	    required_permission_readable   = getIntent().getBooleanExtra(INPUT_PERM_READABLE, required_permission_readable);
	    required_permission_writable   = getIntent().getBooleanExtra(INPUT_PERM_WRITABLE, required_permission_writable);
	    required_permission_executable = getIntent().getBooleanExtra(INPUT_PERM_EXECUTABLE, required_permission_executable);
	
	    // back button
	    back_button = findViewById(R.id.fdButtonUp);
	    back_button.setOnClickListener(new View.OnClickListener() {	    	
	    	  @Override
	    	  public void onClick(View viewParam) {
	    		  File file = new File(current_path);
	    		  String parent_name = file.getParent();
	    		  // getParent is null at "/", so pressing back at the root does nothing.
	    		  if(parent_name != null){
	    			  get_dir(parent_name);
	    		  }
	    	  }
	    });
	    
	    // select button
	    select_button = findViewById(R.id.fdButtonSelect);
	    select_button.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {				  
				  if(current_path != null){
					  File tmp = new File(current_path);
					  // A directory is returned only if it is readable and writable and both
					  // required flags are set; otherwise the click does nothing.
					  if(tmp.canRead() && required_permission_readable && 
							  tmp.canWrite() && required_permission_writable) {
						  Intent result = new Intent();
						  result.putExtra(RETURN_PATH, current_path);
						  
						  setResult(RESULT_OK,result);
						  finish();
					  }
				  }
			  }
	    });
	    layout_select = findViewById(R.id.fdLinearLayoutSelect);
		
	    start_path = getIntent().getStringExtra(START_PATH);
	    if(start_path == null) start_path = ROOT;
	    
		selected_file = new File(start_path);
	    get_dir(start_path);
    }
	  
	private void get_dir(String dir_path) {
		// Any target with a shorter path counts as going back. For example, moving from /a/b to /a
		// gives 2 < 4, so true.
		final boolean back_navigation = dir_path.length() < current_path.length();
		  // parent_path still holds the parent of the directory shown now, because the lookup
		  // comes before get_dir_impl overwrites it. Going back from /a/b uses the row stored for
		  // /a when b was clicked there.
		  final Integer position = last_position.get(parent_path);
		  get_dir_impl(dir_path);
	      if(position != null && back_navigation) {    
	    	  getListView().setSelection(position);
	      }
	}

	private void get_dir_impl(String dirPath) {
		current_path = dirPath;
		List<String> item = new ArrayList<String>();
		path = new ArrayList<String>();
		mlist = new ArrayList<HashMap<String, Object>>();

		File f = new File(current_path);
		File[] files = f.listFiles();
		 // listFiles returns null for a missing or unreadable directory, and the view then falls
		 // back to the root, so the header shows "/".
		 if (files == null) {
			 current_path = ROOT;
			 f = new File(current_path);
		     files = f.listFiles();
		    }
		
		path_view.setText(getText(R.string.fileexplorer_location)+": "+current_path);
		
		// Outside the root, path and the rows start with "/" and the parent, followed by
		// directories and then files.
		if (!current_path.equals(ROOT)){

			item.add(ROOT);
			path.add(ROOT);
			addItem(ROOT, R.drawable.folder);

			item.add("../");
			path.add(f.getParent());
			addItem("../", R.drawable.folder);
			// Set only outside the root; at the root it keeps the value from the previous listing.
			parent_path = f.getParent();
		} // if

		
		// TreeMaps sort names in case-sensitive natural order. Names within one directory are
		// unique, so no entry is overwritten.
		TreeMap<String,String>  dirsMap = new TreeMap<String, String>();
		TreeMap<String,String>  dirsPathMap = new TreeMap<String, String>();
		TreeMap<String,String>  filesMap = new TreeMap<String, String>();
		TreeMap<String,String>  filesPathMap = new TreeMap<String, String>();
		
		for (File file : files) {
			if (file.isDirectory())
	    	  {
				   String dirName = file.getName();
				   dirsMap.put(dirName, dirName);
				   dirsPathMap.put(dirName, file.getPath());
	    	  }
	      else
	    	  {
	    		String fileName = file.getName();
				fileName.toLowerCase();
	    		filesMap.put(fileName, fileName);
				filesPathMap.put(fileName, file.getPath());
	    	  }
	      }
		
		// tailMap("") returns every entry, because the empty string sorts before every key. path
		// ends up as "/", parent, directories and then files.
		item.addAll(dirsMap.tailMap("").values());
		item.addAll(filesMap.tailMap("").values());
		path.addAll(dirsPathMap.tailMap("").values());
		path.addAll(filesPathMap.tailMap("").values());
		
		
		SimpleAdapter fileList = new SimpleAdapter(this, mlist, R.layout.fileexplorer_row,
	            new String[] {ITEM_KEY, ITEM_IMAGE}, 
	            new int[] {R.id.fdrowtext, R.id.fdrowimage});

		 // only folders are shown in the list
		 for (String dir : dirsMap.tailMap("").values())
			 {addItem(dir, R.drawable.folder);}
		 
		fileList.notifyDataSetChanged();
		 
		// A new adapter is set on every listing, which resets the list scroll; get_dir restores it
		// afterwards.
		setListAdapter(fileList);
	} // get_dir_impl


	private void addItem(String fileName, int imageId) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, fileName);
		item.put(ITEM_IMAGE, imageId);
		mlist.add(item);
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	 
	  // Works only because the rows ("/", "../", then directories) line up with the first entries
	  // of path.
	  File file = new File(path.get(position));

	  setSelectVisible(v);
	  
	  if (file.isDirectory())
	  {     
	      if(file.canRead() && required_permission_readable && 
	    		  file.canWrite() && required_permission_writable)
	      {
	          // Stored under the directory being left, which becomes parent_path in the next
	          // listing.
	          last_position.put(current_path, position);
	          get_dir(path.get(position));
	          selected_file = file;
	          v.setSelected(true);
	      }
          else
          {           
               // Shown when a directory fails the permission checks; OK just dismisses it.
               new AlertDialog.Builder(this)
               .setTitle("["+file.getName()+"] "+ getText(R.string.fileexplorer_cant_read_folder))
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
               }).show();
          }
        }
	   else
	   { 
		   selected_file = file;
		   v.setSelected(true);
	   }  
	}

	/**
	 * Reveals the select area and hides the soft keyboard on any row click.
	 */
	private void setSelectVisible(View v) {
		layout_select.setVisibility(View.VISIBLE);
		input_manager.hideSoftInputFromWindow(v.getWindowToken(),0);
	}
}
