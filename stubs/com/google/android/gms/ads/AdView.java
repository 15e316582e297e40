/*
 * Stand-in for the ad service's banner view, which is not rebuilt here: a plain,
 * empty View that lets the app's layouts inflate and its code call loadAd.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The stand-in serves no ads: the request is taken and nothing is shown. */
	public void loadAd(AdRequest request) {
	}
}
