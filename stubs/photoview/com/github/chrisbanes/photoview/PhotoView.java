// Stand-in for PhotoView 2 (com.github.chrisbanes.photoview.PhotoView), which is not served here:
// the full-screen photo screen shows its picture in it. A plain AppCompat image view that fits the
// picture in the screen; pinch zoom is not part of it.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
