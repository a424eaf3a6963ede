/*
 * Maps language names shown to the user onto locale codes and applies the chosen one. languages
 * and languageCode are parallel arrays: the name at an index goes with the code at the same index,
 * with Default and null first. enabledLanguages may replace both with a filtered pair built from
 * resource flags. updateLocale runs it before looking up the name, then hands the code to
 * App.setLocale.
 */
package com.zalvavik.whitelabel.util;

import android.content.Context;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;

import java.util.ArrayList;
import java.util.List;

public class LanguageUtil {

    /**
     * Shared and reassigned by enabledLanguages, so any reader sees whichever list was built last.
     */
    public static String[] languages = new String[]{"Default", "English", "中文(简体)", "中文(繁體)", "Bahasa Melayu",  "Svenska", "Turkish", "Vietnamese"};

    public static String[] languageCode = new String[]{null, "en", "zh", "zh-rTW", "ms", "sv", "tr", "vi"};

    /**
     * The language name must exactly match an entry in languages after filtering, because its
     * index is used to pick the code. Any other name, null included, stores the default (null).
     */
    public static void updateLocale(Context context, String language)
    {
        enabledLanguages(context);
        int foundLanguage = -1;
        for (int i = 0; i < languages.length; i++)
        {
            if (languages[i].equals(language))
            {
                foundLanguage = i;
                break;
            }
        }
        App.setLocale(context, foundLanguage < 0 ? null : languageCode[foundLanguage]);
    }

    /**
     * When customization is off, it returns without touching the arrays, which keep the full list
     * or the last filtered one. Example: with only English and Malay enabled it builds [Default,
     * English, Bahasa Melayu] and [null, en, ms], so Svenska then falls to the default.
     */
    public static void enabledLanguages(Context context)
    {
        boolean customize_languages = context.getResources().getBoolean(R.bool.setting_customize_languages);
        if (!customize_languages) return;


        boolean enable_english = context.getResources().getBoolean(R.bool.setting_enable_english);
        boolean enable_simplified_chinese = context.getResources().getBoolean(R.bool.setting_enable_simplified_chinese);
        boolean enable_traditional_chinese = context.getResources().getBoolean(R.bool.setting_enable_traditional_chinese);
        boolean enable_malay = context.getResources().getBoolean(R.bool.setting_enable_malay);
        boolean enable_svenska = context.getResources().getBoolean(R.bool.setting_enable_svenska);
        boolean enable_turkish = context.getResources().getBoolean(R.bool.setting_enable_turkish);
        boolean enable_vietnamese = context.getResources().getBoolean(R.bool.setting_enable_vietnamese);

        List<String> languageList = new ArrayList<>();
        List<String> languageCodeList = new ArrayList<>();

        // Default stays first in every build, so index 0 always means the system default.
        languageList.add("Default");
        languageCodeList.add(null);

        if (enable_english)
        {
            languageList.add("English");
            languageCodeList.add("en");
        }
        if (enable_simplified_chinese)
        {
            languageList.add("中文(简体)");
            languageCodeList.add("zh");
        }
        if (enable_traditional_chinese)
        {
            languageList.add("中文(繁體)");
            languageCodeList.add("zh-rTW");
        }
        if (enable_malay)
        {
            languageList.add("Bahasa Melayu");
            languageCodeList.add("ms");
        }
        if (enable_svenska)
        {
            languageList.add("Svenska");
            languageCodeList.add("sv");
        }
        if (enable_turkish)
        {
            languageList.add("Turkish");
            languageCodeList.add("tr");
        }
        if (enable_vietnamese)
        {
            languageList.add("Vietnamese");
            languageCodeList.add("vi");
        }

        // Both arrays are replaced together, which keeps their indexes aligned.
        languages = languageList.toArray(new String[0]);
        languageCode = languageCodeList.toArray(new String[0]);
    }
}
