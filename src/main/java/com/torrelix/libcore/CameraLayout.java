/*
 * A frame layout that stores its latest size in public fields and, after each size change, checks
 * its registered listener; while that listener's controller is previewing, the controller host's
 * view must be a FlashlightView.
 */
package com.torrelix.libcore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.flashlight.FlashlightView;
import app.util.PreviewController;
import app.util.PreviewSizeListener;

public class CameraLayout extends FrameLayout {

    public CameraLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both stay zero until the first onSizeChanged call.
     */
    public int width, height;

    public int getEffectiveHeight() {
        return height;
    }

    public int getEffectiveWidth() {
        return width;
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        // Stored first, so the getters already return the new size during the listener check.
        width = w;
        height = h;
        super.onSizeChanged(w, h, ow, oh);
        OnSizeChangedListener listener = sizeChangedListener;
        if (listener != null) {
            // The listener must be a PreviewSizeListener, or this cast throws.
            PreviewController controller = ((PreviewSizeListener) listener).controller;
            if (controller.previewing) {
                // Fails fast if the preview view is missing or of the wrong type
                ((FlashlightView) controller.host.view).getClass();
            }
        }
    }

    public OnSizeChangedListener sizeChangedListener;

    public void setOnSizeChangedListener(OnSizeChangedListener l) {
        sizeChangedListener = l;
    }

    public static abstract class OnSizeChangedListener {
    }
}
