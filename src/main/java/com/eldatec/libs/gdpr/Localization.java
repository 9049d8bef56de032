/*
 * Reports parts of the device's default locale as short strings: its script, language and country.
 * getLocaleScript uses the locale's own script where the platform provides one. For Chinese
 * without a script, it picks "Hant" for HK, TW and MO and "Hans" for other countries.
 * getLocaleLanguage joins Chinese with that script, so a zh locale with country TW yields
 * "zh-Hant".
 */
package com.eldatec.libs.gdpr;

import android.os.Build;

import java.util.Locale;

public class Localization {
    public static String getLocaleScript() {
        // Locale.getScript exists only from Lollipop, so older devices always take the derived
        // branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (Locale.getDefault().getScript() != null && Locale.getDefault().getScript().length() > 0)) {
            return Locale.getDefault().getScript();
        } else if (getLocaleSimpleLanguage().equals("zh")) {
            if (!getLocaleCountry().equals("HK") && !getLocaleCountry().equals("TW") && !getLocaleCountry().equals("MO")) {
                return "Hans";
            } else {
                return "Hant";
            }
        } else {
            return "";
        }
    }

    public static String getLocaleSimpleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocaleLanguage() {
        String script = getLocaleScript();
        if (getLocaleSimpleLanguage().equals("zh")) {
            // Non-Chinese languages return just the language code, without a script suffix.
            return getLocaleSimpleLanguage() + "-" + script;
        } else {
            return getLocaleSimpleLanguage();
        }
    }

    public static String getLocaleCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLocaleVariant() {
        return Locale.getDefault().getVariant();
    }
}
