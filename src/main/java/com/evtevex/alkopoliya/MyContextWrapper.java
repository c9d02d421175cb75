/*
 * Applies the language saved in preferences to a Context and returns a ContextWrapper whose
 * resources use it. The saved value is an index into R.array.locales, and the resulting Locale is
 * applied in one of three ways depending on the Android version.
 */
package com.evtevex.alkopoliya;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.Constants;

import java.util.Locale;

@SuppressWarnings("all")
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * Returns a context using the saved language; with none chosen the system locale stays. The
     * index must be valid in R.array.locales.
     */
    public static ContextWrapper wrap(Context context) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();

        String[] locales = res.getStringArray(R.array.locales);
        // The saved index picks a language code from R.array.locales.
        int lang = MySharedPreferences.getLanguage();

        if (lang == Constants.LanguageNon) {
            Log.e("myLogs", "Localization is not specified");
            return new ContextWrapper(context);
        }

        Locale locale = new Locale(locales[lang]);
        // From API 24, the locale list and the process default are set and a new configuration
        // context is built. From API 17, only a new configuration context is built. Older versions
        // change the shared Resources in place, so the original context changes too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            context = context.createConfigurationContext(config);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        return new ContextWrapper(context);
    }
}
