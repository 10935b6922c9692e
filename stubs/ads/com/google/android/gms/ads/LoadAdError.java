// Stand-in for the ad SDK, which is not served here: it serves no ads.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
	public LoadAdError(String message) {
		super(message);
	}
}
