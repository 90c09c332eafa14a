package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;

import com.lanvedor.client.test.ContactListMidlet;

/** Jobs of the contacts and the account tried together from the program's start: the contact indexes, the account's deletion. */
public class MergedJobsTest {

    /** The foreground reads its contact indexes once the background, at the link's opening, lets it (packet 118, FlushTask). */
    @Test(timeout = 20000)
    public void theForegroundMayOpenItsIndexesOnceTheLinkToTheBackgroundIsOpen() throws Exception {
        PhoneTestSetup.install();
        TestDevice.install();
        PrivacyStore.init();
        Field midlet = ContactListMidlet.class.getDeclaredField("instance");
        midlet.setAccessible(true);
        ContactListMidlet screens = new ContactListMidlet(); // the foreground's packets read its current screen
        screens._display = new DisplayManager(null);
        midlet.set(null, screens);
        new ForegroundListener(MainController.getInstance()).start(); // the background's side, as initialize starts it
        ChatSessionManager app = ChatSessionManager.getInstance();
        for (int i = 0; i < 50; i++) { // the foreground opens the link as ClientThread does, once the background listens
            try {
                ChatSessionManager.getTransportOf(app).connect(app, app);
                break;
            } catch (IOException e) {
                Thread.sleep(100L);
            }
        }
        assertTrue("the contact indexes' lock (it timed out after 5 s)", ((CdbIndex2) app.getConfig()).requestLock("contacts_jid_by_phone", 1, 5000L));
    }

    /** Settings > Account > Delete my account: the number form of the confirmation screen is reached below its text. */
    @Test
    public void theDeleteConfirmationScrollsDownToItsNumberForm() throws Exception {
        PhoneTestSetup.install();
        TestDevice.install();
        ChatSessionManager.loadStringResources();
        VerificationScreen screen = new VerificationScreen(null, "");
        screen.sizeChanged(176, 220);
        screen.layoutChildren();
        for (int i = 0; i < 3; i++) {
            screen.keyPressed(-2); // down
            screen.keyReleased(-2);
        }
        screen.layoutChildren();
        assertTrue(screen.bodyContainer.getScrollY() > 0);
    }
}
