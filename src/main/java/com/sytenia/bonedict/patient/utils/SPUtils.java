/*
 * Static key-value store over SharedPreferences for string, boolean, int and float values,
 * defaulting to the file "sp_name_plan". setSp switches the file for every later call; each save
 * commits synchronously.
 */
package com.sytenia.bonedict.patient.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytenia.bonedict.patient.app.App;

public class SPUtils {

    /**
     * Runs on first use of the class, so App.appContext must already be set.
     */
    private static SharedPreferences mSp = App.appContext.getSharedPreferences("sp_name_plan", Context.MODE_PRIVATE);

    private static SharedPreferences.Editor mEditor = mSp.edit();

    public static void setSp(String spName) {
        mSp = App.appContext.getSharedPreferences(spName, Context.MODE_PRIVATE);
        mEditor = mSp.edit();
    }

    public static void save(String key, String value) {
        mEditor.putString(key, value).commit();
    }

    public static String getString(String key) {
        // Missing keys read as "", false, 0 or 0f respectively.
        return mSp.getString(key, "");
    }

    public static void save(String key, boolean value) {
        mEditor.putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key) {
        return mSp.getBoolean(key, false);
    }

    public static void save(String key, int value) {
        mEditor.putInt(key, value).commit();
    }

    public static int getInt(String key) {
        return mSp.getInt(key, 0);
    }

    public static void save(String key, float value) {
        mEditor.putFloat(key, value).commit();
    }

    public static float getFloat(String key) {
        return mSp.getFloat(key, 0);
    }

    /**
     * Clears only the file currently selected by setSp.
     */
    public static void clear() {
        mEditor.clear().commit();
    }

}
