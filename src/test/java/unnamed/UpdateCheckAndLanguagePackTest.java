package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvedor.client.test.WhatsAppBG;

/**
 * The update check against the server stand-in and what it counts as newer; a language
 * pack fetched from the stand-in and one as the phone keeps it, parsed and in use.
 */
public class UpdateCheckAndLanguagePackTest {

    private static final String APP_VERSION = "2.13.5";

    @BeforeClass
    public static void phone() {
        PhoneTestSetup.install();
    }

    @AfterClass
    public static void noRunningMidlet() throws Exception {
        setStatic(WhatsAppBG.class, "instance", null);
        setStatic(AppState.class, "instance", null);
        System.clearProperty("microedition.locale");
    }

    // ------------------------------------------------------------ update check

    /** The update check offers an update when compareVersions(current, latest) < 0. */
    private static boolean updateOffered(String current, String latestLine) {
        return AppUtils.compareVersions(current, latestLine) < 0;
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertTrue(updateOffered("2.9.1", "2.10.0"));       // 10 > 9, not "1" < "9"
        assertTrue(updateOffered("2.12.61", "2.12.100"));
        assertTrue(updateOffered("2.12", "2.12.1"));         // a missing part counts as 0
        assertFalse(updateOffered("2.12.0", "2.12"));
        assertEquals(0, AppUtils.compareVersions("2.12.0", "2.12"));
        assertFalse(updateOffered("2.13.5", "2.13.4"));      // the server is behind: nothing to offer
        assertFalse(updateOffered("3.0", "2.99.99"));
        assertFalse(updateOffered(APP_VERSION, APP_VERSION));
    }

    @Test
    public void theServersLineEndingDoesNotHideANewVersion() {
        // UpgradeChecker reads up to '\n', so a "\r\n" reply leaves a '\r' on the line
        assertTrue(updateOffered("2.13.5", "2.13.6\r"));
        assertTrue(updateOffered("2.13.5", " 2.14 "));
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static void backgroundOfVersion(String version) throws Exception {
        final String v = version;
        setStatic(WhatsAppBG.class, "instance", new WhatsAppBG() {
            public String getMidletVersion() {
                return v;
            }
        });
        AppState.init(1);
    }

    /** The update screen's check: the server's version file against the app's version. */
    @Test
    public void theUpdateCheckOffersTheServersNewerVersionOnly() throws Exception {
        File www = new File(StandInWeb.start(), "www/s40/WhatsApp.version");
        PrivacyStore.init();
        backgroundOfVersion(APP_VERSION);
        final String[] heard = new String[1];
        UpgradeListener screen = new UpgradeListener() {
            public void onUpgradeResult(boolean newer, boolean failed, String latest) {
                heard[0] = newer + " " + failed + " " + latest;
            }
        };

        write(www, "2.13.5\n");
        new UpgradeChecker(APP_VERSION, screen).execute();
        assertEquals("false false 2.13.5", heard[0]);
        assertFalse(LicenseStore.isFlag30());

        write(www, "2.14.0\n");
        new UpgradeChecker(APP_VERSION, screen).execute();
        assertEquals("true false 2.14.0", heard[0]);
        assertTrue(LicenseStore.isFlag30());
        assertEquals("2.14.0", PrivacyStore.getString(79));
    }

    @Test(expected = NumberFormatException.class)
    public void aLineThatIsNoVersionIsAnErrorNotAnUpdate() {
        // UpgradeChecker catches this and stores no "newer" flag
        AppUtils.compareVersions("2.13.5", "<html>");
    }

    // ------------------------------------------------------------ language pack

    /** A resource file as values/*.res holds it: strings (kind 1) and plurals (kind 2). */
    private static byte[] resFile(int[] ids, byte[][] contents, byte[] kinds) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        for (int i = 0; i < ids.length; i++) {
            t.writeInt(ids[i]);
            t.writeInt((kinds[i] << 24) | data.size());
            data.write(contents[i]);
        }
        t.writeInt(-1);
        t.writeInt(data.size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[] { -18, 77, 73, -1 });
        o.writeInt(table.size());
        o.writeInt(1);
        o.write(table.toByteArray());
        o.write(data.toByteArray());
        return out.toByteArray();
    }

    private static byte[] plural(byte[] selectors, String[] texts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(selectors.length);
        for (int i = 0; i < selectors.length; i++) {
            o.writeByte(selectors[i]);
            o.writeUTF(texts[i]);
        }
        return b.toByteArray();
    }

    private static void padded(DataOutputStream o, String s, int width) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        o.write(b);
        for (int i = b.length; i < width; i++) o.write(' ');
    }

    /** The downloaded walangs_<version>.res: header, index of "lang-name" entries, then the packs. */
    private static byte[] langsDownload(String[] names, byte[][] packs) throws IOException {
        int indexLen = names.length * 24;
        int pos = 24 + indexLen;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        padded(o, "2.12.62", 10);              // format newer than 2.12.61: a second version field follows
        padded(o, APP_VERSION, 10);            // the pack is for this app version
        o.writeInt(indexLen);
        for (int i = 0; i < names.length; i++) {
            padded(o, names[i], 16);
            o.writeInt(pos);
            o.writeInt(packs[i].length);
            pos += packs[i].length;
        }
        for (int i = 0; i < packs.length; i++) o.write(packs[i]);
        return out.toByteArray();
    }

    private static void setStatic(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The background fetches the pack of its version and reads the texts again (LangsDownloadCallback). */
    @Test
    public void aLanguagePackIsFetchedAndTheProgramSpeaksItsLanguage() throws Exception {
        StandInWeb.start();
        backgroundOfVersion(APP_VERSION);
        System.setProperty("microedition.locale", "de-DE");

        assertTrue(ResourceDownloader.downloadFileFor(ResourceDownloader.getLangsDownloader(), (byte) 0, APP_VERSION,
                false, 1));
        MainController.loadStrings();

        assertEquals("Einstellungen", LangResources.getString(366));   // Settings
        assertEquals("Abbrechen", LangResources.getString(89));         // Cancel, of "common"
    }

    @Test
    public void aDownloadedPackIsParsedAndItsTextsAndPluralsUsed() throws Exception {
        byte[] ruStrings = resFile(
                new int[] { 193, 494 },
                new byte[][] {
                        "Добавить контакт".getBytes("UTF-8"),
                        plural(new byte[] { 1, 3, 4, -1 },
                                new String[] { "%s контакт", "%s контакта", "%s контактов", "%s контакта*" }) },
                new byte[] { 1, 2 });
        byte[] deStrings = resFile(new int[] { 193 }, new byte[][] { "Kontakt hinzufügen".getBytes("UTF-8") },
                new byte[] { 1 });
        File dir = new File(PhoneTestSetup.root, "c/private/langs");
        dir.mkdirs();
        FileOutputStream f = new FileOutputStream(new File(dir, "walangs_" + APP_VERSION + ".res"));
        f.write(langsDownload(new String[] { "de-strings", "ru-strings" }, new byte[][] { deStrings, ruStrings }));
        f.close();

        // the background MIDlet is running: the pack of its version is looked for
        setStatic(WhatsAppBG.class, "instance", new WhatsAppBG() {
            public String getMidletVersion() {
                return APP_VERSION;
            }
        });
        AppState.init(1);
        System.setProperty("microedition.locale", "ru-RU");   // no "ru_RU" pack: falls back to "ru"

        LangResources langs = LangResources.getImageCache();
        langs.clearIndex();
        langs.load("strings", 30000);

        assertEquals("Добавить контакт", LangResources.getString(193));
        // Russian plural forms picked by the number
        assertEquals("1 контакт", LangResources.getString(494, 1));
        assertEquals("21 контакт", LangResources.getString(494, 21));
        assertEquals("3 контакта", LangResources.getString(494, 3));
        assertEquals("11 контактов", LangResources.getString(494, 11));
        assertEquals("25 контактов", LangResources.getString(494, 25));
    }
}
