/*
 * Exercises the settings screen and the folder browser through a simulated phone whose storage is
 * a temporary folder. Each test taps views by name, lets the phone run, and then checks the stored
 * properties through pa, the camera's live mode, and the files written under that folder. Tests
 * that need a live camera start from running(), which attaches the virtual camera and waits for
 * the status line to read Running.
 */
package com.obranex.dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obranex.FileExplorer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The settings screen and the folder browser, reached from the camera screen. */
public class SettingsTest extends PhoneTest
{
    /**
     * Each tap is followed by a short run, so the screen has reacted before the next tap or
     * assertion.
     */
    private void tap(String name)
    {
        phone.tap(name);
        phone.run(100);
    }

    @Test
    public void settings_save_the_options_and_restart_the_camera_in_the_chosen_mode()
    {
        MainActivity main = running();
        tap("menu_button");
        WebcamMenuView menu = (WebcamMenuView) phone.front();
        // The menu is expected to open with three tabs, with MJPEG checked as the starting
        // encoding.
        assertEquals(3, menu.getActionBar().getTabCount());
        assertEquals(R.id.radioButton_mjpeg, ((RadioGroup) menu.findViewById(R.id.RadioGroup_Encoding)).getCheckedRadioButtonId());
        tap("YUYV");
        RadioGroup modes = menu.findViewById(R.id.RadioGroup_Resolution);
        // Switching to YUYV is expected to leave just one mode listed.
        assertEquals(1, modes.getChildCount());
        tap("320 x 240@ 30 fps");
        tap("Options");
        tap("fullscreen_checkBox");
        tap("back");
        // Leaving the menu must already have written both choices, and the camera screen must come
        // back to the front and reach Running again.
        assertEquals("2", pa.get("resolution_index"));
        assertEquals("true", pa.get("fullscreen"));
        assertSame(main, phone.front());
        assertTrue(phone.run_until(() -> "Running".equals(Phone.status(main)), 10000));
        // The camera is read from MainActivity's private webman field, so the test checks the mode
        // actually applied, not just the stored one.
        Webcam camera = ((WebcamManager) ReflectionHelpers.getField(main, "webman")).get_cam();
        assertEquals(Webcam.pix_format.UVC_FRAME_FORMAT_YUYV, camera.getFormat());
        assertEquals(320, camera.getM_width());

        // YUYV is not recorded, and no file is left
        tap("video_button");
        assertTrue(ShadowToast.showedToast("Video Recording in RAW mode not supported"));
        assertFalse(main.findViewById(R.id.video_button).getBackground() instanceof ColorDrawable);
        // Nothing may be written under DCIM/dashcam in the storage root after the refused
        // recording.
        assertEquals(0, new File(sdcard.getRoot(), "DCIM/dashcam").list().length);
    }

    @Test
    public void video_mode_tab_lists_the_stored_modes_up_to_resolution_amount()
    {
        // Three modes are stored but resolution_amount is 2, so only the first two are listed, and
        // child 1 is the second mode, 320 x 240.
        int[][] modes = {{640, 480}, {320, 240}, {160, 120}};
        for (int i = 0; i < modes.length; i++)
        {
            pa.set("resolution_width_" + i, "" + modes[i][0]);
            pa.set("resolution_height_" + i, "" + modes[i][1]);
            pa.set("resolution_framerate_" + i, "30");
            pa.set("resolution_format_" + i, "7");
        }
        pa.set("resolution_amount", "2");
        WebcamMenuView menu = phone.launch(WebcamMenuView.class);
        tap("MJPEG");
        RadioGroup shown = menu.findViewById(R.id.RadioGroup_Resolution);
        assertEquals(2, shown.getChildCount());
        assertEquals("320 x 240@ 30 fps", ((TextView) shown.getChildAt(1)).getText().toString());
    }

    @Test
    public void save_directory_is_browsed_selected_stored_and_used() throws Exception
    {
        String chosen = sdcard.newFolder("trips").getCanonicalPath();
        MainActivity main = running();
        tap("menu_button");
        WebcamMenuView menu = (WebcamMenuView) phone.front();
        tap("save_location");
        assertTrue(phone.front() instanceof FileExplorer);
        // substring(1) drops the leading slash, so a path such as /tmp/x/trips is tapped as tmp, x
        // and trips, walking down from the root.
        for (String folder : chosen.substring(1).split("/"))
            tap(folder);
        // "../" and "Up" each leave one level, so the parent's name and then trips must be tapped
        // to get back inside trips before Select.
        tap("../");
        tap("Up");
        tap(new File(chosen).getParentFile().getName());
        tap("trips");
        tap("Select");
        assertSame(menu, phone.front());
        assertEquals(chosen, pa.get("file_directory"));
        assertEquals(chosen, ((TextView) menu.findViewById(R.id.save_location)).getText().toString());

        tap("back");
        assertTrue(phone.run_until(() -> "Running".equals(Phone.status(main)), 10000));
        phone.run(300);
        tap("picture_button");
        // A single picture is expected in the chosen folder, showing that the saved directory is
        // the one used.
        assertEquals(1, new File(chosen).list().length);
    }

    @Test
    public void a_folder_that_fails_the_checks_shows_a_dialog_and_stays()
    {
        File here = sdcard.getRoot();
        new File(here, "locked").mkdir();
        FileExplorer explorer = phone.launch(new Intent(phone.app, FileExplorer.class)
                .putExtra("start_path", here.getPath()).putExtra(FileExplorer.INPUT_PERM_WRITABLE, false));
        tap("locked");
        // The dialog title starts with the folder name in brackets, and the path label still shows
        // the start folder, so the browser stayed where it was.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("[locked]"));
        assertEquals("Location: " + here.getPath(), ((TextView) explorer.findViewById(R.id.fileexplorer_path)).getText().toString());
    }
}
