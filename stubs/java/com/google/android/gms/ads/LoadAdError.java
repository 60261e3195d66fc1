// Stand-in for Google Mobile Ads (play-services-ads): a failed ad load.
package com.google.android.gms.ads;

public class LoadAdError {
}
