package com.evtevex.alkopoliya;

import android.content.Context;

import com.evtevex.alkopoliya.managers.MySharedPreferences;

import java.lang.reflect.Field;

/**
 * MySharedPreferences keeps its SharedPreferences in a static field, which outlives the
 * application of one Robolectric test; each test loads it anew from its own application.
 */
public final class TestPrefs {
    private TestPrefs() {
    }

    public static void reload(Context context) {
        try {
            Field field = MySharedPreferences.class.getDeclaredField("sPrefs");
            field.setAccessible(true);
            // Clearing the field first makes load() read from the given context instead of keeping
            // the old instance.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test at once rather than leaving stale prefs behind.
            throw new AssertionError(e);
        }
        MySharedPreferences.load(context);
    }
}
