// Stand-in for the Google Mobile Ads SDK's banner: no network; it reports loaded on the main
// thread and, once added, shows as a plain grey bar of the banner's height.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdSize adSize = AdSize.SMART_BANNER;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
    }

    /**
     * This is ignored here, whereas the SDK uses the ID to request ads.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loading always succeeds here with no network fetch, unlike the SDK, which can report a
     * failure.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width fills the parent's spec.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                (int) (adSize.heightDp * getResources().getDisplayMetrics().density));
    }
}
