package com.google.android.gms.ads;

import android.content.Context;

// Stand-in for the ad service, which is not rebuilt: initialize does nothing.
public class MobileAds {
	public static void initialize(Context context) {
	}
}
