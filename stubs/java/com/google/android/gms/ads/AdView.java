/*
 * Stand-in for Google Mobile Ads' banner view: no ad service can be reached here. A plain View
 * that keeps its unit id and size and shows nothing; only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
    private String ad_unit_id;
    private AdSize ad_size;

    public AdView(Context context)
    {
        super(context);
    }

    /** No ad is ever shown, so the banner takes no room. */
    @Override
    protected void onMeasure(int width_spec, int height_spec)
    {
        setMeasuredDimension(0, 0);
    }

    public void setAdUnitId(String ad_unit_id)
    {
        this.ad_unit_id = ad_unit_id;
    }

    public void setAdSize(AdSize ad_size)
    {
        this.ad_size = ad_size;
    }

    public void loadAd(AdRequest request)
    {
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    public void destroy()
    {
    }
}
