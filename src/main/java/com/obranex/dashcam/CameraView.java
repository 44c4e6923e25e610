/*
 * Draws camera frames onto a SurfaceView from its own thread. The owner builds the view, which
 * registers for surface callbacks, and then calls start_display to launch run. Each pass of the
 * loop takes the current webcam from the WebcamManager and reads a buffer. It turns that buffer
 * into a bitmap, hands the buffer to the video recorder, and draws the bitmap through a matrix
 * built from the window size, the fullscreen setting and the mirror properties. The surface
 * callbacks set started, which gates drawing, and stop recording when the surface goes away;
 * stop_display ends the loop and detaches the callback.
 */
package com.obranex.dashcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obranex.RosettaStone;

import java.nio.ByteBuffer;

public class CameraView implements SurfaceHolder.Callback, Runnable
{
    /**
     * Render thread created by start_display; stop_display waits for it to exit before releasing
     * the surface view.
     */
    Thread this_thread;
    /** View containing the surface of the camera **/
    private SurfaceView sv = null;
    private SurfaceHolder holder;
    /** Parent context of the view **/
    protected Context context;
    private int winWidth = 0, winHeight = 0;
    /** Webcam manager providing the camera and the video recorder **/
    WebcamManager wm;
    /** Ratio between the shorter and the longer side of the view **/
    float ratio = 0.0f;
    /**
     * Canvas locked from the surface for the frame being drawn; it is only usable between
     * lockCanvas and unlockCanvasAndPost in run.
     */
    Canvas canvas;
    /** Matrices to mirror, scale and position the bitmap
     * on the canvas **/
    Matrix canvas_pos_scale = new Matrix(), mirroring = new Matrix();
    /**
     * Combined transform, mirroring first and then scale and position, rebuilt every frame.
     */
    private Matrix mx_canvas = new Matrix();
    private PropertieAccess pa;
    boolean fullscreen;
    private float scale_x, scale_y;
    /**
     * valid keeps the render loop going, and started turns true once the surface exists; both are
     * volatile because the UI thread writes them while the render thread reads them.
     */
    public volatile boolean valid, started;
    boolean show_fps = false;
    /**
     * Time of the previous call, shared by all instances; it starts at zero, so the first reading
     * comes out near zero.
     */
    private static long fps_time;

    void print_fps(Canvas canvas)
    {
        // Frames per second from the gap since the previous call: a 40 ms gap gives 1/40*1000 =
        // 25.
        float fps = Math.round((1.f / ((float)SystemClock.elapsedRealtime()-fps_time))*1000);
        fps_time = SystemClock.elapsedRealtime();
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(15);
        String fps_out = "FPS: " + fps;
        canvas.drawText(fps_out, 200, 30, paint);
    }

    void stop_display()
    {
        // Clearing valid lets run leave its loop after the current pass.
        valid = false;
        if (this_thread != null)
        {
            // Spins until the render thread exits. valid is cleared again on each pass because run
            // sets it to true when it starts, so a stop issued before the thread got going would
            // otherwise be overwritten.
            while (this_thread.isAlive())
            {
                valid = false;
            }
            RosettaStone.log(RosettaStone.log_level.info, "Camview", "stopped display");
        }
        // The surface view is released only after the thread has exited, since run reads sv every
        // frame.
        holder = sv.getHolder();
        holder.removeCallback(this);
        sv = null;
    }

    void start_display()
    {
        RosettaStone.log(RosettaStone.log_level.info, "camview", "start display");
        this.mirroring = new Matrix();
        this_thread = new Thread(this);
        this_thread.setUncaughtExceptionHandler(new exceptionHandler());
        this_thread.start();
    }

    public CameraView(Context context, SurfaceView sv, WebcamManager webcam_man)
    {
        this.wm = webcam_man;
        this.sv = sv;
        this.context = context;
        this.pa = new PropertieAccess(context, "default.properties");
        // A missing property or any text other than "true" parses to false, which selects the
        // clamped, non-enlarging scaling.
        this.fullscreen = Boolean.parseBoolean(pa.get("fullscreen"));
        started = false;
        holder = sv.getHolder();
        // Registration lets surfaceCreated set started; without it run never draws.
        holder.addCallback(this);
    }

    public void run()
    {
        valid = true;
        Bitmap bmp = null;

        while (valid)
        {
            Webcam cam = wm.get_cam();
            // Without a ready camera or a created surface the pass ends at once and the loop polls
            // again.
            if (cam == null || !started || cam.get_status() != Webcam.status_values.READY)
                continue;

            canvas = sv.getHolder().lockCanvas();
            // lockCanvas returns null when the surface is not available, and the frame is skipped.
            if (canvas == null)
                continue;

            /** Update bitmap **/
            ByteBuffer buf;

            if (cam != null)
            {
                buf = cam.get_buffer();
                bmp = cam.get_image(buf);
                // The same buffer that produced the bitmap goes to the recorder, so recording
                // follows the displayed frames.
                wm.vr.add(buf);
            }

            winWidth = sv.getWidth();
            winHeight = sv.getHeight();
            // ratio is always the shorter side over the longer side, at most 1.
            if(winWidth>winHeight)
                ratio = (float) winHeight/winWidth;
            else
                ratio = (float) winWidth/winHeight;

            if (!this.fullscreen)
            {
                // Factors fill the view width and the height that width implies through ratio.
                // Example: a 1920x1080 view with a 640x480 camera gives ratio 0.5625, scale_x =
                // 1919/640 ≈ 3.0 and scale_y = 1079/480 ≈ 2.25.
                if (winWidth * ratio <= winHeight)
                {
                    scale_x = (winWidth - 1) / (float) cam.getM_width();
                    scale_y = (winWidth * ratio - 1) / (float) cam.getM_height();
                }
                else
                {
                    scale_x = (winHeight *(1/ratio) -1) / (float) cam.getM_width();
                    scale_y = (winHeight - 1) / (float) cam.getM_height();
                }
                // Outside fullscreen the image is not enlarged: when both factors exceed 1, as in
                // that example, the bitmap is drawn at native size. If only one factor exceeds 1,
                // both are kept.
                if (scale_x > 1.0 && scale_y  > 1.0)
                {
                    scale_x = 1.0f;
                    scale_y = 1.0f;
                }
            }
            else
            {
                // Fullscreen uses the same factors without the clamp, so the image may be enlarged
                // and its two axes scaled differently.
                if (winWidth * ratio <= winHeight)
                {
                    scale_x = (winWidth - 1) / (float) cam.getM_width();
                    scale_y = (winWidth * ratio - 1) / (float) cam.getM_height();
                }
                else
                {
                    scale_x = (winHeight *(1/ratio) -1) / (float) cam.getM_width();
                    scale_y = (winHeight - 1) / (float) cam.getM_height();
                }
            }
            canvas_pos_scale.setScale(scale_x, scale_y);
            // Centres the image horizontally and places it 10 pixels from the top; with the
            // clamped example the x offset is (1920 - 640)/2 = 640.
            canvas_pos_scale.postTranslate(Math.round(
                    (winWidth - cam.getM_width()*scale_x)/2.0),
                    10);

            mirroring.reset();
            if (Boolean.parseBoolean(pa.get("mirror_h")))
            {
                // Flipping around x=0 and then shifting by the camera width keeps the mirrored
                // image inside the bitmap's own bounds before it is scaled.
                mirroring.postScale(-1.0f, 1.0f);
                mirroring.postTranslate(cam.getM_width(), 0.0f);
            }
            if (Boolean.parseBoolean(pa.get("mirror_v")))
            {
                mirroring.postScale(1.0f, -1.0f);
                mirroring.postTranslate(0.0f, cam.getM_height());
            }
            mx_canvas.reset();
            // Because of the postConcat order, the mirror acts in camera pixel coordinates and the
            // result is then scaled and positioned.
            mx_canvas.postConcat(mirroring);
            mx_canvas.postConcat(canvas_pos_scale);
            // bmp can be null when get_image yields no image; the canvas is still posted.
            if (bmp != null)
                canvas.drawBitmap(bmp, mx_canvas, null);

            if (show_fps)
                print_fps(canvas);

            // Posted even when the loop has been stopped meanwhile, so the surface is not left locked.
            sv.getHolder().unlockCanvasAndPost(canvas);
        }
        RosettaStone.log(RosettaStone.log_level.info, "Cameraview", "Closing thread");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        RosettaStone.log(RosettaStone.log_level.info, "test", "surface changed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        RosettaStone.log(RosettaStone.log_level.info, "test", "surface created");
        // Unblocks the render loop, which skips every pass until this runs.
        started = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        RosettaStone.log(RosettaStone.log_level.info, "test", "surface destroyed");
        // Stops and closes any recording as soon as the surface goes away, without waiting for
        // stop_display.
        if (wm.vr != null)
        {
            wm.vr.stop_recording();
            wm.vr.close_file();
        }
    }

    /**
     * Installed on the render thread: an exception that ends run is logged and reported as a
     * failure event carrying its message.
     */
    class exceptionHandler implements Thread.UncaughtExceptionHandler
    {
        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            RosettaStone.log(RosettaStone.log_level.error, "Uncaught Handler", e.getMessage());
            RosettaStone.logEvent(RosettaStone.LogEvent.EventType.FAIL_EVENT,
                    new RosettaStone.LogEvent.EventParam<>("Exception", e.getMessage()));
        }
    }
}
