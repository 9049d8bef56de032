/*
 * Derives locale strings from the default Locale: language, country, variant, and a script code
 * that splits Chinese into "zh-Hant" or "zh-Hans".
 */
package com.eldatec.libs.core;

import android.os.Build;

import java.util.Locale;

public class Localization {

    public static String getLocaleScript() {
        // On API 21 and above, a non-empty script from the locale wins. Otherwise Chinese gets
        // Hant for HK, TW and MO and Hans for any other country, and other languages get an empty
        // string.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Locale.getDefault().getScript() != null && Locale.getDefault().getScript().length()>0) {
            return Locale.getDefault().getScript();
        }
        else if ( getLocaleSimpleLanguage().equals("zh") ) {
            if ( getLocaleCountry().equals("HK") || getLocaleCountry().equals("TW") || getLocaleCountry().equals("MO") )
                return "Hant";
            else
                return "Hans";
        }
        else {
            return "";
        }
    }

    public static String getLocaleSimpleLanguage() {
        return  Locale.getDefault().getLanguage();
    }

    public static String getLocaleLanguage() {
        String script = getLocaleScript();
        // Only Chinese carries the script. Language zh with country TW and no locale script gives
        // "zh-Hant"; other languages return the bare code, such as "en".
        if (getLocaleSimpleLanguage().equals("zh"))
            return getLocaleSimpleLanguage() + "-" + script;
        else
            return getLocaleSimpleLanguage();

    }

    public static String getLocaleCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLocaleVariant() {
        return Locale.getDefault().getVariant();
    }

}
