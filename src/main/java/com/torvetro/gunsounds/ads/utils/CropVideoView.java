/*
 * A VideoView that takes its full measured size and scales itself about its centre so the video
 * covers the view, cropping the overflow. The scaling only applies once setVideoSize has been
 * given the video's dimensions.
 */
package com.torvetro.gunsounds.ads.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/** VideoView que hace "centerCrop" (llena y recorta). */
public class CropVideoView extends VideoView {
    private int videoW = 0, videoH = 0;

    public CropVideoView(Context c) { super(c); }
    public CropVideoView(Context c, AttributeSet a) { super(c, a); }
    public CropVideoView(Context c, AttributeSet a, int d) { super(c, a, d); }

    public void setVideoSize(int w, int h) {
        this.videoW = w; this.videoH = h;
        requestLayout(); invalidate();
    }

    @Override
    protected void onMeasure(int wMeasure, int hMeasure) {
        final int vw = MeasureSpec.getSize(wMeasure);
        final int vh = MeasureSpec.getSize(hMeasure);
        if (vw <= 0 || vh <= 0) { super.onMeasure(wMeasure, hMeasure); return; }

        setMeasuredDimension(vw, vh);

        float sx = 1f, sy = 1f;
        if (videoW > 0 && videoH > 0) {
            float vr = videoW / (float) videoH;
            float cr = vw / (float) vh;
            // Example: a 1920x1080 video (ratio 1.78) in a 1080x1920 view (ratio 0.5625) gives sx
            // = 3.16 and sy = 1, so the extra width is cropped.
            if (vr > cr) sx = vr / cr; else sy = cr / vr; // recorta el exceso
            setPivotX(vw / 2f); setPivotY(vh / 2f);
        }
        setScaleX(sx); setScaleY(sy);
    }
}
