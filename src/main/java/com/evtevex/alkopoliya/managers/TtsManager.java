/*
 * Keeps one shared text-to-speech engine for the app and the steps around it: checking that voice
 * data exists, offering to install the engine or its data, creating the engine in the language the
 * user chose, and speaking. startTtsDataCheck records whether a data-check activity could be
 * launched, and openInstallTtsDialog reads that flag later to choose what to install. initTTS must
 * run before speak does anything; until then, and after shutdown, speak returns false.
 * Initialisation finishes asynchronously and reports back through OnTtsInitListener.
 */
package com.evtevex.alkopoliya.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;

import com.evtevex.alkopoliya.R;
import com.evtevex.alkopoliya.listeners.OnTtsInitListener;
import com.evtevex.alkopoliya.structs.Constants;

import java.util.Locale;

public class TtsManager
{
    /**
     * Set by the constructor itself, so getInstance returns the same object on every later call.
     */
    private static TtsManager  INSTANCE;
    private TextToSpeech       tts;
    /**
     * True only when the data-check intent was launched without ActivityNotFoundException, meaning
     * a TTS engine is present; it is reset at the start of every check.
     */
    private boolean            isTtsInstalled;

    private TtsManager()
    {
        INSTANCE = this;
        isTtsInstalled = false;
    }

    public static TtsManager getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new TtsManager();
        }
        return INSTANCE;
    }

    /**
     * Starts the engine's data check; the result arrives later in the activity's
     * onActivityResult under TTS_DATA_CHECK_CODE.
     */
    public void startTtsDataCheck(Activity cxt)
    {
        // Cleared first, so a failed launch leaves the flag false rather than keeping an earlier
        // result.
        isTtsInstalled = false;
        Intent intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        try
        {
            cxt.startActivityForResult(intent, Constants.TTS_DATA_CHECK_CODE);
            isTtsInstalled = true;
        }
        catch (ActivityNotFoundException e)
        {
            Log.w("myLogs", e);
        }
    }

    private void installTts(Activity cxt)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A market URI opens the store page for that engine package; with no app to handle it,
            // the exception is only logged.
            intent.setData(Uri.parse("market://details?id=com.google.android.tts"));
            cxt.startActivity(intent);
        }
        catch (android.content.ActivityNotFoundException e)
        {
            Log.w("myLogs", e);
        }
    }

    private void installTtsData(Activity cxt)
    {
        try
        {
            Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            cxt.startActivity(intent);
        }
        catch (Exception e)
        {
            Log.w("myLogs", e);
        }
    }

    public void openInstallTtsDialog(Activity cxt)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        builder.setTitle(R.string.tts_dialog_title);
        builder.setMessage(R.string.tts_dialog_message);
        builder.setPositiveButton(R.string.tts_dialog_yes, (dialog, which) -> {
            // With no engine present, the engine itself is offered; with an engine present, only
            // its voice data is installed.
            if (!isTtsInstalled)
            {
                installTts(cxt);
            }
            else
            {
                installTtsData(cxt);
            }
        });
        builder.setNegativeButton(R.string.tts_dialog_no, (dialog, which) -> {
            // Declining turns auto-speak off in both the on-screen checkbox and the stored
            // preference, so the dialog is not driven again by that setting.
            AppCompatCheckBox autoSpeakChk = cxt.findViewById(R.id.autospeak_state_chk);
            autoSpeakChk.setChecked(false);
            MySharedPreferences.setAutoSpeakMod(false);
        });
        builder.show();
    }

    public void initTTS(Activity cxt, OnTtsInitListener onTtsInitListener)
    {
        tts = new TextToSpeech(cxt, status -> {
            if (status == TextToSpeech.SUCCESS)
            {
                String[] locales = cxt.getResources().getStringArray(R.array.locales);
                // The stored language is an index into R.array.locales; for example, an index of 1
                // selects the second entry, which becomes the Locale tag.
                String lang = locales[MySharedPreferences.getLanguage()];
                Locale loc = new Locale(lang);
                // Starts as the "missing data" code, so if setLanguage throws, the engine is
                // reported as not initialised.
                int resultTTS = TextToSpeech.LANG_MISSING_DATA;
                try
                {
                    resultTTS = tts.setLanguage(loc);
                }
                catch (IllegalArgumentException e)
                {
                    // setLanguage may reject an invalid locale; treat it as unsupported
                }
                // Any other setLanguage result, such as available or country-available, counts as
                // success.
                boolean isInitialized = (resultTTS != TextToSpeech.LANG_MISSING_DATA) && (resultTTS != TextToSpeech.LANG_NOT_SUPPORTED);
                onTtsInitListener.initFinished(isInitialized);
            }
            else
            {
                onTtsInitListener.initFinished(false);
            }
        });
    }

    public boolean speak(String text)
    {
        if (tts == null) return false;
        // QUEUE_FLUSH drops whatever is still queued or playing, so each call replaces the
        // previous utterance.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        return true;
    }

    public void stop()
    {
        if (tts != null) tts.stop();
    }

    public void shutdown()
    {
        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
            // Nulling the engine makes speak return false until initTTS builds a new one.
            tts = null;
        }
    }
}
