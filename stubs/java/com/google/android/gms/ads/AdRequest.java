/*
 * Stand-in for Google Mobile Ads' ad request: no ad service can be reached here. Only the members
 * the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest
{
    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
