/*
 * Scans the cookie string the WebView cookie store holds for the game site, pair by pair, and
 * returns the first chat_lang value made of two or three ASCII letters; an invalid value, a
 * missing cookie or any thrown error falls back to the default.
 */
package com.telvitro.client;

import android.webkit.CookieManager;

import java.util.Locale;

/*
 * The UI language, read from the chat_lang cookie of the web session; "en" if absent.
 */
final class AppLang {
    private AppLang() {}

    static String get() {
        try {
            String cookies = CookieManager.getInstance().getCookie("https://game.example");
            if (cookies != null) {
                for (String pair : cookies.split(";")) {
                    pair = pair.trim();
                    if (pair.startsWith("chat_lang=")) {
                        String value = pair.substring(10).trim().toLowerCase(Locale.ROOT);
                        if (value.matches("[a-z]{2,3}")) return value;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return "en";
    }
}
