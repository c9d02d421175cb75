/*
 * Collects highlight steps for a help overlay and shows them in a FragHelpGuide over the
 * activity's content. Each added view becomes one HelpViewData holding its padded on-screen
 * rectangle, and the one-argument setters edit the last added step, so a view is added first and
 * then configured. show passes this same list object to the fragment, which also reaches the guide
 * through the static instance to fetch data and to close. closeFragment removes the fragment, and
 * destroy clears that shared state.
 */
package com.evtevex.helpguide;

import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;

public class HelpGuide implements HelpGuideInterface {
    /**
     * Set by the constructor and cleared by destroy; FragHelpGuide reaches the guide only through
     * this field.
     */
    private static HelpGuideInterface instance;
    public HelpGuide(AppCompatActivity acti, View view){
        act = acti;
        fragManager = act.getSupportFragmentManager();
        hvData = new ArrayList<>();
        calcCoord(view);
        instance = this;
    }

    public void destroy(){
        // The listener is called before any field is cleared; destroy runs both on close and when
        // show fails.
        if(onHelpCloseListener !=null) onHelpCloseListener.onClose();
        act = null;
        try {
            hvData.clear();
            hvData = null;
        }catch (NullPointerException ex){/* ошибка при закрытии объекта */}
        frag = null;
        instance = null;
        onHelpCloseListener = null;
    }

    public boolean show(){
        FragmentTransaction transaction;
        // If beginTransaction or commit throws IllegalStateException, as commit does once the
        // activity has saved its state, the guide is destroyed and false is returned.
        try {
            transaction = fragManager.beginTransaction();
            frag = new FragHelpGuide();
            frag.setArgs(hvData);
            transaction.add(android.R.id.content, frag);
            transaction.commit();
        }catch (IllegalStateException ex){
            destroy();
            return false;
        }
        return true;
    }

    public void setOnHelpCloseListener(OnHelpCloseListener eventListener){
        onHelpCloseListener = eventListener;
    }

    private void calcCoord(View view){
        int[] viewCoordArray = new int[2];
        view.getLocationOnScreen(viewCoordArray);
        // dp is one twentieth of screen height, divided as integers: with heightPixels 1920 it is
        // 96, so a 300x80 view at (100,200) gives the rectangle (4,104)-(496,376).
        float dp = act.getResources().getDisplayMetrics().heightPixels / 20;
        float x1 = viewCoordArray[0] - dp;
        float y1 = viewCoordArray[1] - dp;
        float x2 = viewCoordArray[0] + view.getWidth() + dp;
        float y2 = viewCoordArray[1] + view.getHeight() + dp;
        RectF rectVies = new RectF(x1, y1, x2, y2);
        hvData.add(new HelpViewData(rectVies));
    }

    @Override
    public void closeFragment() {
        FragmentTransaction transaction = fragManager.beginTransaction();
        // удаляем фрагмент
        if(frag!=null && !frag.isDetached()) transaction.remove(frag);
        transaction.commit();
        destroy();
    }

    @Override
    public ArrayList<HelpViewData> getData() {
        return hvData;
    }

    public static HelpGuideInterface getInstance(){
        return instance;
    }

    private AppCompatActivity act;
    private FragmentManager fragManager;
    private FragHelpGuide frag;
    private ArrayList<HelpViewData> hvData;
    private OnHelpCloseListener onHelpCloseListener = null;

    public void addView(View view){
        calcCoord(view);
    }

    public void setRectView(RectF nRectView, int myIndex){
        hvData.get(myIndex).rectView = nRectView;
    }
    public void setRectView(RectF nRectView){
        setRectView(nRectView, hvData.size()-1);
    }

    public void setType(int type, int myIndex){
        hvData.get(myIndex).type = type;
    }
    public void setType(int type){
        setType(type, hvData.size()-1);
    }

    public void setText(String text, int myIndex){
        hvData.get(myIndex).text = text;
    }
    public void setText(String text){
        setText(text, hvData.size()-1);
    }

    public void setBkgColor(int color, int myIndex){
        hvData.get(myIndex).bkgColor = color;
    }
    public void setBkgColor(int color){
        setBkgColor(color, hvData.size()-1);
    }

    public void setTxtColor(int color, int myIndex){
        hvData.get(myIndex).txtColor = color;
    }
    public void setTxtColor(int color){
        setTxtColor(color, hvData.size()-1);
    }

    public void setTxtPos(int place, int myIndex){
        // The screen is split into thirds, and xCenter*3/2 is about half the width. With
        // 1080x1920: xCenter 360, yCenter 640, txtRectWidth 432, dp 64.
        int xCenter = act.getResources().getDisplayMetrics().widthPixels / 3;
        int yCenter = act.getResources().getDisplayMetrics().heightPixels / 3;
        int txtRectWidth = (int)(act.getResources().getDisplayMetrics().widthPixels / 2.5);
        int dp = yCenter / 10;
        Point pos = new Point();

        switch (place){
            case HelpView.TextPosLeftTop:
                pos.x = dp;
                pos.y = dp;
                break;
            case HelpView.TextPosLeftCenter:
                pos.x = dp;
                pos.y = yCenter;
                break;
            // Rows give the top of the text block: top at dp, centre at one third of the height,
            // bottom at two thirds minus dp, i.e. 64, 640 and 1216 on a 1920 px screen.
            case HelpView.TextPosLeftBottom:
                pos.x = dp;
                pos.y = yCenter * 2 - dp;
                break;

            // Centre columns start half the text width left of the middle: 540-216 = 324.
            case HelpView.TextPosCenterTop:
                pos.x = xCenter * 3 / 2 - txtRectWidth / 2;
                pos.y = dp;
                break;
            case HelpView.TextPosCenterCenter:
                pos.x = xCenter * 3 / 2 - txtRectWidth / 2;
                pos.y = yCenter;
                break;
            case HelpView.TextPosCenterBottom:
                pos.x = xCenter * 3 / 2 - txtRectWidth / 2;
                pos.y = yCenter * 2 - dp;
                break;

            // Right columns end dp short of about the full width: 1080-432-64 = 584; an unknown
            // place leaves pos at (0,0).
            case HelpView.TextPosRightTop:
                pos.x = xCenter * 3 / 2 * 2 - txtRectWidth - dp;
                pos.y = dp;
                break;
            case HelpView.TextPosRightCenter:
                pos.x = xCenter * 3 / 2 * 2 - txtRectWidth - dp;
                pos.y = yCenter;
                break;
            case HelpView.TextPosRightBottom:
                pos.x = xCenter * 3 / 2 * 2 - txtRectWidth - dp;
                pos.y = yCenter * 2 - dp;
                break;
        }
        hvData.get(myIndex).textPos = pos;
    }
    public void setTxtPos(int place){
        setTxtPos(place, hvData.size()-1);
    }
}
