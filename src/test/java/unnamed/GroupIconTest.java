package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A group's icon set by a participant is shown by the others, also in full size on
 * the photo screen, which asks the background for it (packet 71) and reads it where the background keeps it.
 */
public class GroupIconTest {

    @BeforeClass
    public static void phone() {
        PhoneTestSetup.install();
        FileCache.ensureDirectories(); // as the background's start makes them
    }

    @Test
    public void theFullSizeIconThePhotoScreenAskedForIsKeptWhereItReadsIt() throws Exception {
        MainController background = MainController.getInstance();
        if (background.chatDb == null) {
            background.chatDb = new MessagingService(null, null); // the background's task queue
        }
        String group = "4915100000025-1796972716@g.us";
        byte[] icon = "the group's icon in full size".getBytes("UTF-8");
        // the answer to the picture get of type image that packet 71 sends (PictureHandler)
        background.onPictureInfo(group, "1796973923", icon, AppConstants.imageLabel);
        String path = background.chatDb.fullSizePath(group); // where ImagePreviewScreen loads it from
        for (int i = 0; i < 100 && !AppUtils.fileExists(path); i++) {
            Thread.sleep(50L);
        }
        FileConnection file = (FileConnection) AppUtils.openFileConnection(path, 1);
        try {
            assertTrue(file.exists());
            InputStream in = file.openInputStream();
            byte[] kept = new byte[icon.length];
            assertEquals(icon.length, in.read(kept));
            in.close();
            assertArrayEquals(icon, kept);
        } finally {
            file.close();
        }
    }
}
