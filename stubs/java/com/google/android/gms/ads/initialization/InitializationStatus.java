// Stand-in for Google Mobile Ads (play-services-ads): the outcome of initialising.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
