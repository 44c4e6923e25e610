/*
 * Drives MainActivity against the virtual USB camera through Phone. The checks follow the path
 * from USB attach and permission, through camera start and stored modes, to the drawing thread,
 * still pictures, AVI recording, the quick-menu seek bars and button visibility. Most tests wait
 * with phone.run_until, which pumps the main looper while background threads work, and measure
 * progress through Robolectric's captured log via count and logged. The camera is reached by
 * reflection through MainActivity's webman field, and the drawing thread through the static cv
 * field.
 */
package com.obranex.dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** The camera screen with the virtual camera: start, connection, live picture, picture, video, quick menu, buttons. */
public class CameraScreenTest extends PhoneTest
{
    private static long count(int type, String tag, String text)
    {
        // Counts every entry captured so far in the test whose priority and tag match exactly and
        // whose message contains the text.
        return ShadowLog.getLogs().stream().filter(l -> l.type == type && l.tag.equals(tag) && l.msg.contains(text)).count();
    }

    private static boolean logged(int type, String tag, String text)
    {
        return count(type, tag, text) > 0;
    }

    private static Webcam camera(MainActivity main)
    {
        // webman is read by reflection; get_cam answers the camera this manager holds.
        return ((WebcamManager) ReflectionHelpers.getField(main, "webman")).get_cam();
    }

    @Test
    public void start_shows_initializing_then_running_and_stores_the_camera_modes()
    {
        // The camera is attached with permission already granted, so start needs no request.
        phone.attach_camera(true);
        MainActivity main = phone.launch(MainActivity.class);
        assertEquals("Initializing", Phone.status(main));
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.ad_view_home)).getChildCount());
        assertTrue(phone.run_until(() -> "Running".equals(Phone.status(main)), 10000));
        // The camera reports three modes, stored under keys with the mode's index as suffix (_0,
        // _1, _2) next to resolution_amount.
        assertEquals("3", pa.get("resolution_amount"));
        assertEquals("640", pa.get("resolution_width_0"));
        assertEquals("240", pa.get("resolution_height_1"));
        assertEquals("3", pa.get("resolution_format_2"));
        assertEquals("30", pa.get("resolution_framerate_2"));
        // The analytics call is visible here only as a log line, so the start event is checked
        // through its tag and bundle text.
        assertTrue(logged(Log.INFO, "FirebaseAnalytics", "status_event Bundle[{Webcam start=1}]"));
    }

    @Test
    public void permission_is_asked_and_answered_through_the_receiver()
    {
        UsbDevice device = phone.attach_camera(false);
        MainActivity main = phone.launch(MainActivity.class);
        // The action string must match the one the app's receiver listens for; the intent carries
        // the same device object that was attached.
        Intent answer = new Intent("com.obranex.usb.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device);
        assertTrue(phone.run_until(() -> logged(Log.INFO, "UsbAccess", "requesting permission"), 5000));
        // A denial is followed by a second request while the status stays "Initializing". Only the
        // granting broadcast lets the camera reach "Running".
        phone.app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertTrue(phone.run_until(() -> logged(Log.DEBUG, "Usb_Runnable", "permission denied"), 2000));
        assertTrue(phone.run_until(() -> count(Log.INFO, "UsbAccess", "requesting permission") == 2, 5000));
        assertEquals("Initializing", Phone.status(main));
        phone.app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(phone.run_until(() -> "Running".equals(Phone.status(main)), 5000));
    }

    @Test
    public void a_second_usb_device_leaves_the_started_camera_running()
    {
        // An extra device with other ids is attached before the camera starts. Exactly one USB
        // access start and a READY camera show that the extra device does not restart the open
        // camera.
        phone.attach(Phone.usb_device("/dev/bus/usb/001/003", 0x046D, 0xC31C), true);
        MainActivity main = running();
        phone.run(1500);
        assertEquals("Running", Phone.status(main));
        assertEquals(Webcam.status_values.READY, camera(main).get_status());
        assertEquals(1, count(Log.INFO, "UsbAccess", "started usb access"));
    }

    @Test
    public void a_usb_scan_that_has_not_finished_is_not_started_again() throws InterruptedException
    {
        phone.launch(MainActivity.class);
        // the main looper does not run, so the first scan stays unfinished over several watchdog ticks
        Thread.sleep(2500);
        // A count of one shows that the later watchdog ticks saw the first scan still open and did
        // not start another.
        assertEquals(1, count(Log.INFO, "UsbAccess", "started usb access"));
    }

    @Test
    public void out_of_range_resolution_index_starts_the_first_mode()
    {
        // Only three modes are stored, so index 9 is out of range; the camera opens mode 0, which
        // is 640 wide and MJPEG.
        pa.set("resolution_index", "9");
        MainActivity main = running();
        assertEquals(640, camera(main).getM_width());
        assertEquals(Webcam.pix_format.UVC_FRAME_FORMAT_MJPEG, camera(main).getFormat());
    }

    /** The drawing matrices once the display thread has ended, stopped while it drew a frame. */
    private CameraView drawn(MainActivity main) throws InterruptedException
    {
        Phone.Screen screen = Shadow.extract(main.findViewById(R.id.cameraSurfaceView));
        // More than three posted frames means the drawing loop has already computed its matrices.
        assertTrue(phone.run_until(() -> screen.frames() > 3, 5000));
        CameraView cv = ReflectionHelpers.getStaticField(MainActivity.class, "cv");
        // The next lockCanvas clears valid, so the loop ends after that frame. join waits for the
        // thread to exit, and locked being false shows the frame was still posted.
        Phone.Screen.on_lock = () -> cv.valid = false;
        cv.this_thread.join();
        assertFalse(screen.locked());
        return cv;
    }

    @Test
    public void live_picture_is_scaled_to_the_window_and_mirrored() throws InterruptedException
    {
        // The qualifiers give a 1280 by 720 dp window, wider than the 640-pixel frame.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp");
        pa.set("mirror_h", "true");
        CameraView cv = drawn(running());
        float[] scale = new float[9];
        cv.canvas_pos_scale.getValues(scale);
        // not enlarged outside fullscreen
        assertEquals(1f, scale[Matrix.MSCALE_X], 0f);
        assertEquals(1f, scale[Matrix.MSCALE_Y], 0f);
        // Mirroring sends the frame's top-left corner (0,0) to (640,0), a horizontal flip across
        // the 640-pixel frame width.
        float[] left_top = {0, 0};
        cv.mirroring.mapPoints(left_top);
        assertEquals(640f, left_top[0], 0f);
        assertEquals(0f, left_top[1], 0f);
        phone.finish_all();

        pa.set("fullscreen", "true");
        MainActivity main = running();
        cv = drawn(main);
        cv.canvas_pos_scale.getValues(scale);
        // In fullscreen the horizontal scale is (view width − 1) / 640; a 1281-pixel view, for
        // example, gives 2.0. The vertical scale only has to exceed 1.
        assertEquals((main.findViewById(R.id.cameraSurfaceView).getWidth() - 1) / 640f, scale[Matrix.MSCALE_X], 1e-4f);
        assertTrue(scale[Matrix.MSCALE_Y] > 1f);
    }

    @Test
    public void a_throw_in_the_display_loop_is_logged_and_reported()
    {
        running();
        // The throw happens inside lockCanvas on the drawing thread, the way a lost surface would
        // fail. The app's uncaught handler has to log it and send a fail event carrying the
        // message.
        Phone.Screen.on_lock = () -> {
            throw new IllegalStateException("surface lost");
        };
        assertTrue(phone.run_until(() -> logged(Log.ERROR, "Uncaught Handler", "surface lost"), 3000));
        assertTrue(logged(Log.INFO, "FirebaseAnalytics", "fail_event Bundle[{Exception=surface lost}]"));
    }

    @Test
    public void yuyv_converts_to_argb()
    {
        // The converter is reached by reflection with the native libraries loaded first. Its
        // 8-byte buffer is 2×2 pixels at two bytes each, followed by the buffer length, the target
        // bitmap, the width and the height.
        MainActivity.load_libraries();
        Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // white and black, then two red pixels (BT.601)
        byte[] yuyv = {(byte) 235, (byte) 128, 16, (byte) 128, 81, 90, 81, (byte) 240};
        ReflectionHelpers.callInstanceMethod(new WebcamUvcLib(phone.app, 0), "yuv422rgb8888",
                from(ByteBuffer.class, ByteBuffer.wrap(yuyv)), from(int.class, 8), from(Bitmap.class, bmp),
                from(int.class, 2), from(int.class, 2));
        assertEquals(0xFFFFFFFF, bmp.getPixel(0, 0));
        assertEquals(0xFF000000, bmp.getPixel(1, 0));
        assertEquals(0xFFFF0000, bmp.getPixel(0, 1));
        assertEquals(0xFFFF0000, bmp.getPixel(1, 1));
    }

    @Test
    public void picture_saves_the_current_frame_as_jpeg() throws Exception
    {
        MainActivity main = running();
        Phone.Screen screen = Shadow.extract(main.findViewById(R.id.cameraSurfaceView));
        // The test waits for frames so a current frame exists when the picture button is pressed.
        assertTrue(phone.run_until(() -> screen.frames() > 3, 5000));
        phone.tap("picture_button");
        File[] pictures = new File(sdcard.getRoot(), "DCIM/dashcam").listFiles();
        assertEquals(1, pictures.length);
        BufferedImage picture = ImageIO.read(pictures[0]);
        assertEquals(640, picture.getWidth());
        // the camera's colour bars: the sixth is red, the last black, outside the moving band
        int red = 0, black = 0;
        // y takes 60, 240 and 420, so at least two of the three rows must match at x=440 and
        // x=600.
        for (int y = 60; y < 480; y += 180)
        {
            int six = picture.getRGB(440, y), last = picture.getRGB(600, y);
            // A sample counts as red when its red byte is above 150 and its green and blue bytes
            // are under 60. The last bar counts as black when its masked RGB value lies under
            // 0x202020.
            if ((six >> 16 & 0xFF) > 150 && (six >> 8 & 0xFF) < 60 && (six & 0xFF) < 60)
                red++;
            if ((last & 0xFFFFFF) < 0x202020)
                black++;
        }
        assertTrue(red >= 2 && black >= 2);
    }

    @Test
    public void video_records_an_mjpeg_avi_until_the_second_tap() throws Exception
    {
        MainActivity main = running();
        View button = main.findViewById(R.id.video_button);
        phone.tap("video_button");
        // The first tap starts recording and turns the button red; the second stops it and turns
        // it green.
        assertEquals(0xFFFF0000, ((ColorDrawable) button.getBackground()).getColor());
        phone.run(1500);
        phone.tap("video_button");
        assertEquals(0xFF00FF00, ((ColorDrawable) button.getBackground()).getColor());
        File[] videos = new File(sdcard.getRoot(), "DCIM/dashcam").listFiles();
        assertEquals(1, videos.length);
        Calendar today = Calendar.getInstance();
        // The name starts with year-month-day without zero padding. Calendar.MONTH counts from 0,
        // hence +1, so March appears as "3".
        assertTrue(videos[0].getName().startsWith(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-"
                + today.get(Calendar.DAY_OF_MONTH) + "-"));
        assertTrue(videos[0].getName().endsWith(".avi"));
        byte[] data = Files.readAllBytes(videos[0].toPath());
        ByteBuffer avi = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // A RIFF file starts with "RIFF", then a little-endian size of everything after the first
        // 8 bytes, then the form type "AVI ".
        assertEquals("RIFF", new String(data, 0, 4));
        assertEquals("AVI ", new String(data, 8, 4));
        assertEquals(data.length - 8, avi.getInt(4));
        // ISO-8859-1 maps each byte to one char, so byte offsets and string indexes line up.
        assertTrue(new String(data, 0, 512, "ISO-8859-1").contains("MJPG"));
        // Offset 48 is the total-frame field of the main AVI header: 12 bytes of RIFF header, 12
        // of the hdrl list header, 8 of the avih chunk header, then four 4-byte fields before it.
        // 1.5 s of recording should give 20 to 80 frames.
        int frames = avi.getInt(48);
        assertTrue("frames: " + frames, frames >= 20 && frames <= 80);
        // Each idx1 entry is 16 bytes, so the chunk size after the tag equals frames × 16; 45
        // frames, for example, give 720.
        int index = new String(data, "ISO-8859-1").lastIndexOf("idx1");
        assertEquals(frames * 16, avi.getInt(index + 4));
    }

    @Test
    public void quick_menu_bars_read_and_set_the_camera()
    {
        MainActivity main = running();
        SeekBar gamma = main.findViewById(R.id.gamma_seekbar), contrast = main.findViewById(R.id.contrast_seekbar);
        // Opening the quick menu shows the bars and fills them from the camera, here gamma 100 and
        // contrast 50.
        phone.tap("quickmenu_button");
        assertEquals(View.VISIBLE, contrast.getVisibility());
        assertEquals(100, gamma.getProgress());
        assertEquals(50, contrast.getProgress());
        // setProgress alone does not notify a release, so the stop-tracking callback is called
        // directly. Only that release sends the value to the camera and stores it.
        contrast.setProgress(80);
        shadowOf(contrast).getOnSeekBarChangeListener().onStopTrackingTouch(contrast);
        assertEquals(80, camera(main).get_video_parameter(Webcam.video_parameter.CONTRAST));
        assertEquals("80", pa.get("contrast"));
        phone.tap("quickmenu_button");
        assertEquals(View.INVISIBLE, gamma.getVisibility());
        // the camera closed after the bars were shown: a move is not sent, a release is still stored
        ((WebcamManager) ReflectionHelpers.getField(main, "webman")).close_all_webcams();
        contrast.setProgress(30);
        shadowOf(contrast).getOnSeekBarChangeListener().onStopTrackingTouch(contrast);
        assertEquals("30", pa.get("contrast"));
    }

    @Test
    public void screen_tap_hides_and_shows_the_buttons()
    {
        MainActivity main = phone.launch(MainActivity.class);
        View menu = main.findViewById(R.id.menu_button);
        // The first tap on hjk hides the menu button, the second shows it again.
        phone.tap("hjk");
        assertEquals(View.INVISIBLE, menu.getVisibility());
        phone.tap("hjk");
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void hide_buttons_setting_hides_them_at_start()
    {
        pa.set("hide_buttons", "true");
        MainActivity main = phone.launch(MainActivity.class);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.video_button).getVisibility());
    }
}
