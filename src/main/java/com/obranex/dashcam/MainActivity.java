/*
 * Ties logging, analytics, ads and the camera pipeline to the Android lifecycle. onCreate
 * registers log and event sinks and shows the ad. onResume, unless it follows straight after a
 * pause, loads the native libraries, starts a webcam at the chosen resolution, creates the video
 * recorder, the camera view and its menu, and starts drawing. onStop tears the display and webcams
 * down again and clears the crash marker that onResume set. A run that never reached onStop is
 * therefore detected on the next start and its properties are reset.
 */
package com.obranex.dashcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obranex.RosettaStone;
import com.obranex.RosettaStoneFileLog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends Activity
{
    /**
     * Held statically; onStop stops the view and clears cv.
     */
    private static CameraView cv;
    private static CameraViewMenu cvm;
    private WebcamManager webman = null;
    /**
     * Resolution index chosen in the webcam menu; a negative value means the manager's default
     * index is used.
     */
    private int res_idx = -1;
    private AdView mAdView;
    private RelativeLayout layout;
    private Context ctxt;
    /**
     * Set by onPause and cleared by onStop, so it is true only when the activity paused without
     * stopping, and onResume then skips rebuilding.
     */
    private boolean paused;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ctxt = this;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Forwards each log message to logcat at the matching level.
        RosettaStone.log_callback log_cb = (new RosettaStone.log_callback()
        {
            @Override
            public String get_callback_name() { return "android"; }

            @Override
            public void write_message(RosettaStone.log_level level, String message, String Tag)
            {
                switch (level)
                {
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
                        break;
                }
            }
        });
        RosettaStone.add_log_callback(log_cb);
        // File logging is added only when the debug_filelog property reads "true".
        if (Boolean.parseBoolean(new PropertieAccess(ctxt, "default.properties").get_failsafe("debug_filelog")))
            RosettaStone.add_log_callback(new RosettaStoneFileLog());
        RosettaStone.event_callback event_cb = (new RosettaStone.event_callback()
        {
            @Override
            public String get_callback_name() { return "firebase"; }

            @Override
            public void write_event(String event, RosettaStone.LogEvent.EventParam... optional_args)
            {
                Bundle bundle = new Bundle();
                // Only String and Integer values reach the Bundle; parameters of any other type
                // are dropped.
                for (RosettaStone.LogEvent.EventParam param : optional_args)
                {
                    if (param.value instanceof String)
                        bundle.putString(param.key, String.valueOf(param.value));
                    if (param.value instanceof Integer)
                        bundle.putInt(param.key, (int)param.value);
                }

                if (mFirebaseAnalytics != null)
                    mFirebaseAnalytics.logEvent(event, bundle);
            }
        });

        RosettaStone.add_event_callback(event_cb);
        // All four levels are enabled, so debug output is logged as well.
        RosettaStone.enable_log_level(RosettaStone.log_level.debug);
        RosettaStone.enable_log_level(RosettaStone.log_level.info);
        RosettaStone.enable_log_level(RosettaStone.log_level.warn);
        RosettaStone.enable_log_level(RosettaStone.log_level.error);

        setContentView(R.layout.cameraview);
        String kernel_version = System.getProperty("os.version");
        RosettaStone.log(RosettaStone.log_level.info, "kernel version", kernel_version);

        // Runs after setContentView because it looks up the ad layout in that view.
        start_admob();
    }

    public void checkAdBlocker()
    {
    }


    /* Creates the ad view inside the ad layout */
    private void start_admob()
    {
        layout = findViewById(R.id.ad_view_home);
        mAdView = new AdView(this);
        mAdView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
        mAdView.setAdSize(AdSize.FLUID);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(mAdView, params);
        mAdView.loadAd((new AdRequest.Builder()).build());
    }

    /**
     * Load the supporting libraries for USB and Webcam.
     * Exceptions while loading are logged.
     */
    public static void load_libraries()
    {
        // Loads usb, then uvc, then Dashcam; an exception from one call skips the later loads and
        // is only logged.
        try
        {
            System.loadLibrary("usb");
            System.loadLibrary("uvc");
            System.loadLibrary("Dashcam");

        }
        catch(Exception e)
        {
            RosettaStone.log(RosettaStone.log_level.error, "load_libs", e.getMessage());
        }
    }

    // Result from "WebcamMenuView" menu request
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        PropertieAccess pa;
        if (data != null)
            res_idx = data.getIntExtra("res_index", -1);
        pa = new PropertieAccess(ctxt,"default.properties");

        // The index from the intent extra is replaced by the stored resolution_index.
        String res_string = pa.get_failsafe("resolution_index");

        // Integer.decode accepts decimal, 0x hex and leading-zero octal text, and throws on
        // anything else.
        res_idx = Integer.decode(res_string);
        RosettaStone.log(RosettaStone.log_level.debug, "MainActivity", "RQ: " + requestCode + " RS: " + resultCode + " ResIdx:" + res_idx);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        PropertieAccess pa;
        RosettaStone.log(RosettaStone.log_level.info, "resume", "resume");
        // Coming back from a pause without a stop keeps the running camera and display as they
        // are.
        if (!paused)
        {
            // status on resume
            LinearLayout layout = findViewById(R.id.status_view);
            StatusReporter.init(ctxt, layout);
            StatusReporter.set_status(StatusReporter.status_modes.Initializing);
            boolean hide_buttons;
            pa = new PropertieAccess(ctxt,"default.properties");
            // The crashed marker is still present when a run set it here but never reached onStop;
            // the properties are then reset before anything else reads them.
            if (pa.has_crashed())
                pa.reset();
            pa.set_crashed_state();
            RosettaStone.log(RosettaStone.log_level.debug, "load_lib", ctxt.getApplicationInfo().nativeLibraryDir);
            // System.loadLibrary does nothing for a library already loaded, so repeating this on
            // every full resume is harmless.
            load_libraries();
            webman = new WebcamManager(this);
            if (res_idx < 0)
                webman.start_webcam(WebcamManager.get_res_index());
            else
                webman.start_webcam(res_idx);
            // Creates webman.vr, which the camera menu and the camera view use next.
            webman.init_videorecorder();
            SurfaceView xml_surfaceview = findViewById(R.id.cameraSurfaceView);
            cv = new CameraView(ctxt, xml_surfaceview, webman);
            cvm = new CameraViewMenu(this, webman, webman.vr, findViewById(R.id.hjk),
                    findViewById(R.id.menu_button), findViewById(R.id.picture_button),
                    findViewById(R.id.video_button), findViewById(R.id.quickmenu_button));

            // When true, the controls start hidden and appear after a tap on the root view.
            hide_buttons = Boolean.parseBoolean(pa.get_failsafe("hide_buttons"));
            if (hide_buttons)
            {
                RosettaStone.log(RosettaStone.log_level.info, "Main", "hiding buttons");
                RosettaStone.logEvent(RosettaStone.LogEvent.EventType.DATA_EVENT,
                        new RosettaStone.LogEvent.EventParam<>("hide_buttons", 1));
                cvm.hide_menu();
            }
            // start wires the remaining buttons, and then the render thread is launched.
            cvm.start();

            cv.start_display();
        }
        else
        {
            RosettaStone.log(RosettaStone.log_level.info, "resume", "was paused");
            paused = false;
        }
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    protected void onStart()
    {
        RosettaStone.log(RosettaStone.log_level.info, "start", "start");
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        RosettaStone.log(RosettaStone.log_level.info, "pause", "pause");
        // Marks the pause so onResume can tell a quick return from a full restart.
        paused = true;
        if (mAdView != null)
            mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        RosettaStone.log(RosettaStone.log_level.info, "destroy", "destroy");

        super.onDestroy();
        if (mAdView != null)
            mAdView.destroy();
    }

    @Override
    protected void onStop()
    {
        RosettaStone.log(RosettaStone.log_level.info, "stop", "stop");
        // After a stop, the next onResume rebuilds everything.
        paused = false;
        PropertieAccess pa = new PropertieAccess(ctxt, "default.properties");
        // A normal stop clears the crash marker that onResume set.
        pa.clear_crashed_state();
        if (cv != null)
        {
            // The display thread is stopped and waited for before the cameras close, since it
            // reads from the manager every frame.
            cv.stop_display();
            cv = null;
        }
        if (webman != null)
        {
            webman.close_all_webcams();
            webman = null;
        }
        RosettaStone.log(RosettaStone.log_level.info, "stop", "stopped");
        super.onStop();
    }
}
