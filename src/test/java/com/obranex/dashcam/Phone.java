/*
 * Simulates the phone around the app for Robolectric. It points external storage at a folder and
 * adds USB devices to the shadow UsbManager. It keeps a stack of ActivityControllers and moves
 * them through the lifecycle, pumps the main looper in 5 ms steps while watching for started or
 * finishing activities, and taps views by id or text. Its Screen shadow draws each SurfaceView
 * into a bitmap. Only run_until turns startActivity calls and finish() into stack changes, so
 * navigation happens only while a test keeps the phone running.
 */
package com.obranex.dashcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/**
 * The phone's part, shared by the start and the tests: external storage in a folder, the virtual
 * camera attached as a USB device, a canvas for each SurfaceView, the main looper kept running,
 * taps, and an activity stack that starts, finishes and hands back results as Android does.
 */
public class Phone
{
    /** The virtual camera's ids (stubs/uvc). */
    public static final int VENDOR_ID = 0x1209, PRODUCT_ID = 0x0001;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The head of the deque is the front activity; launch pushes and finishing pops.
     */
    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    public final File sdcard;

    public Phone(File sdcard)
    {
        this.sdcard = sdcard;
        // Both the storage root and the public directories point at the same folder, so DCIM and
        // Download land under it.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        // Download is created up front so files written there find their folder present.
        new File(sdcard, "Download").mkdirs();
    }

    public static UsbDevice usb_device(String name, int vendor_id, int product_id)
    {
        // The interface has class 14 and subclass 1, the USB video class and its control subclass.
        // Class 0xEF/2/1 on the device is the standard code for a device that groups its
        // interfaces.
        UsbInterface video = new UsbInterface(0, 0, "video", 14, 1, 0);
        video.setEndpoints(new Parcelable[0]);
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 250);
        config.setInterfaces(new Parcelable[] {video});
        return new UsbDevice.Builder(name, vendor_id, product_id, 0xEF, 2, 1,
                "Virtual", "Virtual USB camera", "1.00", new UsbConfiguration[] {config}, "0001",
                false, false, false, false, true).build(new IUsbSerialReader.Stub()
        {
            @Override
            public String getSerial(String package_name)
            {
                return "0001";
            }
        });
    }

    public UsbDevice attach_camera(boolean permission)
    {
        return attach(usb_device("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID), permission);
    }

    public UsbDevice attach(UsbDevice device, boolean permission)
    {
        // The flag decides whether the shadow manager reports permission as already granted for
        // this device.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public Activity front()
    {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public <T extends Activity> T launch(Class<T> activity_class)
    {
        return launch(new Intent(app, activity_class));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent)
    {
        Class<T> activity_class;
        try
        {
            // The activity class is read from the intent's component, so the intent must name its
            // class explicitly.
            activity_class = (Class<T>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        // As on Android, the activity below pauses, the new one is created and resumed and gets
        // its surfaces, and only then does the one below stop.
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null)
            below.pause();
        ActivityController<T> controller = Robolectric.buildActivity(activity_class, intent).setup();
        stack.push(controller);
        show_surfaces(controller.get());
        if (below != null)
            below.stop();
        return controller.get();
    }

    /** Stops and destroys every activity, from the front down. */
    public void finish_all()
    {
        // Only the front activity is resumed, so it alone is paused and stopped; those below are
        // already stopped and are only destroyed. The 10 ms run lets work posted during
        // destruction execute.
        if (!stack.isEmpty())
            stack.pop().pause().stop().destroy();
        while (!stack.isEmpty())
            stack.pop().destroy();
        run(10);
    }

    /** Keeps the main looper running for the given time, handling started and finished activities. */
    public void run(long ms)
    {
        run_until(() -> false, ms);
    }

    /** Runs until the condition holds, at most the given time; answers whether it held. */
    public boolean run_until(BooleanSupplier condition, long ms)
    {
        // Each step idles the main looper for 5 ms of simulated time and sleeps 5 ms of real time
        // so background threads progress. Simulated time never runs ahead of the wall clock:
        // run(1000) advances the looper by at most about a second. The body runs at least once,
        // and the condition is checked once more after the deadline.
        long end = System.currentTimeMillis() + ms;
        do
        {
            if (condition.getAsBoolean())
                return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            follow_activities();
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is set again so the caller can still see it; the loop itself
                // keeps running until its deadline.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /** The text of MainActivity's status line, or null. */
    public static String status(Activity main)
    {
        ViewGroup status = (ViewGroup) main.findViewById(R.id.status_view);
        // Only the first child of the status container is read; an empty container means no status
        // yet.
        return status.getChildCount() == 0 ? null : ((TextView) status.getChildAt(0)).getText().toString();
    }

    private void follow_activities()
    {
        // One call handles at most one event, either a newly started activity or a finishing front
        // one.
        Activity front = front();
        if (front == null)
            return;
        ShadowActivity shadow = shadowOf(front);
        // getNextStartedActivity takes the intent off the application's queue. The request code
        // from the front activity's shadow is stored on the new activity's intent, with -1 when no
        // result was asked for.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null)
        {
            ShadowActivity.IntentForResult for_result = shadow.getNextStartedActivityForResult();
            int request_code = for_result == null ? -1 : for_result.requestCode;
            launch(started).getIntent().putExtra("phone.request_code", request_code);
        }
        else if (front.isFinishing())
        {
            // The finished activity pauses, the one below restarts, receives the result if its
            // request code is 0 or more, resumes and gets its surfaces again. The finished one
            // stops and is destroyed only after that, in Android's order.
            ActivityController<? extends Activity> done = stack.pop();
            done.pause();
            ActivityController<? extends Activity> below = stack.peek();
            if (below != null)
            {
                below.restart();
                int request_code = front.getIntent().getIntExtra("phone.request_code", -1);
                if (request_code >= 0)
                    shadowOf(below.get()).callOnActivityResult(request_code, shadow.getResultCode(), shadow.getResultIntent());
                below.resume();
                show_surfaces(below.get());
            }
            done.stop().destroy();
        }
    }

    /** Taps a view of the front activity named by its id or by the text it shows, or "back". */
    public void tap(String name)
    {
        Activity front = front();
        if ("back".equals(name))
        {
            // onBackPressed may call finish(); the stack changes on the next run step.
            front.onBackPressed();
            return;
        }
        View root = front.getWindow().getDecorView();
        // getIdentifier answers 0 when no id of that name exists, and the search then falls back
        // to shown text.
        int id = front.getResources().getIdentifier(name, "id", front.getPackageName());
        View view = id != 0 ? root.findViewById(id) : null;
        if (view == null)
            view = find_text(root, name);
        if (view == null)
            throw new IllegalArgumentException("no view " + name + " in " + front.getClass().getSimpleName());
        // A row from find_text was built by the adapter without a parent and has already been
        // clicked as an item.
        if (view.getParent() == null)
            return; // a list row, clicked as a row
        // The tap climbs to the nearest clickable ancestor, such as a clickable layout around a
        // label.
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
    }

    /** Finds a view showing the text; a list row showing it is clicked as a row and returned. */
    static View find_text(View view, String text)
    {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof AdapterView)
        {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int position = 0; position < list.getCount(); position++)
            {
                // Rows are built fresh by the adapter, so rows not on screen are searched too. The
                // first position whose row shows the text is clicked.
                View row = list.getAdapter().getView(position, null, list);
                if (find_text(row, text) != null)
                {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    return row;
                }
            }
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = find_text(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The window shows: each SurfaceView's surface is created. */
    static void show_surfaces(Activity activity)
    {
        show_surfaces(activity.getWindow().getDecorView());
    }

    /**
     * Every callback the app registered on the holder hears surfaceCreated. This happens at launch
     * and again whenever an activity comes back to the front.
     */
    private static void show_surfaces(View view)
    {
        if (view instanceof SurfaceView)
        {
            Screen screen = Shadow.extract(view);
            for (SurfaceHolder.Callback callback : screen.holder.getCallbacks())
                callback.surfaceCreated(screen.holder);
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show_surfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The phone's screen behind a SurfaceView: lockCanvas hands out a canvas on a bitmap of the view's size. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView
    {
        /**
         * Robolectric injects the real view so lockCanvas can size the bitmap from it.
         */
        @RealObject
        SurfaceView view;
        /**
         * getHolder always answers this one holder per view, so the callbacks and the bitmap stay
         * together.
         */
        final Holder holder = new Holder();
        /** Runs in lockCanvas before the surface locks: what happens meanwhile, or a throw, as a lost surface would. */
        static volatile Runnable on_lock;

        @Implementation
        protected SurfaceHolder getHolder()
        {
            return holder;
        }

        public Bitmap bitmap()
        {
            return holder.bitmap;
        }

        public int frames()
        {
            return holder.frames;
        }

        public boolean locked()
        {
            return holder.locked;
        }

        class Holder extends ShadowSurfaceView.FakeSurfaceHolder
        {
            volatile Bitmap bitmap;
            volatile int frames;
            volatile boolean locked;

            @Override
            public synchronized Canvas lockCanvas()
            {
                if (on_lock != null)
                    on_lock.run();
                locked = true;
                int width = Math.max(view.getWidth(), 1), height = Math.max(view.getHeight(), 1);
                // The bitmap is kept while the view's size stays the same, so each new canvas
                // draws over the previous frame's pixels.
                if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                return new Canvas(bitmap);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas)
            {
                // Each post counts one frame; frames() and locked() read these fields from the
                // test thread.
                locked = false;
                frames++;
            }
        }
    }
}
