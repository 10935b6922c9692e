// Stand-in for the ad SDK, which is not served here: it serves no ads.
// The view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener listener;
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// No ad, so no height.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}
	
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}
	
	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onAdFailedToLoad(new LoadAdError("No ads are served here"));
		}
	}
}
