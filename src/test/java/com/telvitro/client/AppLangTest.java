/*
 * Checks that AppLang.get takes the language from the chat_lang cookie. With no cookie it gives
 * en, a value it does not accept still gives en, and RU gives lowercase ru.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLangTest {
    @Test
    public void languageComesFromTheChatLangCookie() {
        CookieManager cookies = CookieManager.getInstance();
        assertEquals("en", AppLang.get());
        cookies.setCookie("https://game.example", "chat_lang=russian");
        assertEquals("en", AppLang.get());
        cookies.setCookie("https://game.example", "chat_lang=RU");
        assertEquals("ru", AppLang.get());
    }
}
