/*
 * Builds the game board background as one bitmap on an AsyncTask and hands it to the activity's
 * Handler. The constructor stores the board data and starts the task at once. The task sizes the
 * image from the largest EGL pbuffer width and the quality preference. It then paints the
 * backdrop, the grid lines, the field cards (text and picture, split over four threads) and a
 * tiled texture onto one canvas, and returns the image whole or as four quarters. Any
 * OutOfMemoryError, including one raised for a drawing thread, shrinks the size and redraws
 * everything; destroy() cancels the task.
 */
package com.evtevex.alkopoliya;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.Constants;
import com.evtevex.alkopoliya.structs.Field;
import com.evtevex.alkopoliya.structs.FieldRand;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class BitmapGameBkgGen {

    private Resources res;
    private Handler actHandler;
    private FieldRand[] fields;
    /**
     * Pixel size of the image being drawn: set once by detectResolution, shrunk by ten percent
     * after each out-of-memory retry, and read by the drawing steps to turn fractional board
     * coordinates into pixels.
     */
    private int widthBkg, heightBkg;
    /**
     * Board grid; getCoordFields places numCols fields per row and numRows rows, and drawLines
     * splits the board with the same counts.
     */
    private int numCols, numRows;

    private GeneratorBitmapBkg gen;
    /**
     * Read once when the object is created. When true the image is drawn at twice the clamped size
     * and delivered as four quarters; when false it is delivered as one bitmap.
     */
    private boolean bkgHqState = MySharedPreferences.getGameBkgHqState();

    /**
     * Generation starts before the constructor returns, so actHandler must already be able to
     * receive the progress and result messages.
     */
    public BitmapGameBkgGen(Context context, Handler actHandler, FieldRand[] fields, int numCols, int numRows) {
        this.res = context.getResources();
        this.actHandler = actHandler;
        this.fields = fields;
        this.numCols = numCols;
        this.numRows = numRows;

        gen = new GeneratorBitmapBkg();
        gen.execute();
    }

    /**
     * Cancellation is cooperative: the task checks isCancelled() between stages and per field.
     * cancel(true) also interrupts the task thread, which ends drawFieldsMult's join and
     * interrupts the drawing threads.
     */
    public void destroy() {
        gen.cancel(true);

        res = null;
        actHandler = null;
        fields = null;
        gen = null;
    }

    /**
     * Sends these messages to actHandler: GAME_MESSAGE_UPDATE_LOADING_PROGRESS_BAR reports progress
     * in arg1 (20..100), GAME_MESSAGE_BITMAP_GEN_SUCCESS carries the finished list of bitmaps in
     * obj, and GAME_MULT_MESSAGE_END_GAME reports that a field has no text.
     */
    class GeneratorBitmapBkg extends AsyncTask<Void, Void, Void> {
        // The task and its drawing threads keep their own references, so destroy() cannot take
        // them away while they run; they stop at their next isCancelled() check.
        private final Resources res = BitmapGameBkgGen.this.res;
        private final Handler actHandler = BitmapGameBkgGen.this.actHandler;
        private final FieldRand[] fields = BitmapGameBkgGen.this.fields;

        /**
         * Counts fields finished by all drawing threads together, so progress keeps rising
         * whichever thread finishes first; reset to zero before a retry.
         */
        private final AtomicInteger drawedFields = new AtomicInteger();
        // Set by a drawing thread that ran out of memory, so that the whole drawing is retried.
        private volatile boolean fieldsOutOfMemory = false;

        @Override
        protected Void doInBackground(Void... params) {
            // Becomes true only after a full pass draws and splits without running out of memory.
            boolean imageCreated = false;
            ArrayList<Bitmap> listBkg = new ArrayList<Bitmap>();

            // Runs once; later passes only shrink the size it chose.
            detectResolution();

            // Each pass redraws the whole image from the start, because a pass that ran out of
            // memory may have left the canvas half drawn.
            while (!imageCreated) {
                if (isCancelled()) return null;
                try {
                    // RGB_565 stores two bytes per pixel and no alpha, e.g. 2000x1200 takes about
                    // 4.8 MB, half of what ARGB_8888 would need.
                    Bitmap mBkg = Bitmap.createBitmap(widthBkg, heightBkg, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(mBkg);

                    drawBkg(canvas);

                    // Recycling before returning frees the pixel memory now instead of waiting for
                    // garbage collection.
                    if (isCancelled()) {
                        mBkg.recycle();
                        return null;
                    }

                    drawLines(canvas);

                    if (isCancelled()) {
                        mBkg.recycle();
                        return null;
                    }

                    drawFieldsMult(canvas, 4);

                    if (isCancelled()) {
                        mBkg.recycle();
                        return null;
                    }

                    // No cancellation check follows, so a pass cancelled during drawEffects still
                    // splits the image; the check after the loop then discards the result.
                    drawEffects(canvas);

                    if (bkgHqState) {
                        // Integer halves: with an odd size the last pixel column or row is
                        // dropped, e.g. width 1001 gives two quarters 500 wide. The list order is
                        // top-left, top-right, bottom-left, bottom-right, and the receiver must
                        // rely on it.
                        int widthPart = widthBkg / 2;
                        int heightPart = heightBkg / 2;

                        listBkg.add(Bitmap.createBitmap(mBkg, 0, 0, widthPart, heightPart));
                        listBkg.add(Bitmap.createBitmap(mBkg, widthPart, 0, widthPart, heightPart));
                        listBkg.add(Bitmap.createBitmap(mBkg, 0, heightPart, widthPart, heightPart));
                        listBkg.add(Bitmap.createBitmap(mBkg, widthPart, heightPart, widthPart, heightPart));

                        mBkg.recycle();
                    } else {
                        // Copies the mutable drawing bitmap into the list so that the full-size
                        // original can be recycled.
                        listBkg.add(Bitmap.createBitmap(mBkg));
                        mBkg.recycle();
                    }

                    imageCreated = true;
                } catch (OutOfMemoryError e) {
                    // Not enough memory: drop the quarters made so far and retry with a smaller
                    // image
                    for (Bitmap part : listBkg) part.recycle();
                    listBkg.clear();
                    drawedFields.set(0);
                    // The compound assignment truncates back to int, e.g. 2000 becomes 1800, then
                    // 1620, then 1458 on later retries.
                    widthBkg *= 0.9;
                    heightBkg *= 0.9;
                }
            }

            // A cancelled generation hands nothing on.
            if (isCancelled()) return null;

            // Both messages go to the same Handler and arrive in order, so the bar reaches 100
            // before the bitmaps are delivered.
            Message msg = new Message();
            msg.what = Constants.GAME_MESSAGE_UPDATE_LOADING_PROGRESS_BAR;
            msg.arg1 = 100;
            actHandler.sendMessage(msg);

            Message msg2 = new Message();
            // The task keeps no reference to the list after sending, so the receiver owns the
            // bitmaps and is the one to recycle them.
            msg2.obj = listBkg;
            msg2.what = Constants.GAME_MESSAGE_BITMAP_GEN_SUCCESS;
            actHandler.sendMessage(msg2);

            return null;
        }

        /**
         * For the high-quality path the base size depends on the field count. It is clamped to the
         * GL limit and only then doubled, so each quarter, not the whole image, fits the limit.
         * Example: a limit of 2048 and a base width of 3000 give 2048, then 4096, which is split
         * into quarters 2048 wide.
         */
        private void detectResolution() {
            int maxBitmapSize = getMaxBitmapSize();

            // The base size grows with the field count: up to GameMapNumFieldsSmall uses Small, up to
            // GameMapNumFieldsMedium uses Medium, and above that uses Large.
            if (bkgHqState) {
                int numFields = fields.length;
                if (numFields <= Constants.GameMapNumFieldsSmall) {
                    widthBkg = Constants.GameMapResolutionSmall.x;
                    heightBkg = Constants.GameMapResolutionSmall.y;
                } else if (numFields <= Constants.GameMapNumFieldsMedium) {
                    widthBkg = Constants.GameMapResolutionMedium.x;
                    heightBkg = Constants.GameMapResolutionMedium.y;
                } else {
                    widthBkg = Constants.GameMapResolutionLarge.x;
                    heightBkg = Constants.GameMapResolutionLarge.y;
                }

                reduceResolution(maxBitmapSize);

                widthBkg *= 2;
                heightBkg *= 2;
            } else {
                widthBkg = Constants.GameMapResolutionDefault.x;
                heightBkg = Constants.GameMapResolutionDefault.y;

                reduceResolution(maxBitmapSize);
            }
        }

        private void reduceResolution(int maxBitmapSize) {
            // Floor for the limit: a reported size of 0, or one below half the Small width, is
            // raised to half the Small width.
            if (maxBitmapSize <= Constants.GameMapResolutionSmall.x / 2)
                maxBitmapSize = Constants.GameMapResolutionSmall.x / 2;

            // Only the width is compared; the height is divided by the same factor to keep the
            // aspect ratio. Example: 4096x2048 with a limit of 2048 gives k = 2 and 2048x1024,
            // with truncation to int.
            if (widthBkg > maxBitmapSize) {
                float k = (float) widthBkg / (float) maxBitmapSize;
                widthBkg /= k;
                heightBkg /= k;
            }
        }

        @SuppressWarnings("deprecation")
        private int getMaxBitmapSize() {
            // Uses the largest EGL_MAX_PBUFFER_WIDTH over all EGL configurations of the default
            // display as the size limit, and returns 0 when no configuration reports one.
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(dpy, version);

            int[] totalConfigurations = new int[1];
            // Standard two-call pattern: the first call with a null array only returns the count,
            // and the second fills an array of that size.
            egl.eglGetConfigs(dpy, null, 0, totalConfigurations);
            EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
            egl.eglGetConfigs(dpy, configurationsList, totalConfigurations[0], totalConfigurations);

            int i;
            int[] textureSize = new int[1];
            int maximumTextureSize = 0;

            for (i = 0; i < totalConfigurations[0]; i++) {
                egl.eglGetConfigAttrib(dpy, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
                if (maximumTextureSize < textureSize[0])
                    maximumTextureSize = textureSize[0];
            }

            // The display was initialized only for this query, so it is released again before
            // returning.
            egl.eglTerminate(dpy);

            Log.d("myLogs", "MaxBitmapSize = " + maximumTextureSize);

            return maximumTextureSize;
        }

        /**
         * The coordinates are fractions of the image, multiplied by its width or height. Over the
         * stretched backdrop it draws two push_window_bkg frames around the board, enlarged by k
         * and then by k/2, and then the white board itself, all with corner radius rad. Example:
         * if Size.x were 0.8 on a 2000-pixel image, k = 0.004 gives an 8-pixel margin and a
         * 16-pixel radius.
         */
        private void drawBkg(Canvas canvas) {
            Rect rectView = new Rect(0, 0, widthBkg, heightBkg);
            Bitmap mBkgRes = BitmapFactory.decodeResource(res, R.drawable.rand_game_bkg);
            canvas.drawBitmap(mBkgRes, null, rectView, null);
            // The backdrop bitmap has been copied onto the canvas and is not needed again.
            mBkgRes.recycle();

            Paint paint = new Paint();
            paint.setColor(res.getColor(R.color.push_window_bkg));

            float k = Constants.RandMapCoord_Size.x / 200.0F;

            float left = (Constants.RandMapCoord_TopLeft.x - k) * widthBkg;
            float top = (Constants.RandMapCoord_TopLeft.y - k) * heightBkg;
            float right = (Constants.RandMapCoord_BottomRight.x + k) * widthBkg;
            float bottom = (Constants.RandMapCoord_BottomRight.y + k) * heightBkg;
            float rad = k * widthBkg * 2;

            RectF rect = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rect, rad, rad, paint);

            // The second frame extends half as far past the board as the first.
            k /= 2;

            left = (Constants.RandMapCoord_TopLeft.x - k) * widthBkg;
            top = (Constants.RandMapCoord_TopLeft.y - k) * heightBkg;
            right = (Constants.RandMapCoord_BottomRight.x + k) * widthBkg;
            bottom = (Constants.RandMapCoord_BottomRight.y + k) * heightBkg;

            rect = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rect, rad, rad, paint);

            left = (Constants.RandMapCoord_TopLeft.x) * widthBkg;
            top = (Constants.RandMapCoord_TopLeft.y) * heightBkg;
            right = (Constants.RandMapCoord_BottomRight.x) * widthBkg;
            bottom = (Constants.RandMapCoord_BottomRight.y) * heightBkg;

            rect = new RectF(left, top, right, bottom);

            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(rect, rad, rad, paint);
        }

        /**
         * The board's horizontal dividers are drawn bottom to top; the vertical dividers follow.
         */
        private void drawLines(Canvas canvas) {
            /* Размеры ячейки */
            float cellWidth = Constants.RandMapCoord_Size.x / numCols * widthBkg;
            float cellHeight = Constants.RandMapCoord_Size.y / numRows * heightBkg;

            /* Координаты левого нижнего угла */
            float rootX = Constants.RandMapCoord_BottomLeft.x * widthBkg;
            float rootY = Constants.RandMapCoord_BottomLeft.y * heightBkg;

            /* Координаты правого нижнего угла */
            float endX = Constants.RandMapCoord_BottomRight.x * widthBkg;

            // Lines are 1/80 of a cell wide, at least 1 pixel, e.g. a 160-pixel cell gives 2-pixel
            // black lines and 4-pixel green ones.
            float widthLine = cellWidth / 80;
            if (widthLine < 1) widthLine = 1;

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(widthLine);

            Paint paintAlt = new Paint();
            paintAlt.setStrokeWidth(widthLine * 2);
            paintAlt.setAntiAlias(true);
            paintAlt.setColor(res.getColor(R.color.darkGreen));

            // Horizontal lines only between rows, at i cell heights above the bottom edge; the
            // board's outer edge is left to drawBkg.
            for (int i = 1; i <= numRows - 1; i++) {
                float y = rootY - i * cellHeight;
                canvas.drawLine(rootX, y, endX, y, paint);

                // The green line leaves one cell open at alternating ends: the left end after the
                // first row, the right end after the second, and so on. This matches the snaking
                // order of getCoordFields, which starts at the bottom right and turns upward at
                // each row's end.
                if (i % 2 != 0) {
                    canvas.drawLine(rootX + cellWidth, y, endX, y, paintAlt);
                } else {
                    canvas.drawLine(rootX, y, endX - cellWidth, y, paintAlt);
                }
            }

            /* Координаты левого верхнего угла */
            rootX = Constants.RandMapCoord_TopLeft.x * widthBkg;
            rootY = Constants.RandMapCoord_TopLeft.y * heightBkg;

            /* Нижняя граница */
            float endY = Constants.RandMapCoord_BottomLeft.y * heightBkg;

            // Vertical lines run the full board height and only in black.
            for (int i = 1; i <= numCols - 1; i++) {
                float x = rootX + i * cellWidth;
                canvas.drawLine(x, rootY, x, endY, paint);
            }
        }

        /**
         * Single-threaded form of the field drawing with the same per-field steps as
         * FieldsDrawer.run. Progress here comes from the loop index instead of a shared counter.
         */
        @Deprecated
        private void drawFields(Canvas canvas) {
            float widthBord, heightField;
            int widthRect;
            Rect[] coordFields = new Rect[fields.length];

            getCoordFields(coordFields);

            // The border is 1/50 of a cell's width, at least 1 pixel. The starting text size is
            // five borders, a tenth of the cell width.
            widthBord = Constants.RandMapCoord_Size.x / numCols * widthBkg / 50;
            if (widthBord < 1) widthBord = 1;

            widthRect = (int) (Constants.RandMapCoord_Size.x / numCols * widthBkg - 2 * widthBord);
            heightField = Constants.RandMapCoord_Size.y / numRows * heightBkg - 2 * widthBord;

            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            paint.setTextSize(widthBord * 5);

            int stepNumFields = fields.length;
            // Each finished field adds this share of GenBitmapPercPart, e.g. 80 percent over 40
            // fields would be 2 percent per field.
            float stepPbVal = (float) Constants.GenBitmapPercPart / stepNumFields;

            for (int i = 0; i < fields.length; i++) {
                Log.d("myLogs", "\t Field" + i + ": Loading...");
                String text = fields[i].getText();

                if (text == null) {
                    actHandler.obtainMessage(Constants.GAME_MULT_MESSAGE_END_GAME).sendToTarget();
                    this.cancel(true);
                    return;
                }

                StaticLayout layout = new StaticLayout(text, paint, widthRect, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
                int textHeightAddParams = layout.getHeight();

                // The text block must take between a quarter and 1/2.3 of the field height, e.g.
                // 50 to about 87 pixels for a 200-pixel field.
                float bottomBordRect = heightField / 2.3f;
                float topBordRect = heightField / 4;

                float add = 0.99F;

                // Fit the text size so that the text height lies between the borders
                int cycleBreaker = 0;
                // Shrinks the text by 1% while it is too tall and grows it while too short. If one
                // step jumps across the band, every 300 tries the factor moves closer to 1, and
                // once it passes 1 (after about 20 such rounds) the last size is kept.
                while (true) {
                    if (isCancelled()) return;

                    cycleBreaker++;
                    if ((textHeightAddParams > bottomBordRect) || (textHeightAddParams < topBordRect)) {
                        if (textHeightAddParams > bottomBordRect) {
                            paint.setTextSize(paint.getTextSize() * add);
                        } else if (textHeightAddParams < topBordRect) {
                            paint.setTextSize(paint.getTextSize() / add);
                        }

                        layout = new StaticLayout(text, paint, widthRect, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
                        textHeightAddParams = layout.getHeight();
                    } else break;

                    if (cycleBreaker > 300) {
                        add += 0.0005f;
                        if (add > 1) break;
                        cycleBreaker = 0;
                    }
                }

                // The first field is dark green and bold, and the last is red and bold; the layout
                // is rebuilt with the changed paint after the size was fitted.
                if (i == 0) {
                    paint.setColor(res.getColor(R.color.darkGreen));
                    paint.setFakeBoldText(true);

                    layout = new StaticLayout(text, paint, widthRect, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
                }

                if (i == fields.length - 1) {
                    paint.setColor(Color.RED);
                    paint.setFakeBoldText(true);

                    layout = new StaticLayout(text, paint, widthRect, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
                }

                float startXTextVeiw = coordFields[i].left + widthBord;
                float startYTextVeiw = coordFields[i].top + widthBord;

                // The picture is looked up by name among the drawable resources of the app's
                // package.
                String resName = fields[i].getImageName();
                int resId = res.getIdentifier(resName, "drawable", "com.evtevex.alkopoliya");
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.RGB_565;

                Bitmap mBitmapImage = BitmapFactory.decodeResource(res, resId);

                int widthImage = mBitmapImage.getWidth();
                int heightImage = mBitmapImage.getHeight();

                int widthDrawRect = widthRect;
                // The picture gets the space below the text: the field height minus one border and
                // the text height.
                int heightDrawRect = (int) (heightField - widthBord - textHeightAddParams);

                // The picture is only ever scaled down, first to fit the height and then the
                // width, keeping its aspect ratio. Example: 400x300 into 150x100 gives kh = 3 and
                // 133x100, which already fits the width.
                if (heightImage > heightDrawRect) {
                    float kh = (float) heightImage / (float) heightDrawRect;
                    heightImage /= kh;
                    widthImage /= kh;
                }

                if (widthImage > widthDrawRect) {
                    float kw = (float) widthImage / (float) widthDrawRect;
                    widthImage /= kw;
                    heightImage /= kw;
                }

                // Centers the picture in its area; the integer subtraction is halved before
                // conversion to float.
                float addX = (widthDrawRect - widthImage) / 2;
                float addY = (heightDrawRect - heightImage) / 2;

                int left = (int) (coordFields[i].left + widthBord + addX);
                // The picture starts below the text plus two borders, and is shifted down to
                // center it vertically.
                int top = (int) (coordFields[i].top + textHeightAddParams + widthBord * 2 + addY);
                int right = left + widthImage;
                int bottom = top + heightImage;

                Rect rect = new Rect(left, top, right, bottom);

                if (isCancelled()) return;

                canvas.drawBitmap(mBitmapImage, null, rect, null);
                mBitmapImage.recycle();

                canvas.save();

                canvas.translate(startXTextVeiw, startYTextVeiw);
                layout.draw(canvas);
                canvas.restore();

                // Only the first field's colors are reset. The red of the last field is never
                // reset, since no field is drawn after it.
                if (i == 0) {
                    paint.setColor(Color.BLACK);
                    paint.setFakeBoldText(false);
                }

                Log.d("myLogs", "\t Field" + i + ": Done!");

                Message msg = new Message();
                msg.what = Constants.GAME_MESSAGE_UPDATE_LOADING_PROGRESS_BAR;
                // Progress starts at GenDataPercPart and rises with the loop index.
                msg.arg1 = Constants.GenDataPercPart + (int) (i * stepPbVal);
                actHandler.sendMessage(msg);

                if (isCancelled()) return;
            }
        }

        /**
         * Splits the fields into contiguous ranges, one per thread, and waits for all of them.
         * Example: 10 fields on 4 threads gives 2 per thread and the ranges [0,2), [2,4), [4,6),
         * [6,10). With fewer fields than threads, every range but the last is empty.
         */
        private void drawFieldsMult(Canvas canvas, int threadsNumber) {
            float widthBord, heightField;
            float widthRect;
            Rect[] coordFields = new Rect[fields.length];

            // Computed once here and only read by the drawing threads.
            getCoordFields(coordFields);

            widthBord = Constants.RandMapCoord_Size.x / numCols * widthBkg / 50;
            if (widthBord < 1) widthBord = 1;

            widthRect = Constants.RandMapCoord_Size.x / numCols * widthBkg - 2 * widthBord;
            heightField = Constants.RandMapCoord_Size.y / numRows * heightBkg - 2 * widthBord;

            int fieldsPerThread = fields.length / threadsNumber;
            int i;
            Thread[] threads = new Thread[threadsNumber];
            Runnable drawer;

            for (i = 0; i < threadsNumber; i++) {
                if (i < threadsNumber - 1) {
                    drawer = new FieldsDrawer(canvas, i * fieldsPerThread, (i + 1) * fieldsPerThread, coordFields, widthBord, widthRect, heightField);
                    threads[i] = new Thread(drawer);
                } else {
                    // The last thread also takes the remaining fields
                    drawer = new FieldsDrawer(canvas, i * fieldsPerThread, fields.length, coordFields, widthBord, widthRect, heightField);
                    threads[i] = new Thread(drawer);
                }

                threads[i].start();
            }

            for (Thread thread : threads) {
                try {
                    // The canvas must not be used by later steps until every drawing thread has
                    // finished.
                    thread.join();
                } catch (InterruptedException e) {
                    // Reached when the task thread is interrupted, as cancel(true) does. The
                    // drawing threads are interrupted too and stop at their next isCancelled()
                    // check.
                    for (Thread threadcancel : threads) threadcancel.interrupt();
                    this.cancel(true);
                    return;
                }
            }
            // A field image that did not fit in memory makes the drawing loop retry smaller.
            if (fieldsOutOfMemory) {
                // The flag is cleared so that a retry starts without an error left over from the
                // failed pass.
                fieldsOutOfMemory = false;
                throw new OutOfMemoryError();
            }
        }

        /**
         * Tiles the texture in both directions over the whole image after the fields, so it lies
         * on top of the text and pictures.
         */
        private void drawEffects(Canvas canvas) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Bitmap brush = BitmapFactory.decodeResource(res, R.drawable.rand_bkg_shader);
            paint.setShader(new BitmapShader(brush, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

            canvas.drawRect(0, 0, widthBkg, heightBkg, paint);
        }

        /**
         * Функция вычисляет координаты всех блоков. Результаты записываются в массив.
         *
         * @param coordFields Должен быть инициализированн нужно размера.
         */
        private void getCoordFields(Rect[] coordFields) {
            /* Размеры блока */
            double widthCell = Constants.RandMapCoord_Size.x / numCols;
            double heightCell = Constants.RandMapCoord_Size.y / numRows;

            int numFields = fields.length;
            int i, x, col, j;

            // Starts at the board's bottom-right corner. Each cell is then given by its top-left
            // corner as a fraction of the image, and Field.getDemoRect turns that into pixels.
            double cellX = Constants.RandMapCoord_BottomRight.x;
            double cellY = Constants.RandMapCoord_BottomRight.y;

            /* Направление движения по строке */
            x = -1;

            i = 0;
            // Fills rows from the bottom up, and stops as soon as every field has a cell, even in
            // the middle of a row.
            for (j = 0; j < numRows; j++) {
                cellY -= heightCell;

                for (col = 0; col < numCols; col++) {
                    // x = -1 walks the first row right to left, and later rows alternate
                    // direction.
                    cellX += x * widthCell;

                    coordFields[i] = Field.getDemoRect(widthBkg, heightBkg, cellX, cellY);

                    i++;
                    if (i == numFields) return;
                }

                if (i == numFields) return;
                // After a row, the direction flips and cellX is stepped back one cell, so the next
                // row's first step lands on the same column. Example with 3 columns: the first row
                // fills columns 2,1,0, and the second fills 0,1,2.
                x *= -1;
                cellX -= x * widthCell;
            }
        }

        /**
         * Draws the fields in [startIndex, stopIndex) onto the shared canvas; the ranges of the
         * threads do not overlap.
         */
        private class FieldsDrawer implements Runnable {
            private final Canvas canvas;
            private int startIndex, stopIndex;
            private float widthBord, heightField, widthRect;
            private Rect[] coordFields;

            FieldsDrawer(Canvas canvas, int startIndex, int stopIndex, Rect[] coordFields,
                         float widthBord, float widthRect, float heightField) {
                this.canvas = canvas;

                this.startIndex = startIndex;
                this.stopIndex = stopIndex;

                this.widthBord = widthBord;
                this.widthRect = widthRect;
                this.heightField = heightField;

                this.coordFields = coordFields;
            }

            @Override
            public void run() {
                // Each thread has its own TextPaint, because the text size and colors change per
                // field. A fitted size carries over as the starting size for the thread's next
                // field.
                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                paint.setTextSize(widthBord * 5);

                int stepNumFields = fields.length;
                float stepPbVal = (float) Constants.GenBitmapPercPart / stepNumFields;

                for (int i = startIndex; i < stopIndex; i++) {
                    Log.d("myLogs", "\t Field" + i + ": Loading...");
                    String text = fields[i].getText();

                    // A field with no text asks the activity to end the game and cancels the whole
                    // task. The other threads stop at their next isCancelled() check.
                    if (text == null) {
                        actHandler.obtainMessage(Constants.GAME_MULT_MESSAGE_END_GAME).sendToTarget();
                        GeneratorBitmapBkg.this.cancel(true);
                        return;
                    }

                    // Layout width is the field width minus both borders, truncated to whole
                    // pixels.
                    StaticLayout layout = new StaticLayout(text, paint, (int) widthRect, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
                    int textHeightAddParams = layout.getHeight();

                    float bottomBordRect = heightField / 2.3f;
                    float topBordRect = heightField / 4;

                    float add = 0.99F;

                    // Fit the text size so that the text height lies between the borders
                    int cycleBreaker = 0;
                    // Same fitting as in drawFields: 1% steps toward the band, and the step moves
                    // toward 1 every 300 tries until it passes 1.
                    while (true) {
                        if (isCancelled()) return;

                        cycleBreaker++;
                        if ((textHeightAddParams > bottomBordRect) || (textHeightAddParams < topBordRect)) {
                            if (textHeightAddParams > bottomBordRect) {
                                paint.setTextSize(paint.getTextSize() * add);
                            } else if (textHeightAddParams < topBordRect) {
                                paint.setTextSize(paint.getTextSize() / add);
                            }

                            layout = new StaticLayout(text, paint, (int) widthRect, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
                            textHeightAddParams = layout.getHeight();
                        } else break;

                        if (cycleBreaker > 300) {
                            add += 0.0005f;
                            if (add > 1) break;
                            cycleBreaker = 0;
                        }
                    }

                    // Field 0 falls in the first thread's range, or in the last thread's when all
                    // earlier ranges are empty; the last field always belongs to the last thread.
                    if (i == 0) {
                        paint.setColor(res.getColor(R.color.darkGreen));
                        paint.setFakeBoldText(true);

                        layout = new StaticLayout(text, paint, (int) widthRect, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
                    }

                    if (i == fields.length - 1) {
                        paint.setColor(Color.RED);
                        paint.setFakeBoldText(true);

                        layout = new StaticLayout(text, paint, (int) widthRect, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
                    }

                    float startXTextVeiw = coordFields[i].left + widthBord;
                    float startYTextVeiw = coordFields[i].top + widthBord;

                    String resName = fields[i].getImageName();
                    int resId = res.getIdentifier(resName, "drawable", "com.evtevex.alkopoliya");
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;

                    Bitmap mBitmapImage;
                    try {
                        // Only decoding is guarded. On failure this thread sets the flag and
                        // stops, other threads carry on, and drawFieldsMult turns the flag into an
                        // OutOfMemoryError once all of them have joined.
                        mBitmapImage = BitmapFactory.decodeResource(res, resId);
                    } catch (OutOfMemoryError e) {
                        fieldsOutOfMemory = true;
                        return;
                    }

                    int widthImage = mBitmapImage.getWidth();
                    int heightImage = mBitmapImage.getHeight();

                    int widthDrawRect = (int) widthRect;
                    int heightDrawRect = (int) (heightField - widthBord - textHeightAddParams);

                    // Shrinks the picture to fit the height, then the width, never enlarging it;
                    // see drawFields for a worked example.
                    if (heightImage > heightDrawRect) {
                        float kh = (float) heightImage / (float) heightDrawRect;
                        heightImage /= kh;
                        widthImage /= kh;
                    }

                    if (widthImage > widthDrawRect) {
                        float kw = (float) widthImage / (float) widthDrawRect;
                        widthImage /= kw;
                        heightImage /= kw;
                    }

                    float addX = (widthDrawRect - widthImage) / 2;
                    float addY = (heightDrawRect - heightImage) / 2;

                    int left = (int) (coordFields[i].left + widthBord + addX);
                    int top = (int) (coordFields[i].top + textHeightAddParams + widthBord * 2 + addY);
                    int right = left + widthImage;
                    int bottom = top + heightImage;

                    Rect rect = new Rect(left, top, right, bottom);

                    // Checked before taking the canvas lock, so a cancelled task does not queue up
                    // more drawing.
                    if (isCancelled()) return;

                    // The canvas is shared between the drawing threads
                    synchronized (canvas) {
                        canvas.drawBitmap(mBitmapImage, null, rect, null);
                        mBitmapImage.recycle();

                        canvas.save();

                        // The layout draws from its own origin, so the canvas is moved to the
                        // field's text corner and restored afterwards, inside the lock so no other
                        // thread sees the shifted origin.
                        canvas.translate(startXTextVeiw, startYTextVeiw);
                        layout.draw(canvas);
                        canvas.restore();
                    }

                    if (i == 0) {
                        paint.setColor(Color.BLACK);
                        paint.setFakeBoldText(false);
                    }

                    Log.d("myLogs", "\t Field" + i + ": Done!");

                    Message msg = new Message();
                    msg.what = Constants.GAME_MESSAGE_UPDATE_LOADING_PROGRESS_BAR;

                    // Uses the shared counter rather than the field index, so progress counts
                    // finished fields from every thread. Example: after 20 of 40 fields with an 80
                    // percent share, it shows GenDataPercPart + 40.
                    msg.arg1 = Constants.GenDataPercPart + (int) (drawedFields.incrementAndGet() * stepPbVal);

                    actHandler.sendMessage(msg);

                    if (isCancelled()) return;
                }
            }
        }
    }
}
