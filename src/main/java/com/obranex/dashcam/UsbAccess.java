/*
 * Finds attached USB devices on a background thread and hands one to a Webcam. It opens the
 * device, claims every interface, and passes the connection's file descriptor, the vendor and
 * product ids and the device name to Webcam.open, starting capture when that call succeeds.
 * Devices that already have permission are opened directly in doInBackground. For the others it
 * requests permission, and the registered broadcast receiver repeats the same open-and-start path
 * when the answer arrives. Status moves to INITIALIZING for each device and back to UNINITIALIZED
 * when opening fails or permission is denied.
 */
package com.obranex.dashcam;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obranex.RosettaStone;
import com.obranex.RosettaStone.log_level;
import com.obranex.dashcam.Webcam.status_values;

import java.util.HashMap;
import java.util.Iterator;

public class UsbAccess extends AsyncTask<Webcam, Void, Integer> {
	public boolean started;

    private static final String DEFAULT_USBFS = "/dev/bus/usb";
    
	private UsbManager mUsbManager;
	/**
	 * Static, so every instance shares it, and each successful openDevice overwrites it.
	 */
	private static UsbDeviceConnection connection;
	/**
	 * The same action string labels the PendingIntent and the receiver's IntentFilter, which is
	 * how permission answers reach mUsbReceiver.
	 */
	final String ACTION_USB_PERMISSION = "com.obranex.usb.USB_PERMISSION";
	PendingIntent mPermissionIntent ;
	 
	private Context ctxt;
	private Webcam webcam_uvc;
	
	/**
	 * Static so that unregister_receivers can remove it without holding an instance.
	 */
	public static BroadcastReceiver mUsbReceiver = null;
	
	public UsbAccess(Context context)
	{
		ctxt = context;
	}

	protected Integer doInBackground(Webcam... webcam) {
		// Returns -1 when no argument array is passed; only the first Webcam in the array is used.
		if(webcam == null)
		{
			return -1;
		}

		webcam_uvc = webcam[0];

		// handles the answer to a permission request for a device
        mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	
        	RosettaStone.log(log_level.info,"Usb_Runnable","usb accesss on receive");
        	// The receiver acts only while the webcam is INITIALIZING, which doInBackground sets
        	// before opening a device or requesting permission; a broadcast that arrives in any
        	// other state is ignored.
        	if(webcam_uvc.get_status() != status_values.INITIALIZING)
        	{
        		
        	} else 
        	{
	            String action = intent.getAction();
	
	            if (ACTION_USB_PERMISSION.equals(action))
	            {
	                // Locks the receiver object, so concurrent onReceive calls on it run one at a
	                // time.
	                synchronized (this) 
	                {
	                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                    
	                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
	                    {
	                        if(device != null)
	                        {
								connection = mUsbManager.openDevice(device);

								if (connection != null)
								{
									for(int intf = 0; intf < device.getInterfaceCount(); intf++)
									{

										connection.claimInterface(device.getInterface(intf),true);
										// A zero-length control transfer with all fields zero. A
										// negative result is only logged, and the device is still
										// handed to the webcam.
										if(connection.controlTransfer(0,//requestType,
												0,//request,
												0,//value,
												0,//index,
												null,//buffer,
												0,//length,
												0) < 0)
										{
												RosettaStone.log(log_level.debug,"Usb_Runnable", "NOT A VALID USB DEVICE");
										}
									}
			
									int fd = connection.getFileDescriptor();
									RosettaStone.log(log_level.debug, "Usb_Runnable","FD: " + fd);
									
									if(webcam_uvc.open(fd,device.getVendorId(), device.getProductId(), getUSBFSName(device),connection))
									{
										webcam_uvc.start();
										unregister_receivers(ctxt);
									}
									
								}
								else
								{
									RosettaStone.log(log_level.error, "Usb_Runnable","connection null");
									webcam_uvc.close();
									webcam_uvc.set_status(status_values.UNINITIALIZED);
								}
	                        }
	                    }
	                    else
	                    {
	                        RosettaStone.log(log_level.debug,"Usb_Runnable","permission denied for accessory " + device);
	                		webcam_uvc.set_status(status_values.UNINITIALIZED);
	                    }
	                }
	            
	                // Runs after a grant and after a denial alike, so the receiver is dropped
	                // after the first permission answer. When a successful start has already
	                // unregistered it, the second attempt is caught and logged inside
	                // unregister_receivers.
	                unregister_receivers(ctxt);
	            }
        	}
        }

    	};
    	
		
		RosettaStone.log(log_level.info,"UsbAccess","started usb access");
        // UsbManager fires this broadcast with the permission answer for the requested device.
        mPermissionIntent = PendingIntent.getBroadcast(ctxt, 0, new Intent(ACTION_USB_PERMISSION), 0);

		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		try{
			// A failed registration is only logged, and any permission answers that follow then go
			// unhandled.
			ctxt.registerReceiver(mUsbReceiver, filter);
		}
		catch(Exception e)
		{
			RosettaStone.log(log_level.warn,"Usb_Runnable","register receiver failed");
		}
		
		mUsbManager = (UsbManager)ctxt.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		
		RosettaStone.log(log_level.debug,"UsbAccess","devices: " + deviceList.size());
		
		// Each device is tried in turn until one opens and starts, and the status is set to
		// INITIALIZING before every attempt.
		while (deviceIterator.hasNext()) 
		{
			UsbDevice device = deviceIterator.next();
			
			webcam_uvc.set_status(status_values.INITIALIZING);
			
			RosettaStone.log(log_level.debug,"UsbAccess", "name: " + device.getDeviceName());
			
			if(mUsbManager.hasPermission(device))
			{
				connection = mUsbManager.openDevice(device);
				if (connection != null)
				{
					for(int j = 0; j < device.getInterfaceCount(); j++){

						connection.claimInterface(device.getInterface(j),true);
						if(connection.controlTransfer(0,//requestType,
								0,//request,
								0,//value,
								0,//index,
								null,//buffer,
								0,//length,
								100) < 0)
						{
								RosettaStone.log(log_level.debug,"Usb_Runnable", "NOT A VALID USB DEVICE");
						}
					}
					
					
					int fd = connection.getFileDescriptor();
					RosettaStone.log(log_level.debug,"UsbAccess","FD: " +  fd );
					

					RosettaStone.log(log_level.info,"UsbAccess","got fd");

					// The first device that opens is started and the receiver is dropped. Later
					// devices are not visited.
					if(webcam_uvc.open(fd,device.getVendorId(), device.getProductId(), getUSBFSName(device),connection))
					{
						webcam_uvc.start();
						unregister_receivers(ctxt);
						break;
					}
				}
				else
				{
					RosettaStone.log(log_level.error,"UsbAccess","failed to open device");//Fail!
					webcam_uvc.close();
					webcam_uvc.set_status(status_values.UNINITIALIZED);
				}
			}
			else
			{
				RosettaStone.log(log_level.info,"UsbAccess","requesting permission");
				// requestPermission returns at once and the answer arrives later through
				// mUsbReceiver; the loop goes on to the next device, so several requests can be
				// pending together.
				mUsbManager.requestPermission(device, mPermissionIntent);
			}
		}
		

		RosettaStone.log(log_level.info,"UsbAccess","done");
		// Returns 1 whether or not any device was opened.
		return 1;
	}

    protected void onPostExecute(Integer value) {
    	super.onPostExecute(value);
    }
    
    /**
     * Catches the exception thrown when the receiver was never registered or was already
     * unregistered, and only logs it.
     */
    static void unregister_receivers(Context ctxt)
    {
		RosettaStone.log(log_level.debug,"UsbAccess","closing all devices");
		try
		{
			ctxt.unregisterReceiver(mUsbReceiver);
		}
		catch(Exception e)
		{
			RosettaStone.log(log_level.error,"Usb_Runnable","failed to unregister device");
		}
    }
    
    /**
     * The result is the device's own name, such as "/dev/bus/usb/001/002", unchanged;
     * DEFAULT_USBFS is used only when that name is null or empty.
     */
    private final String getUSBFSName(UsbDevice device) {
        String result = null;
        final String name = device.getDeviceName();
        final String[] v = !TextUtils.isEmpty(name) ? name.split("/") : null;
        if ((v != null) && (v.length > 2)) {
            final StringBuilder sb = new StringBuilder(v[0]);
            for (int i = 1; i < v.length - 2; i++)
                sb.append("/").append(v[i]);
            sb.toString();
        }
        result = name;
        
        if (TextUtils.isEmpty(result)) {
            // fall back to default
            RosettaStone.log(log_level.warn,"UsbAccess","failed to get USBFS path, try to use default path:" + name);
            result = DEFAULT_USBFS;
        }
        return result;
    }	
}
