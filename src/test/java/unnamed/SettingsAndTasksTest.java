package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsAndTasksTest {

    @BeforeClass
    public static void phone() {
        PhoneTestSetup.install();
    }

    @Test
    public void settingsAreReadBackAfterTheStoreIsOpenedAgain() throws Exception {
        PrivacyStore.init();
        PrivacyStore.setString(5, "4915112345678");
        PrivacyStore.set(64, 1);
        PrivacyStore.setLong(36, 123456003L);
        PrivacyStore.setBoolean(16, true);
        PrivacyStore.setString(27, "first");
        PrivacyStore.setString(27, "second");      // the same record, written over
        PrivacyStore.setBoolean(6, true);
        PrivacyStore.remove(6);                    // back to its default

        PrivacyStore.init();                       // drops the cache, reads the record store again

        assertEquals("4915112345678", LicenseStore.getAccountId());
        assertTrue(LicenseStore.hasAccountId());
        assertTrue(LicenseStore.isMode1());
        assertEquals(3, LicenseStore.getTrialSlot());
        assertTrue(LicenseStore.isFlag16());
        assertEquals("second", LicenseStore.getServerUrl());
        assertFalse(LicenseStore.isFlag6());
        assertEquals(123456003L, PrivacyStore.getLong(36));
        assertEquals(0L, PrivacyStore.getLong(7));  // never written: its default
    }

    private static String runCapturingLog(Runnable task) {
        PrintStream old = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            task.run();
        } finally {
            System.setOut(old);
        }
        return log.toString();
    }

    @Test
    public void aFailingTaskIsReportedNotLost() {
        String log = runCapturingLog(new SafeTask("resend queue", 2) {
            protected void execute() {
                throw new IllegalStateException("queue broken");
            }
        });
        assertTrue(log, log.indexOf("-8436931183342947462 [safe runnable [resend queue (BG)]") >= 0);
        assertTrue(log, log.indexOf("queue broken") >= 0);
    }

    @Test
    public void aFailingTimerTaskIsReportedNotLost() {
        String log = runCapturingLog(new SafeTimerTask("repaint", 1) {
            protected void execute() {
                throw new ArithmeticException("bad timer");
            }
        });
        assertTrue(log, log.indexOf("[safe runnable [safe timer task repaint (FG)]") >= 0);
        assertTrue(log, log.indexOf("bad timer") >= 0);
    }
}
