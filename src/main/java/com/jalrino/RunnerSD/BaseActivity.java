/*
 * Picks the UI language for every activity built on it. Before the activity attaches, it reads a
 * language code from the "Profile" preferences, turns it into a Locale, and hands the framework a
 * context wrapped with that locale by LocaleContextWrapper. After creation it reads a localized
 * string, so subclasses can see which language took effect.
 */
package com.jalrino.RunnerSD;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class BaseActivity extends Activity {
    /**
     * Code read from "btyLangu" in attachBaseContext; 0 means follow the system language.
     */
    public byte languageCode;
    public String languageTag;

    /**
     * Maps a stored code to a language tag; any code outside the switch falls back to "en".
     */
    private String codeToLanguage(byte byteLang) {
        switch (byteLang) {
            case 0:
                return "en";
            case 1:
                return "en";
            case 2:
                return "de";
            case 3:
                return "es";
            case 4:
                return "fr";
            case 5:
                return "it";
            case 6:
                return "ja";
            case 7:
                return "ko";
            case 8:
                return "pt";
            case 9:
                return "ru";
            case 10:
                return "ro";
            case 11:
                return "tr";
            case 12:
                return "zh";
            case 13:
                return "c";
            default:
                return "en";
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences prefs = newBase.getSharedPreferences("Profile", Context.MODE_PRIVATE);
        // Stored as an int and narrowed to a byte; a missing key yields 0. Example: 4 becomes "fr"
        // through codeToLanguage.
        languageCode = (byte) prefs.getInt("btyLangu", 0);
        Locale mLocale;

        if (languageCode != 0) {
            if (languageCode == 12) {//繁體
                mLocale = Locale.TRADITIONAL_CHINESE;
            } else if (languageCode == 13) {//簡體
                mLocale = Locale.SIMPLIFIED_CHINESE;
            } else {
                String strlocale = codeToLanguage(languageCode);
                mLocale = new Locale(strlocale);
            }
        } else {
            mLocale = null;
        }

        // Only the language of the system locale is kept, so any country part is dropped.
        if (mLocale == null) {
            // 获取系统默认语言
            String defaultLan = Resources.getSystem().getConfiguration().locale.getLanguage();
            mLocale = new Locale(defaultLan);
        }

        // 设置语言
        Context newContext = LocaleContextWrapper.wrapWithLocale(newBase, mLocale);
        // The framework must receive the wrapped context here, because resources looked up later
        // come from it.
        super.attachBaseContext(newContext);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Read after the wrapped context is attached, so the tag follows the chosen language.
        languageTag = getString(R.string.TNLanguage);
    }
}
