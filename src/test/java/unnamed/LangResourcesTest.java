package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The shipped English texts (src/main/resources/values/*.res) through a fresh LangResources. */
public class LangResourcesTest {
    private Field instanceField;
    private Object savedInstance;
    private String savedLocale;

    @Before
    public void freshResources() throws Exception {
        instanceField = LangResources.class.getDeclaredField("instance");
        instanceField.setAccessible(true);
        savedInstance = instanceField.get(null);
        instanceField.set(null, null);
        savedLocale = System.getProperty("microedition.locale");
    }

    @After
    public void restore() throws Exception {
        instanceField.set(null, savedInstance);
        if (savedLocale == null) {
            System.clearProperty("microedition.locale");
        } else {
            System.setProperty("microedition.locale", savedLocale);
        }
    }

    private static void load(String name, String locale) throws Exception {
        System.setProperty("microedition.locale", locale);
        LangResources.getImageCache().load(name, 2000);
    }

    @Test
    public void findsATextByIdAndFillsInItsArguments() throws Exception {
        load("common", "en-US");
        assertEquals("last seen today", LangResources.getStringWithArg(357, "today"));
        assertEquals("9:00 at 10:00", LangResources.getStringWith(374, "9:00", "10:00"));
        assertEquals("", LangResources.getString(999999));
    }

    @Test
    public void pluralFormFollowsTheRuleOfTheLanguageTheTextsWereLoadedFor() throws Exception {
        load("common", "en-GB");
        assertEquals("1 day", LangResources.getString(152, 1));
        assertEquals("21 days", LangResources.getString(152, 21));
        // no Russian texts ship: the English ones are used with the Russian rule
        load("strings", "ru-RU");
        assertEquals("21 contact", LangResources.getString(494, 21));
        assertEquals("11 contacts", LangResources.getString(494, 11));
        assertEquals("Send 1 photo to Ann?", LangResources.getStringWith(362, "1", "Ann"));
    }

    @Test
    public void withNoLocaleTheEnglishTextsLoad() throws Exception {
        System.clearProperty("microedition.locale");
        LangResources.getImageCache().load("common", 2000);
        assertEquals("last seen today", LangResources.getStringWithArg(357, "today"));
    }

    @Test(expected = java.io.IOException.class)
    public void aMissingResourceFileFails() throws Exception {
        load("nosuch", "en");
    }
}
