package com.briritix.smsmanager.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.briritix.smsmanager.global.G;

import java.util.Locale;

/**
 * Puts the app's chosen language (G.language) on a context's own resources, so a screen reads its
 * strings in that language.
 */
public class LocaleHelper {

    public static void applyLocale(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(G.language);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }
}
