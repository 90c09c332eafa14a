package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.app.Headless;

import com.lanvedor.client.test.ContactListMidlet;

/**
 * Starts the program as the README does, in MicroEmulator's headless host, and finds its first screen on the display.
 * It runs in a JVM of its own: the README's -D properties must be there before any class reads them, as on the command line.
 */
public class ContactListMidletStartTest {
    private static final String[] README_PROPERTIES = {
        "-Dmicroedition.platform=Nokia501/14.0.4/java_runtime_version=Nokia_Asha_1_2", "-Dmicroedition.locale=en-US",
        "-Dfileconn.dir.private=file:///c/private/", "-Dfileconn.dir.memorycard=file:///e/",
        "-Dfileconn.dir.photos=file:///c/photos/", "-Dfileconn.dir.received=file:///c/received/" };
    private static final String[] README_ARGUMENTS = { "--appclassloader", "system", "--impl",
        "org.microemu.cldc.file.FileSystem", "com.lanvedor.client.test.ContactListMidlet", "--propertiesjad", "lanvedor.jad" };

    @Test(timeout = 40000)
    public void newInstallShowsTheWelcomeScreen() throws Exception {
        File home = File.createTempFile("lanvedor-home", "");
        String out = start(home, ContactListMidletStartTest.class, "lanvedor.jad");
        assertTrue(out, out.contains("first screen: " + WelcomeScreen.class.getName()));
        assertTrue("the app's own log", new File(home, ".microemulator/filesystem/e/FG-WhatsAppLog.txt").isFile());
    }

    /**
     * The start checks for a newer version (UpgradeChecker) and keeps it for the main screen's banner.
     * Started again as that version, the start's version record (LicenseStore.createTrialRecord) clears it.
     */
    @Test(timeout = 60000)
    public void theStartKeepsTheServersNewerVersionForTheBannerUntilItRunsThatVersion() throws Exception {
        File home = File.createTempFile("lanvedor-home", "");
        String out = start(home, UpdateCheckAtStart.class, "lanvedor.jad");
        assertTrue(out, out.contains("kept for the banner: 2.1.0"));
        File updated = new File(home, "updated.jad");
        Files.write(updated.toPath(), new String(Files.readAllBytes(new File("lanvedor.jad").toPath()), "UTF-8")
            .replace("MIDlet-Version: 2.0.0", "MIDlet-Version: 2.1.0").getBytes("UTF-8"));
        out = start(home, ContactListMidletStartTest.class, updated.getPath());
        assertTrue(out, out.contains("banner: false"));
    }

    /** Runs main of the class in a JVM of its own, with the README's properties and arguments and the jad; its output. */
    private static String start(File home, Class main, String jad) throws Exception {
        assertTrue(home.isDirectory() || home.delete() && home.mkdir());
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Duser.home=" + home.getPath());
        command.add("-Djava.awt.headless=true");
        for (String p : README_PROPERTIES) {
            command.add(p);
        }
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add(main.getName());
        for (String a : README_ARGUMENTS) {
            command.add(a.equals("lanvedor.jad") ? jad : a);
        }
        command.add("--rms"); // the record stores in files, as the README's org.microemu.app.Main keeps them
        command.add("file");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            output.write(buf, 0, n);
        }
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        return output.toString("UTF-8");
    }

    /** In the started JVM: org.microemu.app.Headless with the README's arguments, then the first screen shown. */
    public static void main(String[] args) throws Exception {
        Headless.main(args);
        long end = System.currentTimeMillis() + 25000;
        Displayable2 shown = null;
        while (shown == null && System.currentTimeMillis() < end) {
            ContactListMidlet midlet = ContactListMidlet.getInstance();
            if (midlet != null && midlet._display != null) {
                shown = midlet._display.getCurrentScreen();
            }
            Thread.sleep(100);
        }
        System.out.println("first screen: " + (shown == null ? null : shown.getClass().getName()) + ", banner: " + LicenseStore.isFlag30());
        System.exit(0);
    }

    /** In the started JVM: the server stand-in with a newer version file (lanvedor.jad's is 2.0.0), then the program. */
    public static class UpdateCheckAtStart {
        public static void main(String[] args) throws Exception {
            String home = System.getProperty("user.home");
            File version = new File(StandInWeb.start(), "www/s40/WhatsApp.version");
            System.setProperty("user.home", home); // the phone's stores stay in its home for the next start
            version.getParentFile().mkdirs();
            Files.write(version.toPath(), "2.1.0\n".getBytes("UTF-8"));
            Headless.main(args);
            long end = System.currentTimeMillis() + 25000;
            while (PrivacyStore.getString(79) == null && System.currentTimeMillis() < end) { // set after flag 30
                Thread.sleep(100);
            }
            System.out.println("kept for the banner: " + PrivacyStore.getString(79));
            System.exit(0);
        }
    }
}
