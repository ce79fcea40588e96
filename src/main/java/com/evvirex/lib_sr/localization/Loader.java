package com.evvirex.lib_sr.localization;

import android.content.Context;

import java.util.Locale;

/**
 * Picks the texts of the current locale: Chinese for a Chinese locale, English otherwise.
 */
public class Loader {
    private static final Message ZH = new Message("登录成功");
    private static final Message EN = new Message("Login succeeded");

    private static Message message = ZH;

    /**
     * Chooses the texts by the first locale of the context's configuration.
     */
    public static void update(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        message = Locale.CHINESE.getLanguage().equals(locale.getLanguage()) ? ZH : EN;
    }

    public static Message getMessage() {
        return message;
    }
}
