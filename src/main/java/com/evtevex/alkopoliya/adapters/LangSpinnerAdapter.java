/*
 * Spinner adapter that shows each language label next to a flag image, both in the closed view and
 * in the drop-down. Image names are turned into drawable ids once, in the constructor. After that,
 * position i always pairs langs[i] with resImgs[i]. The context is held weakly and read each time
 * a row has to be inflated.
 */
package com.evtevex.alkopoliya.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevex.alkopoliya.R;

import java.lang.ref.WeakReference;

public class LangSpinnerAdapter extends ArrayAdapter<String> {

    private final WeakReference<Context> context;
    private String[] langs;
    private int[] resImgs;
    private int viewRes;
    private int dropDownViewRes;

    public LangSpinnerAdapter(Context context, int viewRes, String[] strings, String[] imgs) {
        super(context, viewRes, strings);
        this.context = new WeakReference<>(context);
        this.viewRes = viewRes;
        langs = strings;
        // imgs must have at least as many entries as strings, because both views index resImgs
        // with the same position they use for langs.
        resImgs = new int[imgs.length];
        for(int i = 0; i < imgs.length; i++) {
            // getIdentifier searches the drawables of the fixed package and returns 0 when no
            // drawable has that name.
            resImgs[i] = context.getResources().getIdentifier(imgs[i],
                    "drawable", "com.evtevex.alkopoliya");
        }
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        // The layout id is kept because getDropDownView inflates it directly, so it must be set
        // before the drop-down is shown.
        dropDownViewRes = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if(convertView == null)
            convertView = View.inflate(this.context.get(), viewRes, null);

        TextView tv = convertView.findViewById(R.id.lang_spinner_tv);
        tv.setText(langs[position]);

        ImageView img = convertView.findViewById(R.id.lang_spinner_img);
        img.setImageResource(resImgs[position]);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = View.inflate(this.context.get(), dropDownViewRes, null);
        TextView tv = convertView.findViewById(R.id.lang_spinner_tv);
        tv.setText(langs[position]);

        ImageView img = convertView.findViewById(R.id.lang_spinner_img);
        img.setImageResource(resImgs[position]);

        return convertView;
    }
}
