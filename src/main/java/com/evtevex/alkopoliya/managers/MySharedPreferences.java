/*
 * Keeps the app's settings, player names, first-launch flags and game state in the default
 * SharedPreferences, exposed through static getters, setters and toggles. load must run first: it
 * sets the shared static sPrefs once and writes defaults for missing keys, and every other method
 * uses sPrefs with no null check. Each write uses a fresh editor and commits synchronously before
 * returning, and several setters and toggles then copy the new value into a Crashlytics custom
 * key. Player names are kept as one key per index plus a count key, which setPlayersNames,
 * getPlayersNames and removePlayersNames all depend on to find the names.
 */
package com.evtevex.alkopoliya.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.evtevex.alkopoliya.structs.Constants;

public class MySharedPreferences {
    /**
     * Set only by load and shared by every method; any other call made before load throws
     * NullPointerException on sPrefs.
     */
    private static SharedPreferences sPrefs;

    /**
     * These key strings are what is stored on the device, so changing one leaves the saved value
     * unreachable and the default is read instead. PLAYER_NAME is a prefix with the index
     * appended, e.g. "PLAYER_NAME0", "PLAYER_NAME1".
     */
    private static final String PLAYER_NAME = "PLAYER_NAME";
    /**
     * Number of indexed PLAYER_NAME keys in use; readers and removers loop up to this count.
     */
    private static final String NUMBER_PLAYER_NAMES = "NUMBER_PLAYER_NAMES";
    private static final String OLD_VERSION_CODE = "OLD_VERSION_CODE";
    private static final String CAMERA_MOVE_MOD = "CAMERA_MOVE_MOD";
    private static final String RAND_MAP_SIZE = "RAND_MAP_SIZE";
    private static final String RAND_ALCO_PERC = "RAND_ALCO_PERC";
    private static final String CUR_SET_OF_TASKS_TABLE_NAME = "CUR_SET_OF_TASKS_TABLE_NAME";
    private static final String IS_FIRST_LAUNCH_MENU_STAND = "IS_FIRST_LAUNCH_MENU_STAND";
    private static final String IS_FIRST_LAUNCH_MENU_RAND = "IS_FIRST_LAUNCH_MENU_RAND";
    private static final String IS_FIRST_LAUNCH_MENU_MULT = "IS_FIRST_LAUNCH_MENU_MULT";
    private static final String IS_FIRST_LAUNCH_GAME = "IS_FIRST_LAUNCH_GAME";
    private static final String IS_FIRST_LAUNCH_GAME_MULT = "IS_FIRST_LAUNCH_GAME_MULT";
    private static final String IS_FIRST_LAUNCH_TASKS_CHANGER = "IS_FIRST_LAUNCH_TASKS_CHANGER";
    private static final String IS_FIRST_LAUNCH_SOT_EDITOR = "IS_FIRST_LAUNCH_SOT_EDITOR";
    private static final String LANGUAGE = "LANGUAGE_ID";
    private static final String AUTOSPEAK_MOD = "AUTOSPEAK_MOD";
    private static final String KUBIK_ANIMATION = "KUBIK_ANIMATION";
    private static final String MEMES_ANIMATION = "MEMES_ANIMATION";
    private static final String DYNAMIC_CHANGE_TASKS = "DYNAMIC_CHANGE_TASKS";
    private static final String KUBIK_SOUND = "KUBIK_SOUND";
    private static final String CUR_PLAYER_MSG_STATE = "cur_player_msg_state";
    private static final String SAVE_PLAYERS_NAMES = "SAVE_PLAYERS_NAMES";
    private static final String GAME_BACKGROUND_HQ = "GAME_BACKGROUND_HQ";
    private static final String CUR_GAME_REQ_CODE = "CUR_GAME_REQ_CODE";
    private static final String SHAKE_KUBIK = "SHAKE_KUBIK";
    private static final String SHAKE_KUBIK_SENSITIVITY = "SHAKE_KUBIK_SENSITIVITY";
    private static final String MULT_DEVICE_ROLE = "MULT_DEVICE_ROLE";

    /**
     * Each DEF_ value is used both when load seeds a missing key and as the getter fallback, so
     * the two agree.
     */
    private static final boolean DEF_CUR_PLAYER_MSG_STATE = true;
    private static final boolean DEF_SHAKE_KUBIK = true;
    private static final boolean DEF_DYNAMIC_CHANGE_TASKS = true;
    private static final boolean DEF_AUTOSPEAK_MOD = false;
    private static final boolean DEF_KUBIK_ANIMATION = true;
    private static final boolean DEF_MEMES_ANIMATION = true;
    private static final boolean DEF_KUBIK_SOUND = false;
    private static final boolean DEF_SAVE_PLAYERS_NAMES = true;
    private static final boolean DEF_GAME_BACKGROUND_HQ = true;
    private static final boolean DEF_CAMERA_MOVE_MOD = true;
    private static final int DEF_RAND_MAP_SIZE = 52;
    private static final int DEF_RAND_ALCO_PERC = 25;

    private static final float DEF_SHAKE_KUBIK_SENSITIVITY = 2.75f;

    /**
     * Only the first call does any work; later calls return at once whatever context they pass.
     * Each key is written only if absent, so values the user already changed survive a restart.
     */
    public static void load(Context context) {
        if (sPrefs == null) {
            sPrefs = PreferenceManager.getDefaultSharedPreferences(context);


            // All defaults go into this one editor and are committed together at the end.
            SharedPreferences.Editor editor = sPrefs.edit();

            if (!sPrefs.contains(CUR_PLAYER_MSG_STATE)) {
                editor.putBoolean(CUR_PLAYER_MSG_STATE, DEF_CUR_PLAYER_MSG_STATE);
            }

            // Three cases: key missing, so seed true with a count of 0; key present and false, so
            // stored names are wiped at startup; key present and true, so names are kept.
            if (!sPrefs.contains(SAVE_PLAYERS_NAMES)) {
                editor.putBoolean(SAVE_PLAYERS_NAMES, DEF_SAVE_PLAYERS_NAMES);
                editor.putInt(NUMBER_PLAYER_NAMES, 0);
            } else if (!sPrefs.getBoolean(SAVE_PLAYERS_NAMES, DEF_SAVE_PLAYERS_NAMES)) {
                // removePlayersNames uses its own editor and commits at once, before the batched
                // commit below; it relies on sPrefs having been assigned above.
                removePlayersNames();
            }

            if (!sPrefs.contains(GAME_BACKGROUND_HQ)) {
                editor.putBoolean(GAME_BACKGROUND_HQ, DEF_GAME_BACKGROUND_HQ);
            }

            // 0 is the floor that setOldVerCode compares against, so the first positive code
            // passed is stored.
            if (!sPrefs.contains(OLD_VERSION_CODE)) {
                editor.putInt(OLD_VERSION_CODE, 0);
            }

            if (!sPrefs.contains(CAMERA_MOVE_MOD)) {
                editor.putBoolean(CAMERA_MOVE_MOD, DEF_CAMERA_MOVE_MOD);
            }

            // RAND_ALCO_PERC is seeded only together with RAND_MAP_SIZE; if the map size exists
            // without it, getRandAlcoPerc falls back to 25.
            if (!sPrefs.contains(RAND_MAP_SIZE)) {
                editor.putInt(RAND_MAP_SIZE, DEF_RAND_MAP_SIZE);
                editor.putInt(RAND_ALCO_PERC, DEF_RAND_ALCO_PERC);
            }

            if (!sPrefs.contains(CUR_SET_OF_TASKS_TABLE_NAME)) {
                // Same literal as the fallback in getCurSetOfTasksTableName.
                editor.putString(CUR_SET_OF_TASKS_TABLE_NAME, "Def_SOT_Primary");
            }

            // The first-launch flags are seeded true, while their getters fall back to false when
            // the key is missing.
            if (!sPrefs.contains(IS_FIRST_LAUNCH_MENU_STAND)) {
                editor.putBoolean(IS_FIRST_LAUNCH_MENU_STAND, true);
            }

            if (!sPrefs.contains(IS_FIRST_LAUNCH_MENU_RAND)) {
                editor.putBoolean(IS_FIRST_LAUNCH_MENU_RAND, true);
            }

            if (!sPrefs.contains(IS_FIRST_LAUNCH_MENU_MULT)) {
                editor.putBoolean(IS_FIRST_LAUNCH_MENU_MULT, true);
            }

            if (!sPrefs.contains(IS_FIRST_LAUNCH_GAME)) {
                editor.putBoolean(IS_FIRST_LAUNCH_GAME, true);
            }

            if (!sPrefs.contains(IS_FIRST_LAUNCH_GAME_MULT)) {
                editor.putBoolean(IS_FIRST_LAUNCH_GAME_MULT, true);
            }

            if (!sPrefs.contains(IS_FIRST_LAUNCH_TASKS_CHANGER)) {
                editor.putBoolean(IS_FIRST_LAUNCH_TASKS_CHANGER, true);
            }

            if (!sPrefs.contains(IS_FIRST_LAUNCH_SOT_EDITOR)) {
                editor.putBoolean(IS_FIRST_LAUNCH_SOT_EDITOR, true);
            }

            if (!sPrefs.contains(LANGUAGE)) {
                // getLanguage returns the same "not chosen" value when the key is missing.
                editor.putInt(LANGUAGE, Constants.LanguageNon);
            }

            if (!sPrefs.contains(AUTOSPEAK_MOD)) {
                editor.putBoolean(AUTOSPEAK_MOD, DEF_AUTOSPEAK_MOD);
            }

            if (!sPrefs.contains(KUBIK_ANIMATION)) {
                editor.putBoolean(KUBIK_ANIMATION, DEF_KUBIK_ANIMATION);
            }

            if (!sPrefs.contains(KUBIK_SOUND)) {
                editor.putBoolean(KUBIK_SOUND, DEF_KUBIK_SOUND);
            }

            if (!sPrefs.contains(DYNAMIC_CHANGE_TASKS)) {
                editor.putBoolean(DYNAMIC_CHANGE_TASKS, DEF_DYNAMIC_CHANGE_TASKS);
            }

            if (!sPrefs.contains(MEMES_ANIMATION)) {
                editor.putBoolean(MEMES_ANIMATION, DEF_MEMES_ANIMATION);
            }

            // The sensitivity is seeded only together with the shake flag, as with the random map
            // pair above.
            if (!sPrefs.contains(SHAKE_KUBIK)) {
                editor.putBoolean(SHAKE_KUBIK, DEF_SHAKE_KUBIK);
                editor.putFloat(SHAKE_KUBIK_SENSITIVITY, DEF_SHAKE_KUBIK_SENSITIVITY);
            }

            // Unlike the other keys, this is written on every load, so the multiplayer role always
            // starts as none after the process starts.
            editor.putInt(MULT_DEVICE_ROLE, Constants.MULT_DEVICE_ROLE_NONE);

            // commit writes to disk synchronously on the calling thread.
            editor.commit();
        }
    }

    /**
     * Reads the current value, using the default if the key is missing, and writes its negation;
     * the other change methods follow the same pattern.
     */
    public static void changeCurPlayerMsgState() {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(CUR_PLAYER_MSG_STATE, !sPrefs.getBoolean(CUR_PLAYER_MSG_STATE, DEF_CUR_PLAYER_MSG_STATE));
        editor.commit();
    }

    public static boolean getCurPlayerMsgState() {
        return sPrefs.getBoolean(CUR_PLAYER_MSG_STATE, DEF_CUR_PLAYER_MSG_STATE);
    }

    public static void changeSavePlayersNames() {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(SAVE_PLAYERS_NAMES,
                !sPrefs.getBoolean(SAVE_PLAYERS_NAMES, DEF_SAVE_PLAYERS_NAMES));
        editor.commit();
    }

    public static boolean getSavePlayersNames() {
        return sPrefs.getBoolean(SAVE_PLAYERS_NAMES, DEF_SAVE_PLAYERS_NAMES);
    }

    /**
     * Throws NullPointerException on a null array. Names are written to index keys 0..n-1, and
     * keys left over from a longer earlier list are removed.
     */
    public static void setPlayersNames(String[] names) {
        SharedPreferences.Editor editor = sPrefs.edit();

        for (int i = 0; i < names.length; i++) {
            editor.putString(PLAYER_NAME + i, names[i]);
        }
        // The count read here is the old one, since the editor's changes are not visible before
        // commit. Example: old count 5, new length 3 gives to = 2, removing PLAYER_NAME3 and
        // PLAYER_NAME4. If the new list is the same length or longer, to is zero or less and
        // nothing is removed.
        for (int i = names.length, j = 0,
             to = sPrefs.getInt(NUMBER_PLAYER_NAMES, 0) - names.length;
             j < to; i++, j++) {
            editor.remove(PLAYER_NAME + i);
        }
        // getPlayersNames sizes its array from this count, so it must match the keys just written.
        editor.putInt(NUMBER_PLAYER_NAMES, names.length);

        editor.commit();

        // Reports the player count as a Crashlytics custom key.
        Crashlytics.setInt("Players_count", names.length);
    }

    /**
     * Returns null, not an empty array, when the count is 0 or missing. A missing name key reads
     * as "".
     */
    public static String[] getPlayersNames() {
        String[] names = null;
        try {
            if (sPrefs.getInt(NUMBER_PLAYER_NAMES, 0) != 0) {
                names = new String[sPrefs.getInt(NUMBER_PLAYER_NAMES, 0)];
                for (int i = 0; i < names.length; i++) {
                    names[i] = sPrefs.getString(PLAYER_NAME + i, "");
                }
            }
        } catch (Exception ex) {
        }
        return names;
    }

    public static int getNumberPlayerNames() {
        return sPrefs.getInt(NUMBER_PLAYER_NAMES, 0);
    }

    /**
     * Removes every indexed name and then the count, after which getNumberPlayerNames returns 0
     * and getPlayersNames returns null.
     */
    public static void removePlayersNames() {
        SharedPreferences.Editor editor = sPrefs.edit();

        // The condition re-reads the count on each pass, but the removals are not applied until
        // commit, so the bound stays fixed.
        for (int i = 0; i < sPrefs.getInt(NUMBER_PLAYER_NAMES, 0); i++) {
            editor.remove(PLAYER_NAME + i);
        }

        editor.remove(NUMBER_PLAYER_NAMES);

        editor.commit();
    }

    public static boolean getGameBkgHqState() {
        return sPrefs.getBoolean(GAME_BACKGROUND_HQ, DEF_GAME_BACKGROUND_HQ);
    }

    /**
     * Crashlytics is updated after the commit by reading the value back, so it reports the stored
     * new state; the toggles below do the same.
     */
    public static void changeGameBkgHqState() {
        SharedPreferences.Editor editor = sPrefs.edit();

        editor.putBoolean(GAME_BACKGROUND_HQ, !sPrefs.getBoolean(GAME_BACKGROUND_HQ, DEF_GAME_BACKGROUND_HQ));

        editor.commit();

        Crashlytics.setBool("HD_graphic", sPrefs.getBoolean(GAME_BACKGROUND_HQ, DEF_GAME_BACKGROUND_HQ));
    }

    public static boolean isKubikAnimationEnable() {
        return sPrefs.getBoolean(KUBIK_ANIMATION, DEF_KUBIK_ANIMATION);
    }

    public static void changeKubikAnimationState() {
        SharedPreferences.Editor editor = sPrefs.edit();

        editor.putBoolean(KUBIK_ANIMATION, !sPrefs.getBoolean(KUBIK_ANIMATION, DEF_KUBIK_ANIMATION));

        editor.commit();

        Crashlytics.setBool("Kubik_animation", sPrefs.getBoolean(KUBIK_ANIMATION, DEF_KUBIK_ANIMATION));
    }

    public static boolean isMemesAnimationEnable() {
        return sPrefs.getBoolean(MEMES_ANIMATION, DEF_MEMES_ANIMATION);
    }

    public static void changeMemesAnimationState() {
        SharedPreferences.Editor editor = sPrefs.edit();

        editor.putBoolean(MEMES_ANIMATION, !sPrefs.getBoolean(MEMES_ANIMATION, DEF_MEMES_ANIMATION));

        editor.commit();

        Crashlytics.setBool("Memes_animation", sPrefs.getBoolean(MEMES_ANIMATION, DEF_MEMES_ANIMATION));
    }

    public static boolean isKubikShakeEnable() {
        return sPrefs.getBoolean(SHAKE_KUBIK, DEF_SHAKE_KUBIK);
    }

    public static void changeKubikShakeState() {
        SharedPreferences.Editor editor = sPrefs.edit();

        editor.putBoolean(SHAKE_KUBIK, !sPrefs.getBoolean(SHAKE_KUBIK, DEF_SHAKE_KUBIK));

        editor.commit();

        Crashlytics.setBool("Shake_kubik", sPrefs.getBoolean(SHAKE_KUBIK, DEF_SHAKE_KUBIK));
    }

    public static float getKubikShakeSensitivity() {
        return sPrefs.getFloat(SHAKE_KUBIK_SENSITIVITY, DEF_SHAKE_KUBIK_SENSITIVITY);
    }

    /**
     * No range check; any float, including negative ones, is stored and reported.
     */
    public static void setKubikShakeSensitivity(float sensitivity) {
        SharedPreferences.Editor editor = sPrefs.edit();

        editor.putFloat(SHAKE_KUBIK_SENSITIVITY, sensitivity);

        editor.commit();

        Crashlytics.setFloat("Shake_kubik_sensitivity", sensitivity);
    }

    public static boolean isKubikSoundEnable() {
        return sPrefs.getBoolean(KUBIK_SOUND, DEF_KUBIK_SOUND);
    }

    public static void changeKubikSoundState() {
        SharedPreferences.Editor editor = sPrefs.edit();

        editor.putBoolean(KUBIK_SOUND, !sPrefs.getBoolean(KUBIK_SOUND, DEF_KUBIK_SOUND));

        editor.commit();

        Crashlytics.setBool("Kubik_sound", sPrefs.getBoolean(KUBIK_SOUND, DEF_KUBIK_SOUND));
    }

    public static boolean isDynamicChangeTasksEnable() {
        return sPrefs.getBoolean(DYNAMIC_CHANGE_TASKS, DEF_DYNAMIC_CHANGE_TASKS);
    }

    public static void changeDynamicChangeTasksState() {
        SharedPreferences.Editor editor = sPrefs.edit();

        editor.putBoolean(DYNAMIC_CHANGE_TASKS, !sPrefs.getBoolean(DYNAMIC_CHANGE_TASKS, DEF_DYNAMIC_CHANGE_TASKS));

        editor.commit();

        Crashlytics.setBool("Dynamic_change_tasks", sPrefs.getBoolean(DYNAMIC_CHANGE_TASKS, DEF_DYNAMIC_CHANGE_TASKS));
    }

    /**
     * Only ever raises the stored code. Example: stored 12, argument 10 leaves 12; argument 15
     * stores 15.
     */
    public static void setOldVerCode(int oldVerCode) {
        if (sPrefs.getInt(OLD_VERSION_CODE, 0) < oldVerCode) {
            SharedPreferences.Editor editor = sPrefs.edit();
            editor.putInt(OLD_VERSION_CODE, oldVerCode);
            editor.commit();
        }
    }

    public static int getOldVerCode() {
        return sPrefs.getInt(OLD_VERSION_CODE, 0);
    }

    /**
     * The value stays until delCurGameReqCode removes it; load does not seed or reset this key.
     */
    public static void setCurGameReqCode(int curGameReqCode) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putInt(CUR_GAME_REQ_CODE, curGameReqCode);
        editor.commit();
    }

    public static int getCurGameReqCode() {
        // This default applies both before any set and after delCurGameReqCode.
        return sPrefs.getInt(CUR_GAME_REQ_CODE, Constants.RandAlcoReqCode);
    }

    /**
     * Removing the key, rather than writing a value, makes getCurGameReqCode return its fallback.
     */
    public static void delCurGameReqCode() {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.remove(CUR_GAME_REQ_CODE);
        editor.commit();
    }

    public static void changeCamMoveMod() {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(CAMERA_MOVE_MOD, !sPrefs.getBoolean(CAMERA_MOVE_MOD, DEF_CAMERA_MOVE_MOD));
        editor.commit();

        Crashlytics.setBool("Dynamic_camera", sPrefs.getBoolean(CAMERA_MOVE_MOD, DEF_CAMERA_MOVE_MOD));
    }

    public static boolean getCamMoveMod() {
        return sPrefs.getBoolean(CAMERA_MOVE_MOD, DEF_CAMERA_MOVE_MOD);
    }

    /**
     * Stored without bounds checking and also reported to Crashlytics.
     */
    public static void setRandMapSize(int randMapSize) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putInt(RAND_MAP_SIZE, randMapSize);
        editor.commit();

        Crashlytics.setInt("Map_size", randMapSize);
    }

    public static int getRandMapSize() {
        return sPrefs.getInt(RAND_MAP_SIZE, DEF_RAND_MAP_SIZE);
    }

    /**
     * Stored without bounds checking and, unlike the map size, not reported to Crashlytics.
     */
    public static void setRandAlcoPerc(int randAlcoPerc) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putInt(RAND_ALCO_PERC, randAlcoPerc);
        editor.commit();
    }

    public static int getRandAlcoPerc() {
        return sPrefs.getInt(RAND_ALCO_PERC, DEF_RAND_ALCO_PERC);
    }

    /**
     * The name is stored as given; getCurSetOfTasksTableName returns "Def_SOT_Primary" only while
     * the key is absent.
     */
    public static void setCurSetOfTasksTableName(String curSetOfTasksTableName) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putString(CUR_SET_OF_TASKS_TABLE_NAME, curSetOfTasksTableName);
        editor.commit();
    }

//получить название текущей таблицы ЦЗ
    public static String getCurSetOfTasksTableName() {
        // The fallback matches the value load seeds, so a missing key and a fresh install read the
        // same.
        return sPrefs.getString(CUR_SET_OF_TASKS_TABLE_NAME, "Def_SOT_Primary");
    }

//первый запуск режима СТАНД, да/нет
    public static void setIsFirstLaunchMenuStand(boolean b) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(IS_FIRST_LAUNCH_MENU_STAND, b);
        editor.commit();
    }

    /**
     * Falls back to false, unlike the true that load seeds, so a missing key reads as not a first
     * launch; the flag getters below behave the same way.
     */
    public static boolean getIsFirstLaunchMenuStand() {
        return sPrefs.getBoolean(IS_FIRST_LAUNCH_MENU_STAND, false);
    }

//первый запуск режима РАНД, да/нет
    public static void setIsFirstLaunchMenuRand(boolean b) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(IS_FIRST_LAUNCH_MENU_RAND, b);
        editor.commit();
    }

    public static boolean getIsFitstLaunchMenuRand() {
        return sPrefs.getBoolean(IS_FIRST_LAUNCH_MENU_RAND, false);
    }

//первый запуск режима МУЛЬТ, да/нет
    public static void setIsFirstLaunchMenuMult(boolean b) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(IS_FIRST_LAUNCH_MENU_MULT, b);
        editor.commit();
    }

    public static boolean getIsFitstLaunchMenuMult() {
        return sPrefs.getBoolean(IS_FIRST_LAUNCH_MENU_MULT, false);
    }

//первый запуск игры с режимом СТАНД или РАНД, да/нет
    public static void setIsFirstLaunchGame(boolean b) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(IS_FIRST_LAUNCH_GAME, b);
        editor.commit();
    }

    public static boolean getIsFitstLaunchGame() {
        return sPrefs.getBoolean(IS_FIRST_LAUNCH_GAME, false);
    }

//первый запуск игры с режимом МУЛЬТ, да/нет
    public static void setIsFirstLaunchGameMult(boolean b) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(IS_FIRST_LAUNCH_GAME_MULT, b);
        editor.commit();
    }

    public static boolean getIsFitstLaunchGameMult() {
        return sPrefs.getBoolean(IS_FIRST_LAUNCH_GAME_MULT, false);
    }

//первый запуск окна смены ЦЗ, да/нет
    public static void setIsFirstLaunchTasksChanger(boolean b) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(IS_FIRST_LAUNCH_TASKS_CHANGER, b);
        editor.commit();
    }

    public static boolean getIsFitstLaunchTasksChanger() {
        return sPrefs.getBoolean(IS_FIRST_LAUNCH_TASKS_CHANGER, false);
    }

//первый запуск окна редактора ТЗ, да/нет
    public static void setIsFirstLaunchSotEditor(boolean b) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(IS_FIRST_LAUNCH_SOT_EDITOR, b);
        editor.commit();
    }

    public static boolean getIsFitstLaunchSotEditor() {
        return sPrefs.getBoolean(IS_FIRST_LAUNCH_SOT_EDITOR, false);
    }

    /**
     * No check that the value is a known language id; getLanguage returns whatever was stored.
     */
    public static void setLanguage(int language) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putInt(LANGUAGE, language);
        editor.commit();
    }

    public static int getLanguage() {
        return sPrefs.getInt(LANGUAGE, Constants.LanguageNon);
    }

    /**
     * The toggle and setAutoSpeakMod both report under the same Crashlytics key, so it reflects
     * whichever ran last.
     */
    public static void changeAutoSpeakMod() {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(AUTOSPEAK_MOD, !sPrefs.getBoolean(AUTOSPEAK_MOD, DEF_AUTOSPEAK_MOD));
        editor.commit();

        Crashlytics.setBool("Auto_speak", sPrefs.getBoolean(AUTOSPEAK_MOD, DEF_AUTOSPEAK_MOD));
    }

    /**
     * Sets the flag directly instead of negating it, so repeated calls with the same value leave
     * it unchanged.
     */
    public static void setAutoSpeakMod(boolean newVal) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putBoolean(AUTOSPEAK_MOD, newVal);
        editor.commit();

        Crashlytics.setBool("Auto_speak", newVal);
    }

    public static boolean getAutoSpeakMod() {
        return sPrefs.getBoolean(AUTOSPEAK_MOD, DEF_AUTOSPEAK_MOD);
    }

    /**
     * Any value other than the MULT_DEVICE_ROLE_ constants is still stored, but the Crashlytics key
     * is left unchanged.
     */
    public static void setMultDeviceRole(int role) {
        SharedPreferences.Editor editor = sPrefs.edit();
        editor.putInt(MULT_DEVICE_ROLE, role);
        editor.commit();

        // Only the three known roles update the Crashlytics label; the stored int is written above
        // in every case.
        switch (role) {
            case Constants.MULT_DEVICE_ROLE_CLIENT:
                Crashlytics.setString("Multiplayer_role", "Client");
                break;
            case Constants.MULT_DEVICE_ROLE_SERVER:
                Crashlytics.setString("Multiplayer_role", "Server");
                break;
            case Constants.MULT_DEVICE_ROLE_NONE:
                Crashlytics.setString("Multiplayer_role", "None");
                break;
        }
    }

    /**
     * Because load writes NONE on each process start, a role set in an earlier process is not seen
     * here.
     */
    public static int getMultDeviceRole() {
        return sPrefs.getInt(MULT_DEVICE_ROLE, Constants.MULT_DEVICE_ROLE_NONE);
    }

    /**
     * Uses no preferences. It fills ten slots with random die values 1..6 and returns one slot
     * chosen at random, so the result is a value from 1 to 6.
     */
    public static int getKubikRandRez() {
        int[] keyKubik = new int[10];

        for (int i = 0; i < keyKubik.length; i++) {
            // Math.random()*1000 lies in [0, 1000); the double remainder by 6 lies in [0, 6);
            // adding 1 and truncating gives 1..6. Example: 0.4271 gives 427.1, remainder 1.1, plus
            // 1 is 2.1, cast to 2.
            keyKubik[i] = (int) ((Math.random() * 1000) % 6 + 1);
        }

        // Math.random()*10 truncated gives an index from 0 to 9, always inside the array.
        return keyKubik[(int) (Math.random() * keyKubik.length)];
    }
}
