/*
 * startAnimation loads the first bitmap, interrupts any earlier worker, and starts a new one. The
 * worker swaps the shared fields frame and curFrame, then asks mHandler to invalidate; draw scales
 * the current bitmap into rects[curFrame]. The rectangles come from R.array.kubik_anim_coords as
 * fractions of the view size and are built on the first draw. numDice picks the four final face
 * bitmaps. destroy interrupts the worker and frees the bitmaps and rectangles.
 */
package com.evtevex.alkopoliya;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.evtevex.alkopoliya.structs.Constants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Plays a dice-roll sequence of 86 frames on a worker thread, drawing each into a precomputed
 * rectangle, then posts GAME_MESSAGE_DICE_ANIMATION_FINISHED to the activity handler.
 */
public class DiceAnimationView extends View {
    private WeakReference<Handler> actHandler;
    private WeakReference<Context> context;
    private final int INVALIDATE = 1;
    private Bitmap frame;
    /**
     * One rectangle per step, so the coordinate array must hold 4 × 86 = 344 numbers.
     */
    private final int NumOfRects = 86;
    private final int NumOfFinalFrames = 36;
    private ArrayList<Rect> rects;
    private int width = 0;
    private int curFrame;
    private int height = 0;
    private Thread thread;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == INVALIDATE) {
                invalidate();
            }
        }
    };

    public DiceAnimationView(Context context, Handler handler) {
        super(context);
        this.context = new WeakReference<>(context);
        this.actHandler = new WeakReference<>(handler);
        curFrame = -1;
    }

    public void destroy() {
        if(thread != null) thread.interrupt();
        actHandler.clear();
        actHandler = null;
        context.clear();
        context = null;
        if(rects != null){
            rects.clear();
            rects = null;
        }
        if(frame != null){
            frame.recycle();
            frame = null;
        }
    }

    public void startAnimation(int numDice) {
        // The first bitmap is decoded on the caller thread so a frame exists before the worker
        // produces its first one.
        if (frame != null) frame.recycle();
        Resources res = context.get().getResources();
        frame = BitmapFactory.decodeResource(res, res.getIdentifier("kub_anim_0", "drawable", "com.evtevex.alkopoliya"));

        if(thread != null) thread.interrupt();
        thread = new Thread() {
            @Override
            public void run() {
                int i, j;
                int timeStep = 45;
                Resources res = getResources();
                // Frame trace: for i 0..35 the worker loads kub_anim_i, and j ends at 36. For i
                // 36..39 it loads kub_anim_36_numDice through kub_anim_39_numDice. From i 40 to 85
                // no bitmap is loaded, so the last face keeps being drawn while the rectangle
                // moves.
                for (i = 0, j = 0; i < NumOfRects; i++) {
                    if(isInterrupted()) return;

                    if (i < NumOfFinalFrames) {
                        frame = BitmapFactory.decodeResource(res, res.getIdentifier("kub_anim_" + i, "drawable", "com.evtevex.alkopoliya"));
                        j++;
                    }
                    else if (i <= NumOfFinalFrames + 3) {
                        frame = BitmapFactory.decodeResource(res, res.getIdentifier("kub_anim_" + j + "_" + numDice, "drawable", "com.evtevex.alkopoliya"));
                        j++;
                    }

                    curFrame = i;
                    mHandler.obtainMessage(INVALIDATE).sendToTarget();
                    // Delay trace: steps 0..31 wait 45 ms, 32..37 wait 75 ms, step 38 holds for
                    // 400 ms, and 39..85 wait 35 ms, about 3.9 s in all.
                    if(i == 32) timeStep += 30;
                    if(i == 38) timeStep = 400;
                    if(i == 39) timeStep = 35;
                    try {
                        TimeUnit.MILLISECONDS.sleep(timeStep);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // restore the flag so the animation stops
                        interrupt();
                    }
                }
                // Resetting to -1 makes the last redraw show nothing. The finish message is sent
                // only if the roll wasn't interrupted and the activity handler still exists, so a
                // replaced or destroyed roll never reports finished.
                curFrame = -1;
                WeakReference<Handler> handlerRef = actHandler;
                Handler handler = handlerRef == null ? null : handlerRef.get();
                if(isInterrupted() || handler == null) return;
                mHandler.obtainMessage(INVALIDATE).sendToTarget();
                handler.obtainMessage(Constants.GAME_MESSAGE_DICE_ANIMATION_FINISHED).sendToTarget();
            }
        };
        thread.start();
    }

    private void calculateRects() {
        rects = new ArrayList<>();
        String[] xmlRes = context.get().getResources().getStringArray(R.array.kubik_anim_coords);
        for (int i = 0; i < NumOfRects; i++) {
            rects.add(new Rect());
            // Each fraction is multiplied by the width or height minus one. For example, 0.5 on a
            // view 1081 px wide gives left = 540.
            rects.get(i).left = (int) (Double.parseDouble(xmlRes[4 * i]) * width);
            rects.get(i).top = (int) (Double.parseDouble(xmlRes[4 * i + 1]) * height);
            rects.get(i).right = (int) (Double.parseDouble(xmlRes[4 * i + 2]) * width);
            rects.get(i).bottom = (int) (Double.parseDouble(xmlRes[4 * i + 3]) * height);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // A width of 0 means the sizes are not known yet. They and the rectangles are computed
        // once here, so a later size change doesn't rebuild them.
        if (width == 0) {
            width = getWidth() - 1;
            height = getHeight() - 1;
            calculateRects();
        }

        // After destroy() the rectangles are gone and nothing is drawn.
        if(curFrame >= 0 && rects != null && curFrame < rects.size()) canvas.drawBitmap(frame, null, rects.get(curFrame), null);
    }
}
