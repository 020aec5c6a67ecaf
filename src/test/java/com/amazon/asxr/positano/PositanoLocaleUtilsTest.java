/*
 * Sets the process's default LocaleList, calls getDefaultLocaleList and compares the strings it
 * returns. The list in place before each test is captured when the test instance is made and put
 * back after the test, so later tests see the locales they started with.
 */
package com.amazon.asxr.positano;

import static org.junit.Assert.assertArrayEquals;

import android.os.LocaleList;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The locale list that Unity's scripts read comes from the system's locale preferences, in order. */
@RunWith(RobolectricTestRunner.class)
public class PositanoLocaleUtilsTest {
    /**
     * Captured as each test's instance is created, before that test changes the default.
     */
    private final LocaleList mOriginal = LocaleList.getDefault();

    @After
    public void restore() {
        LocaleList.setDefault(mOriginal);
    }

    @Test
    public void listsSystemLocalesInPreferenceOrder() {
        LocaleList.setDefault(new LocaleList(Locale.GERMANY, Locale.US));

        // Each locale becomes language_COUNTRY, in the list's order: Germany first gives de_DE
        // before en_US.
        assertArrayEquals(new String[] {"de_DE", "en_US"}, PositanoLocaleUtils.getDefaultLocaleList());
    }

    @Test
    public void listsALocaleWithoutCountryAsItsLanguage() {
        LocaleList.setDefault(new LocaleList(Locale.ENGLISH, Locale.GERMANY));

        // Locale.ENGLISH has no country, so it is listed as just "en", and it keeps its first
        // place.
        assertArrayEquals(new String[] {"en", "de_DE"}, PositanoLocaleUtils.getDefaultLocaleList());
    }
}
