/*
 * Runs the app end to end as one Robolectric test, with Phone.Screen shadowing every SurfaceView
 * so camera frames land in bitmaps. System properties choose the warm-up seconds and a
 * comma-separated list of taps. After playing the taps it prints the front activity, the status
 * line and every file under the storage folder, then saves a PNG of the front window with the
 * camera surfaces drawn in.
 */
package com.obranex.dashcam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app as a phone would, with the virtual camera attached.
 * mvn -B test -Dtest=DashcamStart [-Dtaps=picture_button,video_button,...] [-Dseconds=3]
 * Plays the taps about a second apart after the given seconds, then prints the status line and
 * the files on the phone's storage (target/sdcard) and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Screen.class)
public class DashcamStart
{
    @Test
    public void start() throws IOException
    {
        // The app's Android log lines go to the console alongside the printed results.
        ShadowLog.stream = System.out;
        File target = new File(System.getProperty("user.dir"), "target");
        Phone phone = new Phone(new File(target, "sdcard"));
        phone.attach_camera(true);
        MainActivity main = phone.launch(MainActivity.class);
        // The default of 3 seconds runs the phone for 3000 ms before the first tap.
        phone.run(1000 * Long.parseLong(System.getProperty("seconds", "3")));
        // An empty property splits into one empty string, and "a,,b" has an empty middle entry;
        // both are skipped.
        for (String tap : System.getProperty("taps", "").split(","))
        {
            if (tap.isEmpty())
                continue;
            System.out.println("tap: " + tap);
            phone.tap(tap.trim());
            phone.run(1000);
        }
        Activity front = phone.front();
        System.out.println("front: " + (front == null ? "none" : front.getClass().getSimpleName()));
        // When the front activity is not MainActivity, the status comes from the first launched
        // MainActivity.
        System.out.println("status: " + Phone.status(front instanceof MainActivity ? front : main));
        list(phone.sdcard);
        if (front != null)
            screenshot(front.getWindow().getDecorView(), new File(target, "screen.png"));
    }

    private static void list(File file)
    {
        // listFiles answers null for a plain file, which is printed with its size. A directory's
        // entries are listed recursively, so an empty directory prints nothing.
        File[] files = file.listFiles();
        if (files == null)
            System.out.println("file: " + file + " (" + file.length() + " bytes)");
        else
            for (File child : files)
                list(child);
    }

    /** The window, with each camera surface in its place under the views drawn above it. */
    private static void screenshot(View root, File png) throws IOException
    {
        // Bitmap.createBitmap rejects a zero width or height, so a window not yet laid out still
        // yields a 1×1 image.
        Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // A View tree's draw leaves the SurfaceView area empty, so draw_surfaces paints the
        // recorded surface bitmaps afterwards.
        root.draw(canvas);
        draw_surfaces(root, canvas);
        try (FileOutputStream out = new FileOutputStream(png))
        {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }

    private static void draw_surfaces(View view, Canvas canvas)
    {
        if (!(view instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            // The shadow's bitmap stays null until the app's first lockCanvas; such a view is
            // searched like any other child.
            if (child instanceof SurfaceView && ((Phone.Screen) Shadow.extract(child)).bitmap() != null)
            {
                int[] at = new int[2];
                child.getLocationInWindow(at);
                canvas.drawBitmap(((Phone.Screen) Shadow.extract(child)).bitmap(), at[0], at[1], null);
                // Later siblings in the same group are drawn again over the surface, so buttons
                // laid over the camera picture stay visible.
                for (int j = i + 1; j < group.getChildCount(); j++)
                {
                    View above = group.getChildAt(j);
                    above.getLocationInWindow(at);
                    // View.draw paints from the view's own origin, so the canvas is moved to the
                    // window position and restored for the next sibling.
                    canvas.save();
                    canvas.translate(at[0], at[1]);
                    above.draw(canvas);
                    canvas.restore();
                }
            }
            else
                draw_surfaces(child, canvas);
        }
    }
}
