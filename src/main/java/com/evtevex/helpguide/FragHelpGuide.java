/*
 * Shows a guide's highlight steps one at a time in a full-screen HelpView, starting at the first
 * HelpViewData and moving to the next each time a touch is released. The list comes from setArgs
 * or, if none was given, from the current HelpGuide instance when the view is created.
 * curViewIndex is shared by onCreateView and the touch listener. When the steps run out or the
 * list is null, the fragment asks the current HelpGuide to close it.
 */
package com.evtevex.helpguide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragHelpGuide extends Fragment {

    private ArrayList<HelpViewData> hvData;
    /**
     * Read when the fragment object is made and may be null here; the code re-reads
     * HelpGuide.getInstance() before each later use.
     */
    private HelpGuideInterface helpInterface = HelpGuide.getInstance();
    private HelpView helpView;
    private int curViewIndex = 0;

    public void setArgs(ArrayList<HelpViewData> data){
        hvData = data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helpView = new HelpView(getContext());
        helpView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            helpView.setData(hvData.get(curViewIndex));
        }catch (NullPointerException ex){
            // данные не переданы — берём их у активного HelpGuide
            try {
                if(helpInterface==null) helpInterface = HelpGuide.getInstance();
                hvData = helpInterface.getData();
                helpView.setData(hvData.get(curViewIndex));
            }catch (NullPointerException ex_){
                // With no data from either source, the fragment removes itself without drawing a
                // highlight.
                getFragmentManager().beginTransaction().remove(this).commit();
            }
        }

        setListener(helpView);
        return helpView;
    }

    private void setListener(View view){

        // The empty listener makes the view clickable, so its own touch handling claims
        // ACTION_DOWN while onTouch returns false; without it the gesture's ACTION_UP would not
        // reach the listener below and steps would not advance.
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }
        );

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    //Отпускаем ВверхЬ
                    case MotionEvent.ACTION_UP:
                        try {
                            // Pre-increment moves on before reading: with two steps, the first
                            // release shows index 1, and the second asks for index 2, throws and
                            // closes the guide.
                            helpView.setData(hvData.get(++curViewIndex));
                        } catch (IndexOutOfBoundsException ex) {
                            helpInterface = HelpGuide.getInstance();
                            if(helpInterface!=null) helpInterface.closeFragment();
                        } catch (NullPointerException ex){
                            helpInterface = HelpGuide.getInstance();
                            if(helpInterface!=null) helpInterface.closeFragment();
                        }
                        break;
                }
                return false;
            }
        });
    }
}
