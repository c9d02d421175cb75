/*
 * Layout-change listener that keeps a view's height within 84% of a root height given at
 * construction, by shrinking its img_field child by the excess. The width is scaled by the same
 * ratio as the height, so the image keeps its aspect ratio.
 */
package com.evtevex.alkopoliya.listeners;

import android.view.View;
import android.view.ViewGroup;

import com.evtevex.alkopoliya.R;

public class TaskWindowOnLayoutChangeListener implements View.OnLayoutChangeListener {

    private static final float MAX_ROOT_HEIGHT_COF = 0.84f;

    private final int maxRootHeight;

    public TaskWindowOnLayoutChangeListener(int rootHeight) {
        // Example: a root height of 1000 gives a cap of 840.
        maxRootHeight = (int) (rootHeight * MAX_ROOT_HEIGHT_COF);
    }

    @Override
    public void onLayoutChange(View v,
                               int left,
                               int top,
                               int right,
                               int bottom,
                               int oldLeft,
                               int oldTop,
                               int oldRight,
                               int oldBottom) {

        final int rootHeight = bottom - top;

        if (rootHeight > maxRootHeight) {
            View imgField = v.findViewById(R.id.img_field);
            ViewGroup.LayoutParams imgFieldLP = imgField.getLayoutParams();

            final int oldImgFieldHeight = imgField.getHeight();

            // Going on with the example: a layout 900 tall exceeds 840 by 60, so an image field
            // 300 tall becomes 240. That is a ratio of 0.8, so a width of 400 becomes 320.
            int shrinkVal = rootHeight - maxRootHeight;
            int newImgFieldHeight = oldImgFieldHeight - shrinkVal;

            float shrinkCof = (float) newImgFieldHeight / oldImgFieldHeight;

            int newImgWidth = (int) (imgField.getWidth() * shrinkCof);

            imgFieldLP.width = newImgWidth;
            imgFieldLP.height = newImgFieldHeight;

            // Applying the params requests another layout, which calls this method again; it acts
            // only while the height still exceeds the cap.
            imgField.setLayoutParams(imgFieldLP);
        }
    }
}
