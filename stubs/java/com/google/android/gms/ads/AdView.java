package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' banner view (the SDK is not served here): a plain green bar
 * of the ad size with the word "Ad" once an ad has loaded, whatever the view's background.
 */
public class AdView extends View {
    private AdSize size = AdSize.SMART_BANNER;
    private String adUnitId;
    private boolean paused;
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) { this.size = size; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public void loadAd(AdRequest request) {
        loaded = true;
        requestLayout();
        invalidate();
    }

    public void pause() { paused = true; }

    public void resume() { paused = false; }

    public boolean isPaused() { return paused; }

    /** A destroyed banner shows no ad. */
    public void destroy() {
        loaded = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loaded) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x43, 0xA0, 0x47));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.7f, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(size.width * density), Math.round(size.height * density));
    }
}
