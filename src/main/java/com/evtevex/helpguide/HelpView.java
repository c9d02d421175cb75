/*
 * Full-screen view that dims the screen and cuts a see-through shape around one rectangle, with
 * optional wrapped text. setData takes a HelpViewData, picks the shape from the rectangle's aspect
 * ratio when its type is -1, resolves -1 colours to resource defaults and redraws. draw renders
 * into an offscreen bitmap, where drawBkg paints the dimming layers, the hole and its outlines,
 * and drawText places the text at the step's position. Until setData runs, type is TypeEmpty and
 * text is null, so nothing is drawn.
 */
package com.evtevex.helpguide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Зона, выделяющая необходимые элементы на экране
 */
public class HelpView extends View {

    public static final int TypeEmpty = -1;
    public static final int TypeCircle = 1;
    public static final int TypeOval = 2;
    public static final int TypeRoundRect = 3;

    /**
     * Centre positions are 1-3, left 4-6 and right 7-9; HelpGuide.setTxtPos maps them to pixel
     * points.
     */
    public static final int TextPosLeftTop = 4;
    public static final int TextPosLeftCenter = 5;
    public static final int TextPosLeftBottom = 6;
    public static final int TextPosCenterTop = 1;
    public static final int TextPosCenterCenter = 2;
    public static final int TextPosCenterBottom = 3;
    public static final int TextPosRightTop = 7;
    public static final int TextPosRightCenter = 8;
    public static final int TextPosRightBottom = 9;

    public RectF rect = null;
    public int bkgColor;
    public int txtColor;
    public int type;
    public String text;

    private int borderSize;
    private int defBkgColor;
    private int defTxtColor;
    private int defGreyColor;

    public int width, height;
    private Point txtPos;
    private int textRectWidth;
    private TextPaint txtPaint;
    private Paint bkgPaint;
    private Paint greyPaint;
    private Paint clearPaint;
    private Paint strokePaint;

    public HelpView(Context context) {
        super(context);
        init(context);
    }

    public HelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HelpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        // Gap between the hole and its outer ring, a twenty-fifth of screen height (76 px on a
        // 1920 px screen); outlines are an eighth of it, 9 px.
        borderSize = context.getResources().getDisplayMetrics().heightPixels / 25;
        defBkgColor = context.getResources().getColor(R.color.bkg_blue_hf);
        defTxtColor = context.getResources().getColor(R.color.dirt_white);
        defGreyColor = context.getResources().getColor(R.color.bkg_grey_hf);
        width = 0;
        height = 0;
        type = TypeEmpty;
        text = null;
        txtPos = new Point(20, 20);

        // цвет заливки заднего фона
        bkgPaint = new Paint();
        bkgPaint.setColor(defBkgColor);
        // цвет заливки прозрачных рамок
        greyPaint = new Paint();
        greyPaint.setColor(defGreyColor);
        // цвет и размер обводки фигур
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(borderSize/8);
        strokePaint.setColor(bkgColor);
        // цвет для формирования прозрачных областей
        clearPaint = new Paint();
        clearPaint.setColor(context.getResources().getColor(android.R.color.transparent));
        // CLEAR mode sets covered pixels to fully transparent whatever the colour, which is how
        // the hole is cut.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Стиль текстового поля
        float defTxtSystemSize = context.getResources().getDisplayMetrics().heightPixels / 20;
        textRectWidth = (int)(context.getResources().getDisplayMetrics().widthPixels / 2.5);
        txtPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
        txtPaint.setColor(defTxtColor);
        txtPaint.setTextSize(defTxtSystemSize);
        txtPaint.setShadowLayer(2, 2, 2, defGreyColor);
    }

    // функция перерисовки
    @Override
    public void draw(Canvas canvas) {
        if(width==0 || height==0){
            width = getWidth();
            height = getHeight();
        }
        // создаём bitmap для рисования на нём
        Bitmap tempBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        // создаём canvas для работы с tempBitmap
        Canvas tempCanvas = new Canvas(tempBitmap);

        drawBkg(tempCanvas);     // рисуем задний фон
        if(text!=null) drawText(tempCanvas);

        // рисуем tempBitmap
        canvas.drawBitmap(tempBitmap, 0, 0, null);
    }

    private void drawBkg(Canvas tempCanvas){
        // Skipping TypeEmpty also keeps rect, still null before setData, from being read; a type
        // outside the three shapes gets only the grey fill.
        if(type != TypeEmpty) {
            tempCanvas.drawRect(0, 0, width, height, greyPaint);
            RectF borderRect = new RectF(rect);
            borderRect.left -= borderSize;
            borderRect.top -= borderSize;
            borderRect.right += borderSize;
            borderRect.bottom += borderSize;
            switch (type) {
                case TypeCircle:
                    // Order matters: the outer shape is cleared before bkgPaint covers the screen,
                    // so the ring between outer and inner shapes holds bkgPaint alone while the
                    // rest has bkgPaint over greyPaint; clearing the inner shape then leaves a
                    // fully transparent hole. The radius is half the longer side, e.g. 100 for a
                    // 200x100 rect, plus borderSize for the ring.
                    tempCanvas.drawCircle(rect.centerX(), rect.centerY(),  Math.max(rect.width(), rect.height()) / 2f + borderSize, clearPaint);
                    tempCanvas.drawRect(0, 0, width, height, bkgPaint);
                    tempCanvas.drawCircle(rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height()) / 2f, clearPaint);

                    // The outer edge is outlined in grey and the inner edge in the current
                    // background colour.
                    strokePaint.setColor(defGreyColor);
                    tempCanvas.drawCircle(rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height()) / 2f + borderSize, strokePaint);

                    strokePaint.setColor(bkgColor);
                    tempCanvas.drawCircle(rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height()) / 2f, strokePaint);

                    break;
                case TypeOval:
                    tempCanvas.drawOval(borderRect, clearPaint);
                    tempCanvas.drawRect(0, 0, width, height, bkgPaint);
                    tempCanvas.drawOval(rect, clearPaint);

                    strokePaint.setColor(defGreyColor);
                    tempCanvas.drawOval(borderRect, strokePaint);

                    strokePaint.setColor(bkgColor);
                    tempCanvas.drawOval(rect, strokePaint);
                    break;
                case TypeRoundRect:
                    // Corner radii are a tenth of the inner rectangle's width and height and are
                    // reused for the larger border rectangle.
                    tempCanvas.drawRoundRect(borderRect, rect.width() / 10f, rect.height() / 10f, clearPaint);
                    tempCanvas.drawRect(0, 0, width, height, bkgPaint);
                    tempCanvas.drawRoundRect(rect, rect.width() / 10f, rect.height() / 10f, clearPaint);

                    strokePaint.setColor(defGreyColor);
                    tempCanvas.drawRoundRect(borderRect, rect.width() / 10f, rect.height() / 10f, strokePaint);

                    strokePaint.setColor(bkgColor);
                    tempCanvas.drawRoundRect(rect, rect.width() / 10f, rect.height() / 10f, strokePaint);
                    break;
            }
        }
    }

    private void drawText(Canvas tempCanvas){
        // Wraps text to textRectWidth with line spacing multiplier 1 and 1 px extra; translating
        // to txtPos puts the block's top-left there, and restore undoes the shift.
        StaticLayout txtRect = new StaticLayout(text, txtPaint, textRectWidth,
                Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
        tempCanvas.save();
        tempCanvas.translate(txtPos.x, txtPos.y);
        txtRect.draw(tempCanvas);
        tempCanvas.restore();
    }

    // задаёт данные выделяемой области и текста
    public void setData(HelpViewData hvData){
        rect = hvData.rectView;
        if(hvData.type==TypeEmpty){
            // Ratio of longer to shorter side: above 1.5 gives a rounded rectangle, above 1.25 an
            // oval, otherwise a circle, so 300x100 (3) is RoundRect, 140x100 (1.4) Oval and
            // 120x100 (1.2) Circle. One zero side makes the ratio infinite (RoundRect); two zero
            // sides give NaN (Circle).
            if( (float)Math.max(rect.width(), rect.height()) / (float)Math.min(rect.width(), rect.height()) > 1.5)
                type = TypeRoundRect;
            else
            if( (float)Math.max(rect.width(), rect.height()) / (float)Math.min(rect.width(), rect.height()) > 1.25)
                type = TypeOval;
            else
                type = TypeCircle;
        } else type = hvData.type;
        // -1 means unset and falls back to the resource default; bkgColor also colours the inner
        // outline in drawBkg.
        if(hvData.bkgColor != -1) bkgColor = hvData.bkgColor;
        else bkgColor = defBkgColor;
        bkgPaint.setColor(bkgColor);
        if(hvData.txtColor != -1) txtColor = hvData.txtColor;
        else txtColor = defTxtColor;
        txtPaint.setColor(txtColor);
        if(hvData.text != null) text = hvData.text;
        else text = null;
        // The Point object is shared with the HelpViewData, not copied.
        txtPos = hvData.textPos;
        invalidate(); // вызываем redraw
    }
}
