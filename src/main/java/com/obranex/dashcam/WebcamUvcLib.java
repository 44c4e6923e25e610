/*
 * Wraps a native UVC webcam library behind the Webcam base class and turns USB frames into Android
 * bitmaps. open() passes the USB file descriptor to native code and keeps the returned device
 * index, which the later native calls take. start() runs init_bitmap(), which asks the native side
 * for supported modes, saves them to default.properties, picks the mode at res_index and allocates
 * a bitmap and two native-filled frame buffers; it then starts streaming. Callers pair
 * get_buffer(), which copies the latest frame into work_buffer, with get_image(), which turns that
 * copy into the bitmap by JPEG decode or native YUYV conversion. Status is read and written under
 * the instance lock, both frame methods return null unless it is READY, and close() releases
 * native, USB, bitmap and buffer state.
 */
package com.obranex.dashcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDeviceConnection;
import android.widget.Toast;

import com.obranex.RosettaStone;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class WebcamUvcLib extends Webcam
{
    /**
     * Shared by all instances; init_resolutions() fills it only while it is null, so later
     * instances keep the first list read.
     */
    public static ArrayList<int[]> image_resolutions_check;
    /**
     * Each entry is {width, height, frame rate, format ordinal}, rebuilt by get_image_formats();
     * res_index selects one entry.
     */
    private ArrayList<int[]> image_resolutions;

    private Context ctxt;
    /**
     * Upper bound on a frame length that get_buffer() will copy, checked alongside jpeg_buffer_1's
     * capacity.
     */
    private static final int JPEG_BUFFER_SIZE = 5000000;

    private ByteBuffer jpeg_buffer_1 = null;
    private ByteBuffer jpeg_buffer_2 = null;
    /**
     * Callers receive this copy from get_buffer() rather than either buffer the native side writes
     * into.
     */
    private ByteBuffer work_buffer = null;

    public int default_res_index = -1;

    private int usb_filedescriptor = -1;

    private native int libuvcinit();

    private native int libuvccheckformat(int index, int width, int height, int framerate, int format );

    private native int getgamma(int index);

    private native int setsaturation(int index, int value);
    private native int setgamma(int index, int value);
    private native int setcontrast(int index, int value);
    private native int getsaturation(int index);
    private native int getcontrast(int index);

    private native int libuvcopen(int fd, int vid, int pid, String usbfs);

    private native int libuvcclose(int index);

    private native int libuvcstart(int index, int width, int height, int framerate, int format );

    private native int libuvcstop(int index);

    private native int setjpegbuffer(int index, ByteBuffer buffer_one, ByteBuffer buffer_two);
    private native int setbuffercontents(int index, byte filler[], int fill);
    private native int getimageraw(int index, Bitmap cooked_bmp);

    private native int yuv422rgb8888(ByteBuffer yuv_data, int data_len, Bitmap out_data, int width, int height);
    private static native int yuv422yuv420(ByteBuffer in_data, int in_len, ByteBuffer out_data, int out_len, int width, int height);

    private native int[][] getsupporteformats(int which_webcam);

    private native int[] lockgetcurrentjpegbuffer(int index);

    private native int unlockcurrentjpegbuffer(int index, int which_buffer);

    /**
     * Only records the context and requested mode index; the constructor makes no native call,
     * that starts with open().
     */
    public WebcamUvcLib(Context ctxt, int res_index)
    {
        RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "constructor");
        this.ctxt = ctxt;
        this.res_index = res_index;
        set_status(status_values.UNINITIALIZED);
    }

    public boolean init()
    {
        libuvcinit();
        return true;
    }

    boolean is_format_correct()
    {
        RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "is_format_correct");
        boolean ret = true;

        // Any negative native result makes this false; zero and positive results count as a
        // correct format.
        int err = libuvccheckformat(index, getM_width(), getM_height(), getM_framerate(), getFormat().ordinal());

        if (err < 0)
        {
            RosettaStone.log(RosettaStone.log_level.info, "WebcamUvcLib", "format incorrect");
            ret = false;
        }

        return ret;

    }

    // do a test by starting the webcam.
    boolean start_uvc_device(int index, int width, int height, int framerate, pix_format format)
    {
        // The guard tests the device index field set by open(), while the index argument is what
        // the native start receives; a negative native result, or no open device, yields false.
        boolean ret = false;

        if (this.index >= 0)
        {
            int err = libuvcstart(index, width, height, framerate, format.ordinal());

            if (err >= 0)
                return true;
        }

        else ret = false;

        return ret;
    }

    @Override
    boolean start()
    {
        RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvc", "start");
        boolean ret;

// reinit bitmap for the selected resolution

        boolean bitmap_ok = init_bitmap() == result.OK;
        RosettaStone.logEvent(RosettaStone.LogEvent.EventType.DATA_EVENT,
                new RosettaStone.LogEvent.EventParam<Integer>("width", getM_width()),
                new RosettaStone.LogEvent.EventParam<Integer>("height", getM_height()),
                new RosettaStone.LogEvent.EventParam<Integer>("framerate", getM_framerate()),
                new RosettaStone.LogEvent.EventParam<Webcam.pix_format>("format", getFormat()));

        // Runs after init_bitmap() because that call picks m_width, m_height, m_framerate and the
        // format from res_index. A failed init_bitmap() fails the start without it.
        boolean uvc_success = bitmap_ok && start_uvc_device(index, getM_width(), getM_height(), getM_framerate(), getFormat());

        if (uvc_success)
        {
            RosettaStone.log(RosettaStone.log_level.info, "WebcamUvcLib", "Webcam Ready");
            RosettaStone.logEvent(RosettaStone.LogEvent.EventType.STATUS_EVENT,
                    new RosettaStone.LogEvent.EventParam<Integer>("Webcam start", 1));
            // READY is the status that lets get_buffer() and get_image() return data.
            set_status(status_values.READY);
            ret = true;
        }
        else
        {
            RosettaStone.log(RosettaStone.log_level.error, "WebcamUvcLib", "Webcam Error");
            RosettaStone.logEvent(RosettaStone.LogEvent.EventType.STATUS_EVENT,
                    new RosettaStone.LogEvent.EventParam<Integer>("Webcam start", -1));
            set_status(status_values.ERROR);
            ret = false;
            res_index = 0;//failed to act upon our index, reset resolution index of default.
        }

        return ret;
    }

    @Override
    boolean open(int fd, int vid, int pid, String usbfs, UsbDeviceConnection connection)
    {
        RosettaStone.log(RosettaStone.log_level.info, "WebcamUvcLib", "open");
        boolean ret = true;

        // The connection is kept so close() can close it after the native side closes the device.
        this.usb_filedescriptor = fd;
        this.dev_conn = connection;
        // libuvcinit() runs on every open, before the native open call.
        init();

        int idx = libuvcopen(fd, vid, pid, usbfs);
        RosettaStone.logEvent("FD", new RosettaStone.LogEvent.EventParam<Integer>("FD", idx));

        // A negative value is an error code; the index field then keeps its earlier value.
        if (idx < 0)
        {
            RosettaStone.log(RosettaStone.log_level.info, "WebcamUvcLib", "index ERROR: " + idx);
            set_status(status_values.ERROR);
            ret = false;
        }

        else index = idx;

        return ret;

    }

    private void init_resolutions()
    {
        RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "begin init_resolutions()");
        // Keys are tried from suffix 0 upward and reading stops at the first suffix missing either
        // key, so a gap at 2 hides entries 3 and later. A value that is not a decimal integer
        // makes Integer.parseInt throw NumberFormatException out of this method.
        if (image_resolutions_check == null)
        {
            image_resolutions_check = new ArrayList<int[]>();
            PropertieAccess properties = new PropertieAccess(ctxt, "default.properties");

            int i = 0;
            String w_s, h_s; //width string, height string
            String tag = "";
            boolean end = false;
            do
            {
                w_s = properties.get(tag + "resolution_width_" + i);
                h_s = properties.get(tag + "resolution_height_" + i);
                if ((w_s != null) && (h_s != null))
                {
                    int w = Integer.parseInt(w_s);
                    int h = Integer.parseInt(h_s);
                    int[] res = new int[] {w, h};
                    image_resolutions_check.add(res);
                    i++;
                }
                else end = true;
            } while (!end);
        }
    }

    // get webcam format
    ArrayList<int[]> get_image_formats()
    {
        // Rebuilds image_resolutions in place from the native mode table, whose rows hold width,
        // height, a value in column 2 turned into a frame rate, and a format ordinal, then writes
        // each mode to default.properties under its row number.
        RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "begin get_image_formats()");
        PropertieAccess properties = new PropertieAccess(ctxt, "default.properties");

        if (image_resolutions != null) image_resolutions.clear();
        else image_resolutions = new ArrayList<int[]>();

        int res_array[][];


        res_array = getsupporteformats(index);

        int ret;

        for (int i = 0; i < res_array.length; i++)
        {
            int[] width_height_framerate_format = new int[4];

            // Indexing pix_format.values() with the native format value throws
            // ArrayIndexOutOfBoundsException when that value is outside the enum's range.
            pix_format format = pix_format.values()[res_array[i][3]];

            width_height_framerate_format[3] = res_array[i][3];

            switch (format)
            {
                case UVC_FRAME_FORMAT_MJPEG:
                    width_height_framerate_format[0] = res_array[i][0];
                    width_height_framerate_format[1] = res_array[i][1];
                    // Frame rate is 10,000,000 divided by the column-2 value, truncated: 333333
                    // gives 30 and 666666 gives 15. A value of 0 gives float infinity, which the
                    // cast turns into Integer.MAX_VALUE.
                    width_height_framerate_format[2] = (int)(10*1000*1000.0f/res_array[i][2]);
                    ret = 1;
                    break;
                case UVC_FRAME_FORMAT_YUYV:
                    width_height_framerate_format[0] = res_array[i][0];
                    width_height_framerate_format[1] = res_array[i][1];
                    width_height_framerate_format[2] = (int)(10*1000*1000.0f/res_array[i][2]);
                    ret = 1;
                    break;
                // Unknown formats are still kept, with the same conversion, after the warning.
                default:
                    RosettaStone.log(RosettaStone.log_level.warn, "WebcamUvcLib", "unrecognized webcam mode: " +format);
                    width_height_framerate_format[0] = res_array[i][0];
                    width_height_framerate_format[1] = res_array[i][1];
                    width_height_framerate_format[2] = (int)(10*1000*1000.0f/res_array[i][2]);
                    ret = 1;
                    break;
            }

            RosettaStone.log(RosettaStone.log_level.debug, "WebcamUVCGetRes",
                    "idx[" + i + "] ->" +width_height_framerate_format[0] + ":" + width_height_framerate_format[1] + " - " + width_height_framerate_format[2] + " | " + width_height_framerate_format[3]);

            // Every branch sets ret to 1, so every row is added and saved; the property suffix i
            // therefore matches the entry's position in image_resolutions.
            if (ret >= 0){
                image_resolutions.add(width_height_framerate_format);
                properties.set("resolution_width_"+i, Integer.toString(res_array[i][0]));
                properties.set("resolution_height_"+i, Integer.toString(res_array[i][1]));
                properties.set("resolution_format_" + i, Integer.toString(res_array[i][3]));
                properties.set("resolution_framerate_"+i, Integer.toString(width_height_framerate_format[2]));
            }

        }

        // resolution_amount records how many modes were stored, and save() is called once after
        // all rows are set.
        properties.set("resolution_amount", Integer.toString(image_resolutions.size()));
        properties.save();
        return image_resolutions;
    }

    /**
     * Each buffer is allocated only while its field is null. A later call with a larger size keeps
     * the first capacity until close() clears the fields. The two buffers are handed to native
     * code, which fills their arrays; work_buffer stays on the Java side.
     */
    public int set_jpeg_buffers(int buf_size)
    {
        // ByteBuffer.allocate gives heap buffers with backing arrays, which get_buffer() reads
        // through array() and arrayOffset().
        if (jpeg_buffer_1 == null){
            jpeg_buffer_1 = ByteBuffer.allocate(buf_size);
            jpeg_buffer_1.position(0);
            jpeg_buffer_1.put((byte)5);
        }

        if (jpeg_buffer_2 == null)
            jpeg_buffer_2 = ByteBuffer.allocate(buf_size);

        if (work_buffer == null)
            work_buffer = ByteBuffer.allocate(buf_size);


        // Handed to native code on every call, even when all buffers already existed.
        setjpegbuffer(index, jpeg_buffer_1, jpeg_buffer_2);

        return 0;

    }

    // allocate bitmap
    @Override
    result init_bitmap()
    {
        // Order matters: the native mode list must be fetched before res_index can be checked
        // against it, and the bitmap and buffer sizes come from the chosen mode.
        RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "begin init_bitmap");
        result ret = result.OK;

        init_resolutions();

        image_resolutions = get_image_formats();
        if (image_resolutions.size() > 0)
        {
            // An out-of-range res_index, negative or past the last mode, falls back to mode 0
            // instead of failing.
            if ((res_index < 0) || (res_index >= image_resolutions.size()))
            {
                res_index = 0;
                RosettaStone.log(RosettaStone.log_level.warn, "WebcamUvcLib", "Res index out of bounds");
            }

        m_width = image_resolutions.get(res_index)[0];
        m_height = image_resolutions.get(res_index)[1];
        m_framerate = image_resolutions.get(res_index)[2];
            setFormat(pix_format.values()[image_resolutions.get(res_index)[3]]);

        RosettaStone.log(RosettaStone.log_level.info, "WebcamUvcLib", "created bitmap " + m_width + ":"
                + m_height + "\n");
        bmp = Bitmap.createBitmap(m_width, m_height, Bitmap.Config.ARGB_8888);

        bitmap_opt = new BitmapFactory.Options();

        bitmap_opt.inMutable = false;
        // inBitmap lets decodeByteArray in get_image() decode into this bitmap rather than
        // allocate one per frame, when the decoded image is compatible with it.
        bitmap_opt.inBitmap = bmp;
        bitmap_opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            int buf_size = 0;
            switch(getFormat())
            {
                case UVC_FRAME_FORMAT_MJPEG:
                    // Buffer size is a multiple of the pixel count plus one: for 640x480, MJPEG
                    // gets 614401 bytes and YUYV 1536001.
                    buf_size = (m_width * m_height * 2) + 1;
                    break;
                case UVC_FRAME_FORMAT_YUYV:
                    buf_size = (m_width * m_height * 5) + 1;
                    break;
                // An unknown format returns ERROR with the bitmap already created but no buffers
                // set, so start() does not start the device.
                default:
                    RosettaStone.log(RosettaStone.log_level.error, "WebcamUVCLib", "unkonwn format");
                    ret = result.ERROR;
                    return ret;
            }
            set_jpeg_buffers(buf_size);
        }
        else
        {
            RosettaStone.log(RosettaStone.log_level.error, "WebcamUvcLib", "no image resolutions found");
            ret = result.ERROR;
        }
        return ret;
    }

    @Override
    int stop_webcam()
    {
        RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "begin stop_webcam");
        // A negative index means no device was opened, so status goes to ERROR instead of PAUSED;
        // the return value is 0 either way.
        if (index >= 0)
        {
            libuvcstop(index);
            set_status(status_values.PAUSED);
        }

        else
        {
            RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "index not initialized");
            set_status(status_values.ERROR);
        }

        return 0;
    }

    void deinit_bitmap()
    {
        RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "begin deinit_bitmap()");
        // Recycling releases the pixel data right away rather than at garbage collection; null
        // marks that no bitmap exists.
        if (bmp != null)
        {
            bmp.recycle();
            bmp = null;
        }
    }

    @Override
    void close()
    {
        RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "begin close()");
        // DEINITIALIZING first makes get_buffer() and get_image() return null while resources are
        // released.
        set_status(status_values.DEINITIALIZING);

        if (index >= 0) libuvcclose(index);

        if (dev_conn != null)
            dev_conn.close();

        deinit_bitmap();


        // Dropping the buffers lets the next set_jpeg_buffers() allocate at the size of the next
        // chosen mode.
        jpeg_buffer_1 = null;
        jpeg_buffer_2 = null;

        work_buffer = null;

        set_status(status_values.UNINITIALIZED);
    }

    public void set_buffer_contents(byte[] contents, int len)
    {
        setbuffercontents(index, contents, len);
    }

    @Override
    public ByteBuffer get_buffer()
    {
        ByteBuffer ret = null;
        // Returns null unless READY. Otherwise it returns work_buffer even when no new frame was
        // copied, so a rejected length leaves the previous frame's bytes and limit in place.
        if (get_status() != status_values.READY) return ret;

        int cur_buf;
        ret = work_buffer;

        int ret_array[];
        // Element 0 is read as the buffer number (1 or 2) and element 1 as the frame length in
        // bytes.
        ret_array = lockgetcurrentjpegbuffer(index);
        if (ret_array != null)
        {
            cur_buf = ret_array[0];
            int length = ret_array[1];
            // A length is copied only when it is positive, below JPEG_BUFFER_SIZE and below
            // jpeg_buffer_1's capacity: with 640x480 MJPEG buffers of 614401 bytes, frames of 1 to
            // 614400 bytes pass.
            if ((length > 0) && (length < JPEG_BUFFER_SIZE) && (length < jpeg_buffer_1.capacity()))
            {
                work_buffer.clear();
                if (cur_buf == 1)
                {
                    jpeg_buffer_1.rewind();
                    work_buffer.put(jpeg_buffer_1.array(), jpeg_buffer_1.arrayOffset(), length);
                }

                if (cur_buf == 2)
                {
                    jpeg_buffer_2.rewind();
                    work_buffer.put(jpeg_buffer_2.array(), jpeg_buffer_2.arrayOffset(), length);

                }
                // After the put, position and limit both equal length; get_image() uses position()
                // for MJPEG and limit() for YUYV, so both see the frame size.
                work_buffer.limit(length);
            }
            else {RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "length did not match: " + length);}
            // Unlock runs for every non-null result, including rejected lengths, so each
            // lockgetcurrentjpegbuffer() result is matched by one unlock call.
            unlockcurrentjpegbuffer(index, cur_buf);
        }
        else
        {
            RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "ret array empty");
            // A null result sets ERROR, so later get_buffer() and get_image() calls return null
            // until status changes.
            set_status(status_values.ERROR);
        }
        return ret;
    }

    public static void get_yuv420image(ByteBuffer yuvbuffer, ByteBuffer out_buffer, int width, int height)
    {
        if ((yuvbuffer == null) || (!yuvbuffer.isDirect())) RosettaStone.log(RosettaStone.log_level.error, "yuv420image", "input NULL");

        // The native call gets each buffer's whole backing-array length, not its position or
        // limit.
        yuv422yuv420(yuvbuffer, yuvbuffer.array().length, out_buffer, out_buffer.array().length, width, height);
    }


    @Override
    public Bitmap get_image(ByteBuffer yuv_buffer )
    {
        // Both cases fill the bmp field created by init_bitmap(): the MJPEG path decodes into it
        // through bitmap_opt.inBitmap, and the YUYV path has native code write the RGB pixels into
        // it.
        if (get_status() != status_values.READY) return null;
        if (yuv_buffer == null) return null;

        switch (format)
        {
            case UVC_FRAME_FORMAT_MJPEG:
                try
                {
                    bmp = BitmapFactory.decodeByteArray(yuv_buffer.array(), yuv_buffer.arrayOffset(), yuv_buffer.position(), bitmap_opt);
                } catch (Exception e)
                {
                    RosettaStone.log(RosettaStone.log_level.error, "WebcamUvcLib", "problem: " + e.getMessage());
                }

                break;
            case UVC_FRAME_FORMAT_YUYV:

                yuv422rgb8888(yuv_buffer, yuv_buffer.limit(), bmp, bmp.getWidth(), bmp.getHeight());

                break;

            default:
                RosettaStone.log(RosettaStone.log_level.error, "bitmap callback", "Got unknown format:"+format.name());
        }

        return bmp;
    }

    @Override
    void take_picture(Context context, String pic_name)
    {
        RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcLib", "begin take_picture()");
        // Writes the bitmap last produced by get_image(), or the blank one from init_bitmap(), as
        // JPEG at quality 90; try-with-resources closes the file on both paths. A null bmp or
        // unwritable path lands in the catch, which shows the failure toast and logs -1.
        try (FileOutputStream out = new FileOutputStream(pic_name))
        {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            RosettaStone.logEvent(RosettaStone.LogEvent.EventType.SELECT_EVENT,
                    new RosettaStone.LogEvent.EventParam<Integer>("take_picture", 1));
            Toast.makeText(context, "Saved image: " + pic_name, Toast.LENGTH_SHORT).show();
        }

        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context, "Failed to save image: " + pic_name, Toast.LENGTH_SHORT).show();
            RosettaStone.logEvent(RosettaStone.LogEvent.EventType.SELECT_EVENT,
                    new RosettaStone.LogEvent.EventParam<Integer>("take_picture", -1));

        }

    }

    @Override
    int get_video_parameter(video_parameter param)
    {
        // Parameters other than GAMMA and CONTRAST return -1 without a native call; GAMMA reads
        // the native saturation value, matching set_video_parameter().
        int ret_value = -1;


        switch(param)
        {
            case GAMMA:
                ret_value = getsaturation(index);
                break;

            case CONTRAST:
                ret_value = getcontrast(index);
                break;

            default:
                break;

        }

        RosettaStone.log(RosettaStone.log_level.info, "get video param"+param.name(), "ret: "+ret_value);

        return ret_value;
    }

    @Override
    int set_video_parameter(video_parameter param, int value)
    {
        int ret_value = -1;

        switch(param)
        {
            case GAMMA:
                // GAMMA maps to the native saturation setter. The method returns the requested
                // value, or the native error when the set fails.
                ret_value = setsaturation(index, value);
                break;

            case CONTRAST:
                ret_value = setcontrast(index, value);
                break;

            default:
                break;
        }

        RosettaStone.log(RosettaStone.log_level.info, "set video param"+param.name(), "ret: "+ret_value);

        return ret_value < 0 ? ret_value : value;
    }

    /**
     * Both status accessors synchronize on this instance, so a status set on one thread, such as
     * ERROR from get_buffer(), is seen by another thread's next check.
     */
    @Override
    public synchronized status_values get_status()
    {
        return status;
    }

    @Override
    public synchronized void set_status(status_values new_status)
    {
        status = new_status;
        RosettaStone.log(RosettaStone.log_level.debug, "WebcamUvcSetStatus", "setting status "+new_status.name());
    }

}
