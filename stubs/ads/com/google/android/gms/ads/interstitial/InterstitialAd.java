// Stand-in for the ad SDK, which is not served here: it serves no ads.
// No ad ever loads, so load answers onAdFailedToLoad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
		callback.onAdFailedToLoad(new LoadAdError("No ads are served here"));
	}
	
	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);
	
	public abstract void show(Activity activity);
}
