package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.microemu.app.Headless;

import com.lanvedor.client.test.ContactListMidlet;

/** Starts the program as the README does, but in MicroEmulator's headless host, and finds its first screen. */
public class ContactListMidletStartTest {

    @Test(timeout = 30000)
    public void newInstallShowsTheWelcomeScreen() throws Exception {
        File home = File.createTempFile("lanvedor-home", "");
        assertTrue(home.delete() && home.mkdir());
        System.setProperty("user.home", home.getPath());
        System.setProperty("microedition.platform", "Nokia501/14.0.4/java_runtime_version=Nokia_Asha_1_2");
        System.setProperty("microedition.locale", "en-US");
        System.setProperty("fileconn.dir.private", "file:///c/private/");
        System.setProperty("fileconn.dir.memorycard", "file:///e/");
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        System.setProperty("fileconn.dir.received", "file:///c/received/");

        Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.InPlaceFileSystem",
                "com.lanvedor.client.test.ContactListMidlet", "--propertiesjad", "lanvedor.jad" });

        Displayable2 shown = null;
        while (shown == null) {
            ContactListMidlet midlet = ContactListMidlet.getInstance();
            if (midlet != null && midlet._display != null) {
                shown = midlet._display.getCurrentScreen();
            }
            if (shown == null) {
                Thread.sleep(100);
            }
        }
        assertTrue(String.valueOf(shown), shown instanceof WelcomeScreen);
    }
}
