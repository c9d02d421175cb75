/*
 * Draws the background bitmaps beneath the board using the zoom and pivot that Draw2D passes in
 * through restoreState. On the first draw it reads the view size and builds the target rectangles:
 * four quadrants when the HQ preference is on, otherwise one rectangle covering the view. Bitmap i
 * is drawn into rectangle i, so the list must hold no more bitmaps than rectangles. destroy
 * recycles the bitmaps and empties the same list that getBtmBkg hands out.
 */
package com.evtevex.alkopoliya;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.evtevex.alkopoliya.managers.MySharedPreferences;

import java.util.ArrayList;

public class Draw2D_Background extends View {
    private float mScaleFactor = 1.f;
    private float centerScaleX = 0;
    private float centerScaleY = 0;
    private ArrayList<Rect> qrRect;
    private ArrayList<Bitmap> btmBkg;
    public int width;
    public int height;
    /**
     * Set once the rectangles are built, so they are computed only on the first draw.
     */
    private boolean rects = false;

    private boolean bkgHqState;

    public Draw2D_Background(Context context, ArrayList<Bitmap> btmBkg) {
        super(context);
        this.qrRect = new ArrayList<>();
        this.btmBkg = btmBkg;
        this.bkgHqState = MySharedPreferences.getGameBkgHqState();
    }

    public void destroy() {
        // Recycles each bitmap before clearing, which also empties the list any getBtmBkg caller
        // holds.
        for (int i = 0; i < btmBkg.size(); i++) btmBkg.get(i).recycle();
        qrRect.clear();
        btmBkg.clear();

        btmBkg = null;
        qrRect = null;
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (!rects) {
            this.width = getWidth();
            this.height = getHeight();
            if(bkgHqState){
                qrRect.add(new Rect(0, 0, width / 2, height / 2));
                qrRect.add(new Rect(width / 2, 0, width, height / 2));
                qrRect.add(new Rect(0, height / 2, width / 2, height));
                qrRect.add(new Rect(width / 2, height / 2, width, height));
            }else qrRect.add(new Rect(0, 0, width, height));
            rects = true;
        }

        canvas.scale(mScaleFactor, mScaleFactor, centerScaleX, centerScaleY);

        for (int i = 0; i < btmBkg.size(); i++) canvas.drawBitmap(btmBkg.get(i), null, qrRect.get(i), null);
    }

    /**
     * Stores Draw2D's transform and redraws, which keeps the background aligned with the chips
     * while panning or zooming.
     */
    public void restoreState(float mScaleFactor, float centerScaleX, float centerScaleY) {
        this.mScaleFactor = mScaleFactor;
        this.centerScaleX = centerScaleX;
        this.centerScaleY = centerScaleY;
        invalidate();
    }

    public ArrayList<Bitmap> getBtmBkg() {
        return btmBkg;
    }
}
