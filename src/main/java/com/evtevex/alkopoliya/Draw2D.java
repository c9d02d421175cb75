/*
 * Draws player chips over a separately drawn background and handles dragging, pinch zoom,
 * double-tap zoom and optional camera following. Zoom is held as mScaleFactor with the pivot
 * centerScaleX/Y. draw applies it to the canvas, and every change is copied to bkgDrawer through
 * restoreState so both views share one transform. draw also stores the visible board area in clip,
 * which the panning and following code read, so those work only after a first draw.
 * invalidateWithCamMove arms following, which draw then carries out over successive redraws toward
 * the first player's chip.
 */
package com.evtevex.alkopoliya;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.Field;
import com.evtevex.alkopoliya.structs.Player;

import java.util.ArrayList;

public class Draw2D extends View {
    /**
     * Pinch keeps it between 1 and 5; double tap moves it between 1 and 3.
     */
    private float mScaleFactor = 1.f;
    private float centerScaleX = 0;
    private float centerScaleY = 0;

    private float mLastTouchX;
    private float mLastTouchY;

    private int mActivePointerId = INVALID_POINTER_ID;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mDoubleClickDetector;
    private Field[] fields;
    private ArrayList<Player> enablePlayers;
    private Draw2D_Background bkgDrawer;

    /**
     * Also serves as the not-yet-measured flag: 0 until the first draw, then the view width minus
     * one.
     */
    public int width = 0;
    public int height;
    private static final float MAX_SCALE_FACTOR = 5.f;
    private static final float THRESHOLD_SCALE_FACTOR = 3.f;
    private static final int INVALID_POINTER_ID = 0;
    private Rect clip;
    private boolean cameraMove = false;
    public boolean camMoveMod = true;          //true - camera always moves for a player; false - camera does not move

    public Draw2D(Context context, Field[] fields, ArrayList<Player> enablePlayers, Draw2D_Background bkgDrawer) {
        super(context);

        this.fields = fields;
        this.enablePlayers = enablePlayers;
        this.bkgDrawer = bkgDrawer;

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        mDoubleClickDetector = new GestureDetector(context, new DoubleClickListener());

        // Reads the saved setting, so MySharedPreferences must already be loaded.
        camMoveMod = MySharedPreferences.getCamMoveMod();
    }

    public void destroy() {
        fields = null;
        enablePlayers = null;
        clip = null;
        mScaleDetector = null;
        mDoubleClickDetector = null;

        if (bkgDrawer != null) {
            bkgDrawer.destroy();
            bkgDrawer = null;
        }
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (width == 0) {
            width = getWidth() - 1;
            height = getHeight() - 1;
        }

        // Scaling about the pivot shows a board point p at pivot + s × (p − pivot). The clip read
        // next is therefore the visible area in board coordinates.
        canvas.scale(mScaleFactor, mScaleFactor, centerScaleX, centerScaleY);
        clip = canvas.getClipBounds();

        checkCameraPos();

        for (int i = 0; i < enablePlayers.size(); i++) {
            // Each chip's rectangle is looked up by field index and then by rectangle index within
            // that field. Chips are drawn in list order, so later players cover earlier ones.
            Rect r = fields[enablePlayers.get(i).getIndexField()].getRects()[enablePlayers.get(i).getIndexRect()];
            canvas.drawBitmap(enablePlayers.get(i).chip, null, r, null);
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // After destroy the detectors are null, and events are consumed without effect.
        if(mScaleDetector == null || mDoubleClickDetector == null) return true;
        mScaleDetector.onTouchEvent(ev);
        mDoubleClickDetector.onTouchEvent(ev);
        final int action = ev.getAction();

        try {
            final float x = ev.getX();
            final float y = ev.getY();

            // While almost unzoomed, the pivot follows the finger and the scale snaps to exactly
            // 1, so a following pinch zooms around where the finger was.
            if (mScaleFactor < 1.03f) {
                centerScaleX = x;
                centerScaleY = y;
                mScaleFactor = 1.f;
            }

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = ev.getPointerId(0);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float x1, y1;
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    x1 = ev.getX(pointerIndex);
                    y1 = ev.getY(pointerIndex);

                    // Only move if the ScaleGestureDetector isn't processing a gesture.
                    if (!mScaleDetector.isInProgress()) {
                        // The drag step is divided by the zoom capped at 3. At scale 2, a 90 px
                        // drag shifts the pivot by 45; at scale 5, by 30. The pivot moves against
                        // the drag, and bkgDrawer is updated so the background pans with the
                        // chips.
                        checkCameraBorders((x1 - mLastTouchX) / Math.min(THRESHOLD_SCALE_FACTOR, mScaleFactor), (y1 - mLastTouchY) / Math.min(THRESHOLD_SCALE_FACTOR, mScaleFactor));
                        bkgDrawer.restoreState(mScaleFactor, centerScaleX, centerScaleY);

                        invalidate();
                    }
                    mLastTouchX = x1;
                    mLastTouchY = y1;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // Pulls the index of the pointer that went up out of the packed action value.
                    final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = ev.getX(newPointerIndex);
                        mLastTouchY = ev.getY(newPointerIndex);
                        mActivePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    private void checkCameraBorders(float x1, float y1) {
        // Each axis is limited so the visible area doesn't pass the board edge. For example, with
        // clip.left = 20 and a step of 50, the pivot moves only 20.
        if (clip.left - x1 < 0) centerScaleX -= clip.left;
        else if (clip.right - x1 > width) centerScaleX -= clip.right - width;
        else centerScaleX -= x1;

        if (clip.top - y1 < 0) centerScaleY -= clip.top;
        else if (clip.bottom - y1 > height) centerScaleY -= clip.bottom - height;
        else centerScaleY -= y1;
    }

    public void invalidateWithCamMove() {
        if (camMoveMod) cameraMove = true;
        invalidate();
    }

    public void changeCamMoveMod() {
        // Turning the mode off cancels any follow in progress. Turning it on doesn't arm one until
        // the next invalidateWithCamMove.
        camMoveMod = !camMoveMod;
        if (!camMoveMod) cameraMove = false;
    }

    public ArrayList<Bitmap> getBkgBitmaps() {
        return bkgDrawer.getBtmBkg();
    }

    public void invalidateBkg() {
        bkgDrawer.invalidate();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies by the gesture's ratio and then clamps; for example, 4 × 1.5 = 6 becomes
            // 5.
            mScaleFactor *= detector.getScaleFactor();

            mScaleFactor = Math.max(1.f, Math.min(mScaleFactor, MAX_SCALE_FACTOR));
            bkgDrawer.restoreState(mScaleFactor, centerScaleX, centerScaleY);
            invalidate();
            return true;
        }
    }

    @SuppressWarnings("all")
    private class DoubleClickListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            // i is the delay in ms for the next posted step; j counts the steps posted so far.
            long i = 10, j = 1;
            Handler handler = new Handler();

            Runnable zoomIn = () -> {
                mScaleFactor += 0.2f;
                if (mScaleFactor > THRESHOLD_SCALE_FACTOR) mScaleFactor = THRESHOLD_SCALE_FACTOR;
                bkgDrawer.restoreState(mScaleFactor, centerScaleX, centerScaleY);
                invalidate();
            };

            Runnable zoomOut = () -> {
                mScaleFactor -= 0.2f;
                if (mScaleFactor < 1) mScaleFactor = 1;
                bkgDrawer.restoreState(mScaleFactor, centerScaleX, centerScaleY);
                invalidate();
            };

            // Zooming out from 3, steps are posted until 3 − 0.2j reaches 1: ten steps at 10..100
            // ms. From a pinched 5 it would take twenty.
            if (mScaleFactor >= THRESHOLD_SCALE_FACTOR)
                while (true) {
                    handler.postDelayed(zoomOut, i);
                    if (mScaleFactor - 0.2f * j <= 1) break;
                    i += 10;
                    j++;
                }
            else {
                // Zooming in centres on the tap. From scale 1, ten steps at 10..100 ms reach 3,
                // and each step clamps at 3.
                centerScaleX = ev.getX();
                centerScaleY = ev.getY();

                j = 1;
                i = 10;
                while (true) {
                    handler.postDelayed(zoomIn, i);
                    if (mScaleFactor + 0.2f * j >= THRESHOLD_SCALE_FACTOR) break;
                    i += 10;
                    j++;
                }
            }
            return true;
        }
    }

    private void checkCameraBorders2(float x, float y) {
        // Works like checkCameraBorders but on a follow offset. If clamping leaves both axes at 0,
        // following stops; otherwise the pivot shifts and invalidate triggers a draw that calls
        // checkCameraPos again, so following continues redraw by redraw.
        if (clip.left - x < 0) x = clip.left;
        else if (clip.right - x > width) x = clip.right - width;

        if (clip.top - y < 0) y = clip.top;
        else if (clip.bottom - y > height) y = clip.bottom - height;

        if (x == 0 && y == 0) cameraMove = false;
        else {
            centerScaleX -= x;
            centerScaleY -= y;
            bkgDrawer.restoreState(mScaleFactor, centerScaleX, centerScaleY);
            invalidate();
        }
    }

    private void checkCameraPos() {
        // Follows only when zoomed past 1.03, the mode is on and a follow is armed. For example, a
        // clip centre of (500, 400) and a chip centre of (450, 400) give an offset of (50, 0).
        if (mScaleFactor > 1.03f && camMoveMod && cameraMove) {
            Rect r = fields[enablePlayers.get(0).getIndexField()].getRects()[enablePlayers.get(0).getIndexRect()];
            int clipCenterX = (int) (clip.exactCenterX());
            int clipCenterY = (int) (clip.exactCenterY());
            int chipCenterX = (int) (r.exactCenterX());
            int chipCenterY = (int) (r.exactCenterY());
            int offsetX = clipCenterX - chipCenterX;
            int offsetY = clipCenterY - chipCenterY;

            if (offsetX == 0 && offsetY == 0) cameraMove = false;
            else checkCameraBorders2(offsetX, offsetY);
        }
    }
}
