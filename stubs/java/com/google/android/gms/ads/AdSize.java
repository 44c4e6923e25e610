/*
 * Stand-in for Google Mobile Ads' ad size: no ad service can be reached here. Only the member the
 * app calls.
 */
package com.google.android.gms.ads;

public class AdSize
{
    public static final AdSize FLUID = new AdSize();
}
