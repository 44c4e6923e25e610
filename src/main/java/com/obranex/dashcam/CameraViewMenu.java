/*
 * Connects the on-screen controls of the camera view to the webcam and the video recorder. The
 * constructor wires the quick-menu button, the gamma and contrast seekbars, and the root view's
 * tap-to-toggle; start then wires the video, picture and settings buttons. The picture and video
 * actions check that the current webcam exists and is READY before using it. Seekbar moves push
 * values straight to the camera and are saved to the properties when the user lets go. The
 * settings button closes all cameras before opening the webcam menu activity.
 */
package com.obranex.dashcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obranex.RosettaStone;

import java.io.File;
import java.util.Calendar;

public class CameraViewMenu
{
    /**
     * Listener on the root view, so a tap anywhere on it toggles the button set.
     */
    public menu_hide_onclick hide_menu = new menu_hide_onclick();
    private WebcamManager wm;
    public ImageButton quickmenu_button, video_button, menu_button, picture_button;
    public SeekBar gamma_seekbar;
    public TextView gamma_text;
    public SeekBar contrast_seekbar;
    public TextView contrast_text;
    private PropertieAccess pa = null;
    private Context ctxt;
    private VideoRecorder vr;
    private View view;

    public CameraViewMenu(Context context, WebcamManager webcammanager, VideoRecorder vr, View root_view,
                           ImageButton menu, ImageButton picture, ImageButton video, ImageButton quickmenu)
    {
        this.ctxt = context;
        this.wm = webcammanager;
        this.vr = vr;
        this.view = root_view;
        this.pa = new PropertieAccess(ctxt,"default.properties");
        this.video_button = video;
        this.menu_button = menu;
        this.picture_button = picture;
        this.quickmenu_button = quickmenu;
        quickmenu_button.setOnClickListener(new quickmenu_onclick());
        gamma_seekbar = view.findViewById(R.id.gamma_seekbar);
        gamma_seekbar.setOnSeekBarChangeListener(new gamma_seekbar_onseekchange());
        gamma_text = view.findViewById(R.id.gamma_text);
        contrast_seekbar = view.findViewById(R.id.contrast_seekbar);
        contrast_seekbar.setOnSeekBarChangeListener(new contrast_seekbar_onseekchange());
        contrast_text = view.findViewById(R.id.contrast_text);
        // The video, picture and menu buttons get no listeners until start is called.
        view.setOnClickListener(hide_menu);
    }

    /**
     * Must follow the constructor; it always returns 0.
     */
    int start()
    {
        video_button.setOnClickListener(new video_onclick());
        menu_button.setOnClickListener(new menu_onclick());
        picture_button.setOnClickListener(new picture_onclick());
        return 0;
    }

    /**
     * Hides all four buttons and both seekbars together with their labels.
     */
    void hide_menu()
    {
        video_button.setVisibility(View.INVISIBLE);
        menu_button.setVisibility(View.INVISIBLE);
        picture_button.setVisibility(View.INVISIBLE);
        quickmenu_button.setVisibility(View.INVISIBLE);
        gamma_seekbar.setVisibility(View.INVISIBLE);
        contrast_seekbar.setVisibility(View.INVISIBLE);
        contrast_text.setVisibility(View.INVISIBLE);
        gamma_text.setVisibility(View.INVISIBLE);

    }

    /**
     * Restores only the four buttons; the seekbars and labels come back through the quick-menu
     * button.
     */
    void show_menu()
    {
        video_button.setVisibility(View.VISIBLE);
        menu_button.setVisibility(View.VISIBLE);
        picture_button.setVisibility(View.VISIBLE);
        quickmenu_button.setVisibility(View.VISIBLE);
        RosettaStone.log(RosettaStone.log_level.info, "show_menu", "show_menu");
    }

    /**
     * A start_video of true asks to start, false asks to stop, and null toggles based on the
     * recorder's current state. The button turns red once recording starts and green when it
     * stops; a start request while already recording does nothing.
     */
    void take_video(View v, Boolean start_video)
    {
        // Nothing happens, not even a stop, unless a camera exists and is READY.
        if (wm.get_cam() == null || wm.get_cam().get_status() != Webcam.status_values.READY)
            return;

        if (start_video == null)
            start_video = !vr.is_recording();

        RosettaStone.log(RosettaStone.log_level.info, "video onclick", "record_video_button");
        if (!vr.is_recording() && start_video)
        {
            // Recording takes its format, frame rate, size and bitmap from the current camera; the
            // button turns red only if start_recording returns true.
            if (vr.start_recording(wm.get_cam().getFormat(), wm.get_cam().m_framerate, wm.get_cam().getM_width(), wm.get_cam().getM_height(), wm.get_cam().bmp))
            {
                v.setBackgroundColor(Color.RED);
            }
        }
        else if (start_video == false)
        {
            vr.stop_recording();
            v.setBackgroundColor(Color.GREEN);
        }
    }

    void take_picture()
    {
        RosettaStone.log(RosettaStone.log_level.info, "take_picture", "take_picture_button");
        if (wm.get_cam() == null)
            return;
        // A fresh properties reader is made each time, so a changed file_directory is picked up on
        // the next picture.
        PropertieAccess pa = new PropertieAccess(ctxt,"default.properties");
        String dir_string = pa.get("file_directory");
        File directory;
        // Without a configured directory, pictures go into a named folder under the public DCIM
        // directory; mkdirs creates the folder when needed in either branch.
        if (dir_string == null)
        {
            directory = new File(Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_DCIM)+File.separator + ctxt.getResources().getString(R.string.folder_name));
            directory.mkdirs();
        }
        else
        {
            directory = new File(dir_string);
            directory.mkdirs();
        }

        Calendar cal = Calendar.getInstance();
        // Calendar months start at zero, hence the +1; %02d pads to two digits, so month index 2
        // becomes 03 and a minute of 5 becomes 05. Two pictures taken within the same second get
        // the same name.
        String file_date_string = String.format("%02d-%02d-%d-%02dh%02dm%02ds",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
        String filename = directory.getAbsoluteFile() + File.separator + file_date_string + ".jpg";
        // The directory has already been created even when the camera is not READY and no picture
        // is taken.
        if (wm.get_cam().get_status() == Webcam.status_values.READY)
            wm.get_cam().take_picture(ctxt, filename);
    }

    /**
     * Closes all webcams and drops the manager, then opens the webcam menu activity with request
     * code 7; its result comes back through MainActivity.onActivityResult.
     */
    class menu_onclick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            RosettaStone.log(RosettaStone.log_level.info, "menu onclick", "menu_button");
            // After the first tap wm is null, so a later tap skips closing and only opens the
            // menu.
            if (wm != null)
            {
                wm.close_all_webcams();
                wm = null;
            }
            Intent intent = new Intent(ctxt, WebcamMenuView.class);
            ((Activity) ctxt).startActivityForResult(intent, 7);
        }
    }

    class picture_onclick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            take_picture();
        }
    }

    class video_onclick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Passing null makes take_video toggle between start and stop.
            take_video(v, null);
        }
    }

    class menu_hide_onclick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The menu button's visibility stands for the whole set.
            if (menu_button.getVisibility() == View.VISIBLE)
                hide_menu();
            else
                show_menu();
        }
    }

    class quickmenu_onclick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Without a camera nothing happens, not even toggling the bars.
            if (wm.get_cam() != null)
            {
                if (wm.get_cam().get_status() == Webcam.status_values.READY)
                {
                    // Camera gamma is shown with an offset of 2500, so a gamma of 3000 puts the
                    // bar at 500 and the gamma listener adds 2500 back. Setting the progress also
                    // fires onProgressChanged, which writes the same value back to the camera.
                    gamma_seekbar.setProgress(wm.get_cam().get_video_parameter(Webcam.video_parameter.GAMMA)-2500);
                    contrast_seekbar.setProgress(wm.get_cam().get_video_parameter(Webcam.video_parameter.CONTRAST));
                }
                // The gamma bar's visibility stands for both bars and both labels.
                if (gamma_seekbar.getVisibility() == View.VISIBLE) {
                    gamma_seekbar.setVisibility(View.INVISIBLE);
                    contrast_seekbar.setVisibility(View.INVISIBLE);
                    contrast_text.setVisibility(View.INVISIBLE);
                    gamma_text.setVisibility(View.INVISIBLE);
                } else {
                    gamma_seekbar.setVisibility(View.VISIBLE);
                    contrast_seekbar.setVisibility(View.VISIBLE);
                    contrast_text.setVisibility(View.VISIBLE);
                    gamma_text.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    class gamma_seekbar_onseekchange implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            RosettaStone.log(RosettaStone.log_level.info, "PROGRESS", "prog:" + progress);
            if (wm.get_cam() == null || wm.get_cam().get_status() != Webcam.status_values.READY)
                return;

            // Each move is applied to the camera live; the stored setting is written only when the
            // touch ends.
            wm.get_cam().set_video_parameter(Webcam.video_parameter.GAMMA, (progress+2500));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // Saved as the camera value, progress plus 2500, matching what onProgressChanged
            // sends; writing on release stores one value per drag rather than one per step.
            pa.open_write("gamma", Integer.toString(seekBar.getProgress()+2500));
        }
    }

    class contrast_seekbar_onseekchange implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            RosettaStone.log(RosettaStone.log_level.info, "PROGRESS", "prog:" + progress);
            if (wm.get_cam() == null || wm.get_cam().get_status() != Webcam.status_values.READY)
                return;
            // Contrast uses the progress without any offset, both live and when saved.
            wm.get_cam().set_video_parameter(Webcam.video_parameter.CONTRAST, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            pa.open_write("contrast", Integer.toString(seekBar.getProgress()));
        }
    }
}
