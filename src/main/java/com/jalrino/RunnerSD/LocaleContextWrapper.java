/*
 * Builds a context whose resource configuration carries a given locale, using whichever API the
 * running platform level offers, and returns it wrapped in this class.
 */
package com.jalrino.RunnerSD;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

    static int sdkInt = android.os.Build.VERSION.SDK_INT;

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static LocaleContextWrapper wrapWithLocale(Context base, Locale newLocale) {
        Context context = base;

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // From API 24 the locale is set as a one-entry list, which also becomes the process-wide
        // default list.
        if (sdkInt >= Build.VERSION_CODES.N) {//7.0
            configuration.setLocale(newLocale);
            LocaleList localeList = new LocaleList(newLocale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context = base.createConfigurationContext(configuration);
        } else if (sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR1) {//4.2
            configuration.locale = newLocale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } else {
            configuration.setLocale(newLocale);
            context = base.createConfigurationContext(configuration);
        }


        return new LocaleContextWrapper(context);
    }
}
