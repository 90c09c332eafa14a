package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.cldc.file.InPlaceFileSystem;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Gives the tests what MicroEmulator gives the MIDlet: the phone's folder properties, a JSR-75 file
 * system (file:///c/... under a temp folder) and an in-memory RMS.
 */
final class PhoneTestSetup {
    static final File root;
    private static final RecordStoreManager records = new MemoryRecordStoreManager();

    static {
        try {
            root = Files.createTempDirectory("phone").toFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.setProperty("user.home", root.getPath());
        System.setProperty("fileconn.dir.private", "file:///c/private/");
        System.setProperty("fileconn.dir.memorycard", "file:///e/");
        new File(root, "c/private").mkdirs();
        new File(root, "e").mkdirs();
        Map config = new HashMap();
        config.put("fsRoot", root.getPath());
        new InPlaceFileSystem().registerImplementation(config);
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return records; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    private PhoneTestSetup() {
    }

    /** Makes sure the setup above has run: call it before any class that reads AppPaths is loaded. */
    static File install() {
        return root;
    }
}
