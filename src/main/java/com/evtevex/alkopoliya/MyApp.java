/*
 * Runs process-wide startup. It loads preferences first, because the later steps read them, and
 * initialises Mobile Ads with the app id from resources. It then creates a single
 * NearbyMultService kept for the life of the application, which other code reaches through
 * getNearbyMultiplayer. Finally it sets Crashlytics custom keys so crash reports carry the current
 * settings.
 */
package com.evtevex.alkopoliya;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.multiplayer.NearbyMultService;

public class MyApp extends Application {
    private NearbyMultService nearbyMultiplayer;

    @Override
    public void onCreate() {
        super.onCreate();
        MySharedPreferences.load(this);
        MobileAds.initialize(getApplicationContext(), getString(R.string.app_id));
        nearbyMultiplayer = new NearbyMultService(this);
        initCrashlyticsKeys();
    }

    public NearbyMultService getNearbyMultiplayer() {
        return nearbyMultiplayer;
    }

    private void initCrashlyticsKeys(){
        // The multiplayer role and device count start as "None" and 0. The other keys record the
        // settings as they were at launch.
        Crashlytics.setString("Multiplayer_role", "None");
        Crashlytics.setInt("Connected_device_count", 0);
        Crashlytics.setInt("Players_count", MySharedPreferences.getNumberPlayerNames());
        Crashlytics.setInt("Map_size", MySharedPreferences.getRandMapSize());
        Crashlytics.setBool("HD_graphic", MySharedPreferences.getGameBkgHqState());
        Crashlytics.setBool("Kubik_animation", MySharedPreferences.isKubikAnimationEnable());
        Crashlytics.setBool("Memes_animation", MySharedPreferences.isMemesAnimationEnable());
        Crashlytics.setBool("Kubik_sound", MySharedPreferences.isKubikSoundEnable());
        Crashlytics.setBool("Dynamic_camera", MySharedPreferences.getCamMoveMod());
        Crashlytics.setBool("Dynamic_change_tasks", MySharedPreferences.isDynamicChangeTasksEnable());
        Crashlytics.setBool("Auto_speak", MySharedPreferences.getAutoSpeakMod());
        Crashlytics.setBool("Shake_kubik", MySharedPreferences.isKubikShakeEnable());
        Crashlytics.setFloat("Shake_kubik_sensitivity", MySharedPreferences.getKubikShakeSensitivity());
    }
}
