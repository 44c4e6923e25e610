/*
 * Owns the app's single UVC-library camera and a watchdog timer through static fields, so all
 * WebcamManager instances share one camera, one UsbAccess task and one watchdog. The first
 * constructor call starts the watchdog; start_webcam creates or resumes the camera, and
 * close_all_webcams releases the camera and cancels the watchdog so that a later constructor call
 * creates a new one. Every 500 ms the watchdog reads the camera status: it reports Running on
 * READY, hands an UNINITIALIZED camera to a UsbAccess task for setup, and closes the camera on
 * ERROR.
 */
package com.obranex.dashcam;

import android.content.Context;
import android.os.AsyncTask;

import com.obranex.RosettaStone;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class WebcamManager {

    /* Variables */

    static Context ctxt = null ;
    // Videorecorder
    VideoRecorder vr;
    // TimerTask wd used as watchdog for the webcam
    private static TimerTask wd = null;
    private static Timer watchdog_timer = null;
    private static UsbAccess usbaccess = null;
    private WebcamKernel cam_kernel ;
    private static WebcamUvcLib cam_uvclib = null ;

    public WebcamUvcLib get_uvc_cam () {
        return ( cam_uvclib ) ;
    }

    /**
     * The kernel camera takes precedence when both are set; null means no camera has been created.
     */
    Webcam get_cam ( ) {

        if ( cam_kernel != null ) {
            return ( cam_kernel ) ;
        } else if ( cam_uvclib != null ) {
            return ( cam_uvclib ) ;
        } else {
            return ( null ) ;
        }
    }

    /* Initialisation functions */

    public static int get_res_index ( ) {
        // Reads "resolution_index" through get_failsafe and parses it; a non-numeric value throws
        // NumberFormatException, which the watchdog catches and logs.
        PropertieAccess props = new PropertieAccess( ctxt, "default.properties" ) ;
        return Integer.parseInt ( props.get_failsafe ( "resolution_index" ) ) ;
    }

    public WebcamManager ( Context c ) {
        ctxt = c ;

        // wd is static, so only the first manager creates the timer; it becomes null again only in
        // close_all_webcams.
        if ( wd == null ) {
            wd = new WebcamWatchdog ( );
            watchdog_timer = new Timer();
            // The first check runs after 1000 ms and then every 500 ms on the Timer's thread.
            watchdog_timer.schedule(wd, 1000, 500);
        }

    }

    public void init_videorecorder() {
        vr = new VideoRecorder ( ctxt);
    }

    public synchronized int start_webcam ( int res_index ) {

        // The camera is created once with the requested index; later calls ignore res_index and
        // only resume a PAUSED camera.
        if ( cam_uvclib == null ) {
            cam_uvclib = new WebcamUvcLib ( ctxt, res_index ) ;
        }
        if ( cam_uvclib.get_status ( ) == Webcam.status_values.PAUSED ) {
            cam_uvclib.start ( ) ;
        }
        return 0 ;
    }

    synchronized void stop_all_webcams ( ) {

        if ( cam_uvclib != null ) {
            cam_uvclib.stop_webcam ( ) ;
        }
    }

    synchronized void close_all_webcams ( ) {

        if ( cam_uvclib != null ) {
            cam_uvclib.close ( ) ;
            cam_uvclib = null ;
        }
        // Receivers are unregistered even when no camera exists.
        UsbAccess.unregister_receivers ( ctxt ) ;


        // Cancelling both the task and its timer and clearing wd lets a later WebcamManager
        // constructor schedule a fresh watchdog.
        if ( wd != null ) {
            wd.cancel ( ) ;
            watchdog_timer.cancel ( ) ;
            wd = null ;
        }
    }

    /*************************************************************************
    ** Watchdog class :
    ** will observe the well functionning of the camera
    * **********************************************************************/
    static class WebcamWatchdog extends TimerTask{

        /**
         * A single permit, taken with tryAcquire, so a tick that finds another check still running
         * skips its work instead of waiting.
         */
        private final static Semaphore singleton = new Semaphore( 1 ) ;

        @Override
        public void run() {
            synchronized (singleton) {
                if ( singleton.tryAcquire( ) ) {

                    if ( cam_uvclib != null ) {
                        try {

                        // Resync the camera's resolution index with the stored setting

                        if ( cam_uvclib.res_index != get_res_index ( ) && cam_uvclib.get_status() == Webcam.status_values.READY ) {
                            // Only a READY camera is updated; the mismatch is recorded as a fail
                            // event with the new index.
                            cam_uvclib.res_index = get_res_index ( ) ;
                            RosettaStone.logEvent(RosettaStone.LogEvent.EventType.FAIL_EVENT, new RosettaStone.LogEvent.EventParam<>("res_idx_mismatch_uvc", cam_uvclib.res_index));
                        }
                            // Exceptions from these status checks are caught below, so the permit
                            // release after them is still reached.
                            switch ( cam_uvclib.get_status() ) {
                                case READY:
                                    RosettaStone.log(RosettaStone.log_level.debug, "WebcamWatchdog", "Ready");
                                    RosettaStone.logEvent(RosettaStone.LogEvent.EventType.STATUS_EVENT, new RosettaStone.LogEvent.EventParam<>("WebcamWatchdog", "Ready"));
                                    StatusReporter.set_status(StatusReporter.status_modes.Running);
                                    break;
                                case UNINITIALIZED:
                                    RosettaStone.log(RosettaStone.log_level.info, "WebcamWatchdog", "Uninitialized");
                                    // On UNINITIALIZED, a UsbAccess task is given the camera to
                                    // set it up, unless the last one has not finished.
                                    if (usbaccess == null || usbaccess.getStatus() == AsyncTask.Status.FINISHED) {
                                        // A new task starts only when none exists or the previous
                                        // one has finished, because an AsyncTask instance can run
                                        // once and overlapping setups would share the same camera.
                                        usbaccess = new UsbAccess(ctxt);
                                        usbaccess.execute(cam_uvclib);
                                    }
                                    break;
                                case ERROR:
                                    RosettaStone.log(RosettaStone.log_level.info, "WebcamWatchdog", "Error");
                                    RosettaStone.logEvent(RosettaStone.LogEvent.EventType.FAIL_EVENT, new RosettaStone.LogEvent.EventParam<>("WebcamWatchdog", "Error"));
                                    StatusReporter.set_status(StatusReporter.status_modes.Error);
                                    // Closing here relies on the camera leaving ERROR, after which
                                    // later ticks react to whatever status close produces.
                                    cam_uvclib.close();
                                    break;
                                default:
                                    RosettaStone.log(RosettaStone.log_level.info, "WebcamWatchdog", "Default " + cam_uvclib.get_status().name());
                                    break;
                            }
                        } catch ( Exception e ) {
                            RosettaStone.log( RosettaStone.log_level.info, "WebcamWatchdog", "Exception" ) ;
                        }

                    }
                    // Released only on the path that acquired the permit, ready for the next tick.
                    singleton.release( ) ;
                }
            }
        }
    }
}
