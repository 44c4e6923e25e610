package com.obranex.dashcam;

import android.content.Context;
import android.location.LocationManager;

/**
 * GPS access; currently only obtains the location service
 */

public class GPS
{
    Context ctxt;
    /**
     * Only looks up the location service, and the manager is not kept.
     */
    public GPS(Context context)
    {
        ctxt = context;
        LocationManager locationManager = (LocationManager) ctxt.getSystemService(Context.LOCATION_SERVICE);

    }
}
