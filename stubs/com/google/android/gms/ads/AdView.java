/*
 * Stand-in for the ad service's banner view: no ad network is reached here. It takes the banner's
 * place in the layout and shows a plain "Ad" label once loadAd has been called; only the members
 * that MainActivity calls are here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(224, 224, 224));
        setTextColor(Color.rgb(66, 66, 66));
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }

    public void pause() {
    }

    public void destroy() {
        setText("");
    }
}
