/*
 * Collects 2 to Constants.MaxNumberOfPlayers names, one EditText per player, in a vertical list.
 * The list starts from the names saved in preferences, or from two empty fields. Starting stores
 * the names and the request code in preferences and opens the game for a result. A returned
 * "PlayersNames" array, when present, replaces the fields.
 */
package com.evtevex.alkopoliya.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evtevex.alkopoliya.MyContextWrapper;
import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.Constants;

/**
 * Asks the players' names, 2 to Constants.MaxNumberOfPlayers, and starts the game of the request
 * code the launcher opened it with.
 */
public class PlayersActivity extends AppCompatActivity {
    public static final String EXTRA_REQ_CODE = "ReqCode";

    private LinearLayout namesList;
    private int reqCode;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.players);
        // Without the extra, the random alcohol game's code is used.
        reqCode = getIntent().getIntExtra(EXTRA_REQ_CODE, Constants.RandAlcoReqCode);
        namesList = findViewById(R.id.players_names_ll);
        String[] names = MySharedPreferences.getPlayersNames();
        // new String[2] holds two nulls, which give two empty fields.
        setNames(names != null ? names : new String[2]);

        findViewById(R.id.players_add_btn).setOnClickListener(v -> {
            if (namesList.getChildCount() < Constants.MaxNumberOfPlayers) {
                addField(null);
            }
        });
        findViewById(R.id.players_remove_btn).setOnClickListener(v -> {
            // Only the last field is removed, so the hints of the remaining fields stay numbered
            // 1..n.
            if (namesList.getChildCount() > 2) {
                namesList.removeViewAt(namesList.getChildCount() - 1);
            }
        });
        AppCompatCheckBox saveNames = findViewById(R.id.players_save_names_chk);
        saveNames.setChecked(MySharedPreferences.getSavePlayersNames());
        // This toggles the stored flag rather than writing isChecked. It stays in step with the
        // box only because the box starts from the stored value.
        saveNames.setOnClickListener(v -> MySharedPreferences.changeSavePlayersNames());
        findViewById(R.id.players_start_btn).setOnClickListener(v -> startGame());
    }

    private void setNames(String[] names) {
        namesList.removeAllViews();
        for (String name : names) {
            addField(name);
        }
    }

    private void addField(String name) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        // An empty field becomes this hint, as a player added in game does.
        field.setHint(getString(R.string.menu_name_hint) + " " + (namesList.getChildCount() + 1));
        field.setText(name);
        namesList.addView(field);
    }

    private void startGame() {
        String[] names = new String[namesList.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            EditText field = (EditText) namesList.getChildAt(i);
            String name = field.getText().toString().trim();
            // Names are trimmed. A blank third field becomes the hint text, for example the hint
            // word followed by " 3".
            names[i] = name.isEmpty() ? field.getHint().toString() : name;
        }
        MySharedPreferences.setPlayersNames(names);
        // The code is stored before the game starts, so the game can read which mode it was
        // started for.
        MySharedPreferences.setCurGameReqCode(reqCode);
        startActivityForResult(new Intent(this, RandGameActivity.class), reqCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the game finishes without a result intent. The fields are replaced
        // only when a names array came back.
        if (data != null && data.getStringArrayExtra("PlayersNames") != null) {
            setNames(data.getStringArrayExtra("PlayersNames"));
        }
    }
}
