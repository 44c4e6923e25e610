/*
 * Drives a UVC webcam through native methods addressed by a device node and a webcam index,
 * turning its frames into one reused Android bitmap. The constructor reads "default.properties" to
 * choose MJPEG or YUYV and loads the configured resolution list into a static list shared by all
 * instances. start must run before any frames are read: it checks the node, initialises the native
 * camera, keeps only the resolutions the camera accepts, sizes the bitmap, sets the pixel format,
 * opens the camera and starts streaming. get_image then refreshes bmp on each call while valid
 * stays true, and close stops streaming and recycles the bitmap.
 */
package com.obranex.dashcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDeviceConnection;
import android.widget.Toast;

import com.obranex.RosettaStone;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class WebcamKernel extends Webcam
{

        // Constructor

    public  WebcamKernel ( String dev_node, int idx, int res_index, Context ctxt )
        {
            super ( );
            this.ctxt = ctxt ;
            device_node = dev_node ;
            webcam_index = idx ;
            default_res_index = res_index ;
            valid = false ;
            init_resolutions ( ) ;

            // ctxt is assigned before init_resolutions runs because the resolution list is also
            // read through it; a "motion_jpeg" value that is missing or not "true" parses to false
            // and selects YUYV.
            PropertieAccess props = new PropertieAccess ( ctxt, "default.properties" ) ;
            boolean motion_jpeg = Boolean.parseBoolean ( props.get ( "motion_jpeg" ) ) ;
            if ( motion_jpeg ) {
                format = pix_format.UVC_FRAME_FORMAT_MJPEG ;
            } else {
                format = pix_format.UVC_FRAME_FORMAT_YUYV ;
            }
        }

        /* Variables */

    private static final String [] DRIVER_WHITELIST = {
        "uvcvideo",
    };
    /**
     * is_webcam looks for this number followed by a comma in the "ls -al" listing, where a
     * character device shows its major and minor numbers.
     */
    private final static int WEBCAM_DRIVER_MAJOR = 81 ;

    /**
     * Static, so it is filled from the properties only by the first instance in the process; later
     * instances reuse it unchanged.
     */
    public static ArrayList<int[]> image_resolutions_check ;
    /**
     * The subset of image_resolutions_check that the camera accepts in the current format;
     * default_res_index indexes this filtered list, not the configured one.
     */
    private ArrayList<int[]> image_resolutions ;
    private Context ctxt ;
    private boolean valid ;
    /**
     * Receives one compressed MJPEG frame from the native layer before it is decoded into bmp.
     */
    private ByteBuffer jpeg_buffer ;
    public int default_res_index = -1 ;
    private String device_node ;
    private int webcam_index ;

        /* Initialisation & setup */

    static String[] get_webcam_node() {

        // Stays null when no UVC driver is reported, so callers must handle a null array.
        String node_strings[] = null ;
        if ( hasuvcvideo ( ) == 0 ) {
            node_strings = finddevicessysfs () ;
        } else {
            RosettaStone.log( RosettaStone.log_level.error, "Get Webcams", "Device has no UVC driver" ) ;
        }
        return ( node_strings ) ;
    }

    /**
     * Reads resolution_width_N and resolution_height_N pairs from N = 0 upward and stops at the
     * first index where either key is missing; with keys for 0 and 1 only, it stores two entries
     * and ends at N = 2.
     */
    private void init_resolutions ( ) {

            // Sanity check
        if ( image_resolutions_check != null )
            return ;

            // Read out resolution possibilities
        image_resolutions_check = new ArrayList<int[]>() ;
        String w_s, h_s ;
        int i = 0, w, h ;
        boolean done = false;
        PropertieAccess pa = new PropertieAccess ( ctxt, "default.properties" ) ;
        do {
            w_s = pa.get ( "resolution_width_" + i ) ;
            h_s = pa.get ( "resolution_height_" + i ) ;
            if ( w_s != null && h_s != null ) {
                // A non-numeric value throws NumberFormatException out of the constructor.
                w = Integer.parseInt ( w_s ) ;
                h = Integer.parseInt ( h_s ) ;
                int [] res = { w, h } ;
                image_resolutions_check.add( res ) ;
                i++ ;
            } else {
                done = true ;
            }
        }
        while ( !done ) ;
    }

    @Override
    result init_bitmap ( ) {

            // Default res index loaded
        image_resolutions = get_image_formats ( ) ;
        // An empty list means the camera accepted none of the configured sizes in this format;
        // start reacts to the ERROR by trying the other format.
        if ( image_resolutions.size ( ) > 0 ) {
            m_width = image_resolutions.get( default_res_index ) [ 0 ] ;
            m_height = image_resolutions.get( default_res_index ) [ 1 ] ;
            RosettaStone.log ( RosettaStone.log_level.info, "constructor", "created bitmap " + m_width + ":" + m_height + "\n" ) ;
            // The bitmap is created once at the chosen size; get_image fills or decodes into it,
            // so its size must match what open passes to the native camera.
            bmp = Bitmap.createBitmap ( m_width, m_height, Bitmap.Config.ARGB_8888 ) ;
            // jpeg buffer for image data in JPEG format
            jpeg_buffer = ByteBuffer.allocateDirect ( 2000000 ) ;
            return ( result.OK ) ;
        } else {
            return ( result.ERROR ) ;
        }
    }

    /**
     * Called from close, so the bitmap is released whenever the camera is closed and must be
     * recreated by init_bitmap before reuse.
     */
    void deinit_bitmap ( ) {

            // only delete if present
        if ( bmp != null ) {
            bmp.recycle() ;
            bmp = null ;
        }
    }

    // Implementation of API class
    @Override
    int stop_webcam ( ) {
        close ( );
        return ( 0 ) ;
    }

    @Override
    boolean start ( ) {

        boolean ret ;
        try {
            // If the check throws, both exceptions are only logged and start goes on to init; only
            // a clean false result stops it here.
            if ( !is_webcam ( device_node ) )
                return false ;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            RosettaStone.log( RosettaStone.log_level.info, "Webcamkernel", "is_webcam fail IOEXCEPTION" ) ;
            e.printStackTrace();
        }

        // A failed native init or a driver outside DRIVER_WHITELIST ends start with valid false,
        // and no bitmap is made.
        if ( init ( device_node, webcam_index ) != result.OK ) {
            ret = valid = false ;
        } else {
            // If the configured format leaves no usable resolution, the format is swapped once and
            // the list is queried again; for example, MJPEG with no match becomes YUYV.
            if ( init_bitmap () != result.OK ) {    // Bitmap init fail, try other pixel format
                if ( format == pix_format.UVC_FRAME_FORMAT_MJPEG ) {
                    format = pix_format.UVC_FRAME_FORMAT_YUYV ;
                } else {
                    format = pix_format.UVC_FRAME_FORMAT_MJPEG ;
                }
                if ( init_bitmap () != result.OK ) {  // Bitmap 2nd init also failed, way out...
                    RosettaStone.log( RosettaStone.log_level.info, "Webcamkernel", "init bitmap fail" ) ;
                    ret = valid = false ;
                    close ( webcam_index ) ;
                    return ret ;
                }
            }
            // The native side is told 1 for MJPEG and 0 for YUYV, after any fallback, so it
            // streams in the format the bitmap was sized for.
            if ( format == pix_format.UVC_FRAME_FORMAT_MJPEG ) {
                setpixformat ( 1, webcam_index ) ;
                setfield ( 1, webcam_index ) ;
                RosettaStone.log( RosettaStone.log_level.info, "Webcamkernel", "format UVC_FRAME_FORMAT_MJPEG" ) ;
            } else {
                setpixformat ( 0, webcam_index ) ;
                setfield ( 0, webcam_index ) ;
                RosettaStone.log( RosettaStone.log_level.info, "Webcamkernel", "format UVC_FRAME_FORMAT_YUYV" ) ;
            }

            // inBitmap = bmp with inMutable makes MJPEG decoding reuse the existing bitmap instead
            // of allocating a new one per frame.
            bitmap_opt = new BitmapFactory.Options ( ) ;
            bitmap_opt.inMutable = true ;
            bitmap_opt.inBitmap = bmp ;
            bitmap_opt.inPreferredConfig = Bitmap.Config.ARGB_8888 ;
            bitmap_opt.inDither = false ;

            // open uses m_width and m_height set by init_bitmap, so this step must follow the
            // bitmap setup.
            if ( open() != result.OK ) {
                RosettaStone.log(RosettaStone.log_level.info, "Webcamkernel", " failed" + device_node);
                ret = valid = false;
                close();
            } else {
                // Request webcam to start streaming
                startcamera ( webcam_index ) ;
                ret = valid = true ;
            }
        }

        return ( ret ) ;
    }

    boolean is_started ( ) {
        return ( false ) ;
    }

    // A device node belongs to a webcam if its major number is the video driver's
    boolean is_webcam ( String fileName ) throws InterruptedException, IOException {

        boolean ret = false ;
        // Lists the node with "ls -al" so the device numbers can be read from its text output.
        String[] cmd = {"ls", "-al", fileName } ;
        Process p = Runtime.getRuntime().exec( cmd );
        InputStream is = p.getInputStream();

            // Prepare for printing output
        InputStreamReader bis = new InputStreamReader(is) ;
        // Waits for ls to exit before reading, and reads at most 1024 characters of its output in
        // one call.
        int exit_code = p.waitFor();

        if ( exit_code == 0 ) {   // If cmd completed normally, read and parse results
            char buffer[] = new char[1024] ;
            bis.read( buffer );
            String strg = String.copyValueOf( buffer );
            strg = strg.trim() ;
            RosettaStone.log(RosettaStone.log_level.debug, "iswebcam", "ls -al " + strg);
            if ( strg.contains( WEBCAM_DRIVER_MAJOR + "," ) ) {
                ret = true ;
            }
        }
        p.destroy();
        return ( ret ) ;
    }

    @Override
    int get_video_parameter ( video_parameter param ) {
        return ( 0 ) ;
    }

    @Override
    int set_video_parameter ( video_parameter param, int value ) {
        return ( 0 ) ;
    }

        // Take bitmap and save it to file
    @Override
    void take_picture ( Context ctxt, String filename ) {

        // try-with-resources closes the stream on both paths; any exception, including a null bmp,
        // is shown as a failure toast.
        try ( FileOutputStream out = new FileOutputStream ( filename ) ) {
            // Writes JPEG at quality 90.
            bmp.compress ( Bitmap.CompressFormat.JPEG, 90, out ) ;
            Toast.makeText ( ctxt, "Saved image: " + filename, Toast.LENGTH_SHORT ).show ( ) ;
        } catch ( Exception e ) {
            e.printStackTrace ( ) ;
            Toast.makeText ( ctxt, "Failed to save image: " + filename, Toast.LENGTH_SHORT ).show ( ) ;
        }
    }

    // Keep the configured resolutions the camera supports in the current format
    ArrayList<int[]> get_image_formats ( ) {

        // Starts at -1, so a resolution is kept only when a query for the current format returns
        // zero or more.
        int ret = -1 ;
        if ( image_resolutions != null ) {
            image_resolutions.clear( ) ;
        } else {
            image_resolutions = new ArrayList<int[]>( ) ;
        }
        // Each configured size is probed with the native query matching the current format: raw
        // for YUYV, JPEG for MJPEG.
        for ( int i = 0 ; i < image_resolutions_check.size ( ) ; i++ ) {
            int [] width_height = image_resolutions_check.get(i);
            switch ( format ) {
            case UVC_FRAME_FORMAT_YUYV:
                ret = querypixelformatsraw ( webcam_index, width_height[0], width_height[1] ) ;
                break ;
            case UVC_FRAME_FORMAT_MJPEG:
                ret = querypixelformatsjpeg ( webcam_index, width_height[0], width_height[1] ) ;
                break ;
            }
            if ( ret >= 0 ) {
                image_resolutions.add( width_height ) ;
            }
        }
        return ( image_resolutions ) ;
    }

    @Override
    void close ( ) {
        stopcamera ( webcam_index ) ;
        close ( webcam_index ) ;
        deinit_bitmap ( ) ;
    }

    @Override
    public ByteBuffer get_buffer ( ) {
        return null ;
    }

    public Bitmap get_image ( ) {

        int img_size = 0 ;
        // After a failed read valid stays false, and later calls return the last bitmap without
        // fetching new frames.
        if ( valid ) {
            switch ( format ) {
            case UVC_FRAME_FORMAT_YUYV:
                if ( getimageraw ( webcam_index , bmp ) < 0 ) {
                    valid = false ;
                }
                break ;
            case UVC_FRAME_FORMAT_MJPEG:
                // The native call returns the JPEG byte count or a negative error; only the first
                // img_size bytes are decoded.
                img_size = getimageMJPEG ( webcam_index, jpeg_buffer ) ;
                if ( img_size < 0 ) {
                    valid = false ;
                } else {
                    bmp = BitmapFactory.decodeByteArray ( jpeg_buffer.array ( ), 0, img_size, bitmap_opt ) ;
                }
                break ;
            }
        }
        return ( bmp );
    }

    @Override
    Bitmap get_image ( ByteBuffer buffer ) {
        return null;
    }

    /* Android init functions */

    @Override
    boolean open ( int fd, int vid, int pid, String path, UsbDeviceConnection connection ) {
        return false ;
    }

    // Opens the camera at the current width and height
    public result open ( ) {

        // A negative native result is mapped to ERROR and zero or more to OK.
        int ret = opencamera ( m_width, m_height, webcam_index ) ;
        if ( ret < 0 ) {
            return result.ERROR ;
        } else {
            return result.OK ;
        }
    }

    /**
     * Succeeds only if initcamera returns a positive value and the device's driver type matches a
     * whitelisted name.
     */
    private result init (String file, int index) {

        int ret = initcamera( file, index ) ;
        if ( ret > 0 ) {

                // Driver white-list
            for ( String driver : DRIVER_WHITELIST ) {
                // querytype returning 0 for a driver name counts as a match; the first match
                // returns OK.
                if ( querytype ( driver, webcam_index ) == 0 )
                    return result.OK ;
            }
            return result.ERROR ;
        } else {
            return result.ERROR ;
        }
    }

    @Override
    protected void set_status ( status_values val ) {

    }

    private native static int hasuvcvideo ( ) ;
    private native int querytype ( String type, int index ) ;
    private native static String [] finddevicessysfs ( ) ;
    private native int initcamera ( String s, int index ) ;
    private native int startcamera ( int index ) ;
    private native int stopcamera ( int index ) ;
    private native int opencamera ( int width, int height, int index ) ;
    private native int querypixelformatsraw ( int index, int width, int height ) ;
    private native int querypixelformatsjpeg ( int index, int width, int height ) ;
    private native int setpixformat ( int format, int index ) ;
    private native int setfield ( int format, int index ) ;
    /**
     * Fills the given bitmap directly from a raw frame; a negative return marks the camera invalid
     * in get_image.
     */
    private native int getimageraw ( int index, Bitmap bmp ) ;
    private native int getimageMJPEG ( int index, ByteBuffer buffer ) ;
    private native void close ( int index ) ;

    @Override
    status_values get_status ( ) {
        return null ;
    }
}
