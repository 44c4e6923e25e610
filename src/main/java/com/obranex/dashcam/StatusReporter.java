/*
 * Shows a single status word inside a shared LinearLayout, driven through static state that init
 * sets once. set_status records the mode and then posts a redraw to the UI thread; the redraw
 * empties the layout and adds one white TextView holding that mode's text. init must run first
 * with a Context that is an Activity, because the redraw casts it and uses the layout.
 */
package com.obranex.dashcam;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StatusReporter {
	public enum status_modes {
    	Uninitialized,
    	Initializing,
    	Running,
    	Please_Wait,
    	Error
    }

    private static LinearLayout status_view = null;
    private static status_modes status = status_modes.Uninitialized;
    private static Context ctxt = null;
    /**
     * Indexed by status_modes.ordinal(), so the order must match the enum; for example,
     * Please_Wait (ordinal 3) shows "Please Wait".
     */
    private static String[] status_message = new String[]{"Uninitialized","Initializing", "Running", "Please Wait", "Error"}; 

    
    public static void init(Context contxt, LinearLayout status_vw)
    {
    	ctxt = contxt;
    	status_view = status_vw;
    }
    
    static void set_status(status_modes mode)
    {
    	status = mode;
    	change_status_view();
    }
    
    private static void change_status_view()
    {
    	((Activity)ctxt).runOnUiThread(new Runnable(){
            public void run() {
		    	status_view.setVisibility(View.VISIBLE);
		    	// Clearing first keeps exactly one status label in the layout across repeated
		    	// calls.
		    	status_view.removeAllViews();
		    	
		    	status_view.setGravity(Gravity.CENTER_HORIZONTAL);
		    	
				TextView text = new TextView(ctxt);
		
				text.setBackgroundColor(ctxt.getResources().getColor(R.color.black_overlay));
				text.setTextSize(20f);
				text.setGravity(Gravity.CENTER_HORIZONTAL);
				text.setPadding(10, 10, 10, 0);
				text.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT));
				text.setText(status_message[status.ordinal()]);
				text.setTextColor(Color.WHITE);
				status_view.addView(text);
            }
    	});
    }
    
}
