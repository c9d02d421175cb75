/*
 * Plain holder for one highlight step; -1 in type, bkgColor or txtColor means unset, so HelpView
 * picks the shape or the default colour.
 */
package com.evtevex.helpguide;

import android.graphics.Point;
import android.graphics.RectF;

public class HelpViewData {
    public RectF rectView;
    public int type;
    public int bkgColor;
    public int txtColor;
    public String text;
    public Point textPos;

    public HelpViewData(){
        init();
    }
    public HelpViewData(RectF rectV){
        init();
        rectView = new RectF(rectV);
    }
    /**
     * Copies only the rectangle, type and text; colours and textPos keep their defaults.
     */
    public HelpViewData(HelpViewData copy){
        init();
        rectView = new RectF(copy.rectView);
        type = copy.type;
        text = copy.text;
    }

    private void init(){
        rectView = null;
        type = -1;
        bkgColor = -1;
        txtColor = -1;
        text = null;
        textPos = new Point(20, 20);
    }
}
