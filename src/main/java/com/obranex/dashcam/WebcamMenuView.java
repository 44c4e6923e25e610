/*
 * An Android settings screen for a webcam viewer. It shows three action-bar tabs (video mode,
 * options and licenses) backed by a ViewPager whose adapter builds one fragment per page. The
 * static nested fragments fill the outer class's static widget references and setting values from
 * a PropertieAccess store opened in onCreate, so onCreate must run before any fragment view is
 * built. Listeners update the static values, and onPause writes back every value that has been
 * loaded. The directory field opens FileExplorer for a result and saves the returned path, and the
 * apply button starts MainActivity.
 */
package com.obranex.dashcam;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obranex.FileExplorer;
import com.obranex.RosettaStone;

import java.util.ArrayList;

public class WebcamMenuView extends FragmentActivity {
    public static final int REQUEST_CODE_FILEEXPLORER = 1;

    // view components
    private Button apply_button;
    private Button license_button;
    /**
     * Shows the configured file_directory; it is refreshed when a path comes back from the
     * directory chooser.
     */
    private TextView save_location = null;
    
    // actions
    private Boolean mjpeg;
    
    // state
    private static int encoding;//mjpeg or yuv
    /**
     * Instance accessor over the static list, so every instance and fragment sees the same list.
     */
    public ArrayList<int[]> getResolutions() {
		return resolutions;
	}
	/**
	 * Replaces the shared static list; VideoTab.onCreateView rebuilds it anyway when its view is
	 * inflated.
	 */
	public void setResolutions(ArrayList<int[]> resolutions) {
		WebcamMenuView.resolutions = resolutions;
	}
	// widget state
    private static int resolution_index = -1;
    public ViewPager getmPager() {
		return mPager;
	}
	/**
	 * Each entry is {width, height, framerate, format}, with format compared against
	 * Webcam.pix_format ordinals; null until VideoTab inflates its view.
	 */
	private static ArrayList<int[]> resolutions = null;
    private static PropertieAccess pa = null;//config-files managing object
    
    /**
     * These Booleans stay null until OptionsTab loads them; onPause writes only the non-null ones,
     * so settings from a tab never shown are not overwritten.
     */
    private static Boolean fullscreen;
    private static Boolean mirror_h;//mirror the screen-image horizontally
    private static Boolean mirror_v;//mirror the screen-image vertically
    private static Boolean hide_buttons;
    private static Boolean debug_logger;
    
    private Context ctxt;
    // selectors
    private static RadioGroup resolution_radiogroup;
    /**
     * Static references to widgets from the most recently inflated fragment views; each
     * onCreateView reassigns them.
     */
    private static RadioGroup encoding_radiogroup;
    private static RadioButton mjpeg_radio;
    private static RadioButton raw_radio;
    
    private static CheckBox fullscreen_box;
    private static CheckBox debug_logger_box;
    private static CheckBox mirror_h_box;
    private static CheckBox mirror_v_box;
    private static CheckBox hide_buttons_box;
    
    /****************************************************************************
     *********************** Tab Client Code************************************/
    MyAdapter mAdapter;

    /**
     * Kept in step with the action-bar tabs both ways: tab selection moves the pager, and page
     * changes select the tab.
     */
    ViewPager mPager;
    /******************************************************************************/
    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Routes RosettaStone log messages to the matching android.util.Log level under the
        // caller's tag.
        RosettaStone.add_log_callback(new RosettaStone.log_callback(){
            
	        @Override
	        public String get_callback_name() {
	            return "android";
	        }
	        
	        @Override
	        public void write_message(final RosettaStone.log_level level, final String message, final String Tag){
	            switch(level){
	                case error:
	                    Log.e(Tag, message);
	                    break;
	                case warn:
	                    Log.w(Tag, message);
	                    break;
	                case info:
	                    Log.i(Tag, message);
	                    break;
	                case debug:
	                    Log.d(Tag, message);
	                    break;
	                default:
	                    Log.e("ERROR", "unrecognized log level");
	            }
			}
		});
        // enable all log levels, filter at the main console, else adapt here
        RosettaStone.enable_log_level(RosettaStone.log_level.debug);
        // All four levels are enabled, so every message reaches Log.
        RosettaStone.enable_log_level(RosettaStone.log_level.info);
        RosettaStone.enable_log_level(RosettaStone.log_level.warn);
        RosettaStone.enable_log_level(RosettaStone.log_level.error);
        RosettaStone.log(RosettaStone.log_level.debug, "menu", "oncreate");
        
        // init and open properties
        ctxt = this;
        // Must be created before setContentView and the pager, since the fragments read pa while
        // building their views.
        pa = new PropertieAccess(ctxt, "default.properties");
        //bind xml-view layout to this
        this.setContentView(R.layout.webcam_options);
        apply_button = findViewById(R.id.apply_button);
        apply_button.setOnClickListener(new onApply());
        save_location = findViewById(R.id.save_location);
        // get_failsafe is used here and for other keys where the code expects a value, unlike the
        // plain get used for resolution keys, whose null result is checked.
        save_location.setText(pa.get_failsafe("file_directory"));
        save_location.setOnClickListener(new onDirectoryListener());
        /******************************************************/
        
        mAdapter = new MyAdapter(getSupportFragmentManager());
        
        mPager = findViewById(R.id.pager);
        // The adapter creates the pages; their order must match the tab order added below.
        mPager.setAdapter(mAdapter);
        
        final ActionBar actionbar = getActionBar();
        // Tab navigation needs the platform ActionBar; the code assumes the theme supplies one.
        assert actionbar != null;
        
        // Specifiy that tabs should be displayed in the actionbar.
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // tab-callback listener
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            // Moves the pager to the same position as the tab, so tab index and page index must
            // match.
            @Override
            public void onTabSelected(ActionBar.Tab tab,
                    FragmentTransaction ft) {
                if (tab != null && ft != null)
                    mPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab,
                    FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab,
                    FragmentTransaction ft) {
            }
        };

        // Tabs are added at positions 0, 1 and 2, matching MyAdapter's VIDEOMODE, OPTIONS and
        // LICENSE positions.
        actionbar.addTab(actionbar.newTab().setText("Video Mode")
                .setTabListener(tabListener));
        actionbar.addTab(actionbar.newTab().setText("Options")
                .setTabListener(tabListener));
        actionbar.addTab(actionbar.newTab().setText("Licenses")
                .setTabListener(tabListener));
        
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        // actionbar home
        actionbar.setDisplayHomeAsUpEnabled(true);

        // Reverse sync: swiping pages updates the selected tab.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() { 
            @Override
            public void onPageSelected(int position) {
                getActionBar().setSelectedNavigationItem(position);
            }
        });
    }

    // convenience function
    static int encoding_type_from_index(int index){
		// Returns the format column of the full list entry; the index refers to the whole list,
		// not to the buttons shown for one encoding.
		return resolutions.get(index)[3];
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // write properties
        if(fullscreen!= null) pa.open_write("fullscreen",       fullscreen.toString());
        // -1 marks that no resolution has been chosen or loaded, so nothing is written.
        if(resolution_index>= 0) pa.open_write("resolution_index", String.valueOf(resolution_index));
        if(mirror_h!=        null) pa.open_write("mirror_h",           String.valueOf(mirror_h));
        if(mirror_v!=        null) pa.open_write("mirror_v",           String.valueOf(mirror_v));
        if(mjpeg!=           null) pa.open_write("motion_jpeg",        String.valueOf(mjpeg));
        if(hide_buttons!=    null) pa.open_write("hide_buttons",       String.valueOf(hide_buttons));
        if(debug_logger!=    null) pa.open_write("debug_filelog",      String.valueOf(debug_logger));
    }
    // result of the directory chooser activity...
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_CODE_FILEEXPLORER: {
            // Any non-cancel result is treated as success and its path extra is read.
            if (resultCode != RESULT_CANCELED) {
                final String tmp = data.getStringExtra(FileExplorer.RETURN_PATH);
                if (tmp != null) {
                    // The path is stored with set and save immediately, rather than waiting for
                    // onPause.
                    pa.set("file_directory", tmp);
                    pa.save();
                    save_location.setText(tmp);
                } else {
                    RosettaStone.log(RosettaStone.log_level.error,"WebcamMenuView", "onActivityResult error path null");
                }
            }
            break;
        }
        default:
            RosettaStone.log(RosettaStone.log_level.error,"WebcamMenuView", "onActivityResult unknown RQ: " + requestCode);
        }
    }
    
    /**
     * Starts MainActivity; the settings it uses come from the store that onPause writes when this
     * activity is paused.
     */
    class onApply implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ctxt, MainActivity.class);
            startActivity(intent);
        }
    }
    
    class onResolutionSelect implements RadioGroup.OnCheckedChangeListener{
    // selectors
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            resolution_index=checkedId;            
        }
    }
    
    /**
     * Static listeners like this one only copy the checkbox state into the shared static field,
     * which onPause later persists.
     */
    static class  onFullscreenSelect implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            fullscreen=isChecked;           
        }
    }
    
    static class onMirrorVSelect implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mirror_v=isChecked;         
        }
    }
    
    class onMjpegSelect implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mjpeg=isChecked;        
        }
    }
    
    static class onHideButtonsSelect implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            hide_buttons=isChecked;     
        }
    }
    
    static class  onDebugLoggerSelect implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            debug_logger=isChecked;     
        }
    }
    
    static class  onMirrorHSelect implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mirror_h=isChecked;     
        }
    }
    
    class onDirectoryListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(ctxt, FileExplorer.class);
            // Passes read, write and execute flags (true, true, false) as inputs to the chooser;
            // the result arrives in onActivityResult under REQUEST_CODE_FILEEXPLORER.
            intent.putExtra(FileExplorer.INPUT_PERM_READABLE, true);
            intent.putExtra(FileExplorer.INPUT_PERM_WRITABLE, true);
            intent.putExtra(FileExplorer.INPUT_PERM_EXECUTABLE, false);
            startActivityForResult(intent, REQUEST_CODE_FILEEXPLORER);
        }
    }
/*********************************************************************/
/****** Tab/Page Client code **********************************************/
public static class LicenseTab extends Fragment {
	public LicenseTab(){}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Static layout with no bound state.
		return inflater.inflate(R.layout.license_tab, container, false);
	}
}
    
public static class OptionsTab extends Fragment {
	public OptionsTab(){}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Each checkbox reads its stored value with Boolean.valueOf, so any text other than "true"
		// (ignoring case) gives false.
		View rootView = inflater.inflate(R.layout.options_tab, container, false);
	    
		fullscreen_box = rootView.findViewById(R.id.fullscreen_checkBox);
		fullscreen = Boolean.valueOf(pa.get_failsafe("fullscreen"));
	    // The box is checked before its listener is attached, so setting the initial state does
	    // not fire the listener.
	    fullscreen_box.setChecked(fullscreen);
	    fullscreen_box.setOnCheckedChangeListener(new onFullscreenSelect());
	    
	    mirror_h_box = rootView.findViewById(R.id.mirror_horizontal_checkBox);
	    mirror_h = Boolean.valueOf(pa.get_failsafe("mirror_h"));
	    mirror_h_box.setChecked(mirror_h);
	    mirror_h_box.setOnCheckedChangeListener(new onMirrorHSelect());
	    
	    mirror_v_box = rootView.findViewById(R.id.mirror_vertical_checkBox);
	    mirror_v = Boolean.valueOf(pa.get_failsafe("mirror_v"));
	    mirror_v_box.setChecked(mirror_v);
	    mirror_v_box.setOnCheckedChangeListener(new onMirrorVSelect());
	    
	    hide_buttons_box = rootView.findViewById(R.id.hide_buttons_CheckBox);
	    hide_buttons = Boolean.valueOf(pa.get_failsafe("hide_buttons"));
	    hide_buttons_box.setChecked(hide_buttons);
	    hide_buttons_box.setOnCheckedChangeListener(new onHideButtonsSelect());
	    
	    debug_logger_box = rootView.findViewById(R.id.debug_logger_Checkbox);
	    debug_logger = Boolean.valueOf(pa.get_failsafe("debug_filelog"));
	    debug_logger_box.setChecked(debug_logger);
	    debug_logger_box.setOnCheckedChangeListener(new onDebugLoggerSelect());
		return rootView;
	}

}

public static class VideoTab extends Fragment {
	public VideoTab(){}
	/**
	 * Only delegates to the superclass; the static widget references stay set after the view is
	 * destroyed.
	 */
	public void onDestroyView(){
		super.onDestroyView();
	}
	// rebuilds the resolution list for the selected encoding
	public void updateResolutions(){
		// Clears and rebuilds the buttons, keeping only entries whose format equals the current
		// encoding.
		resolution_radiogroup.removeAllViews();
		for(int i =0; i < resolutions.size(); i++){
			int tmpMode[] = resolutions.get(i);
			if(tmpMode[3] == encoding){
				// Keeps the full-list index. For example, with entries {640,480,30,YUYV},
				// {1280,720,30,MJPEG} and {640,480,30,MJPEG} and MJPEG selected, the second button
				// shown stores index 2.
				final int idx = i;
				RadioButton tmp_rdio= new RadioButton(resolution_radiogroup.getContext());
				// Label such as "1280 x 720@ 30 fps".
				tmp_rdio.setText(tmpMode[0] + " x " + tmpMode[1] + "@ " + tmpMode[2] + " fps");
				tmp_rdio.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						resolution_index = idx;
					}});
				// Marks the stored selection; if it belongs to another encoding, no button is
				// checked.
				tmp_rdio.setChecked(idx == resolution_index);
				resolution_radiogroup.addView(tmp_rdio);
			}
		}
	}
	
	public void updateEncoding(){
		// Checks the radio button matching the encoding ordinal; any other value leaves the group
		// unchanged.
		if(encoding == Webcam.pix_format.UVC_FRAME_FORMAT_YUYV.ordinal()){
    		encoding_radiogroup.check(R.id.radioButton_raw);
    	}else if(encoding == Webcam.pix_format.UVC_FRAME_FORMAT_MJPEG.ordinal()){
    		encoding_radiogroup.check(R.id.radioButton_mjpeg);
    	}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.video_tab, container, false);
		
        encoding_radiogroup = rootView.findViewById(R.id.RadioGroup_Encoding);
        resolution_radiogroup = rootView.findViewById(R.id.RadioGroup_Resolution);
        // Switching encoding sets the ordinal and rebuilds the resolution list for it; an unknown
        // id leaves encoding as it was but still rebuilds.
        encoding_radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				
				if(checkedId == R.id.radioButton_raw)
					encoding = Webcam.pix_format.UVC_FRAME_FORMAT_YUYV.ordinal();
				else if(checkedId == R.id.radioButton_mjpeg)
					encoding = Webcam.pix_format.UVC_FRAME_FORMAT_MJPEG.ordinal();
				updateResolutions();
			}
        });
        
        resolutions = new ArrayList<int[]>();
        // resolution_amount caps how many entries are read.
        int res_size = Integer.parseInt(pa.get_failsafe("resolution_amount"));
        boolean done = false;
        int i = 0;
        // Reads entries 0, 1, 2 and so on until the cap is reached or a key is missing. For
        // example, with an amount of 3 and no resolution_width_1, only entry 0 is loaded. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        do{
            String w_s    = pa.get("resolution_width_"    + i) ;
            String h_s    = pa.get("resolution_height_"   + i);
            String fps_s  = pa.get("resolution_framerate_"+ i);
            String form_s = pa.get("resolution_format_"   + i);
            RosettaStone.log(RosettaStone.log_level.debug, "WebcamMenuView", "Resolution " + i + " : " + w_s + ":" + h_s + "-" + form_s + "-" + fps_s);
            
            // while no fail && number of resolutions <= stored resolutions
            if(i<res_size && w_s != null && h_s!=null && fps_s!=null && form_s!=null){
               int w   = Integer.parseInt(w_s);
               int h   = Integer.parseInt(h_s);
               int fps = Integer.parseInt(fps_s);
               int form= Integer.parseInt(form_s);
               // Stored in the order width, height, framerate and format, the column layout the
               // other methods read.
               int[] res = {w,h,fps,form};
               resolutions.add(res);
               i++;
            }else {
                 // Stops at the first gap, so any entries after a missing index are ignored.
                 done = true;
            }
        }while(!done);
        
        // Loads the stored index into the full list; it takes the place of any earlier selection.
        resolution_index = Integer.parseInt(pa.get_failsafe("resolution_index"));
        RosettaStone.log(RosettaStone.log_level.debug, "menu", "res:" + resolution_index);
        // When the stored index is below the list size, the encoding follows that entry's format;
        // otherwise encoding keeps its previous static value.
        if (resolution_index < resolutions.size()) encoding = encoding_type_from_index(resolution_index);
        // set the checked buttons
        updateEncoding();
        // Called explicitly because check may not fire the encoding listener (for example, when
        // the button is already checked), and the list must still be built.
        updateResolutions();
		return rootView;
	}
}

class MyAdapter extends FragmentStatePagerAdapter {
	/**
	 * Page positions shared with the tab order set in onCreate.
	 */
	private static final int  LICENSE_TAB_POS   = 2,
							  VIDEOMODE_TAB_POS = 0,
							  OPTIONS_TAB_POS   = 1;
	public MyAdapter(FragmentManager fm) {
		super(fm);
		
	}

	@Override
	public Fragment getItem(int position) {
		// Positions 0 to 2 create new video, options and license fragments; any other position
		// returns null. The state adapter may recreate these fragments, which then reassign the
		// static widget references.
		return position == VIDEOMODE_TAB_POS ? new VideoTab(): (position == LICENSE_TAB_POS ? new LicenseTab() :(position == OPTIONS_TAB_POS ? new OptionsTab() : null));
	}

	@Override
	public int getCount() {
		// Fixed at three pages, one per action-bar tab.
		return 3;
	}
}

}
