package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration: the number rules the number form applies before anything is sent (the country
 * by calling code and by the phone's MCC, the allowed lengths, the trunk prefix), and the code
 * check against the server stand-in as ServerRequest builds and reads it.
 */
public class RegisterRulesTest {

    private static int httpPort;
    private static int smsPort;

    @BeforeClass
    public static void startServer() throws Exception {
        PhoneTestSetup.install();
        PrivacyStore.init();
        int[] ports = new int[4];
        ServerSocket[] sockets = new ServerSocket[ports.length];
        for (int i = 0; i < ports.length; i++) {
            sockets[i] = new ServerSocket(0);
            ports[i] = sockets[i].getLocalPort();
        }
        for (int i = 0; i < ports.length; i++) {
            sockets[i].close();
        }
        httpPort = ports[0];
        smsPort = ports[1];
        File data = Files.createTempDirectory("server-data").toFile();
        server.StandInServer.main(new String[] { "--https-port", "" + ports[2], "--chat-port", "" + ports[3],
                "--http-port", "" + httpPort, "--sms-port", "" + smsPort, "--data", data.getPath(),
                "--bind", "127.0.0.1" });
    }

    // --- the number rules ---

    @Test
    public void theCountryIsFoundByCallingCodeAndByTheNetworksMcc() throws Exception {
        Country germany = CountryTable.lookupExact("49");
        assertEquals("DE", germany.isoCode);
        assertNull(CountryTable.lookupExact("4"));   // a code being typed: no country yet
        assertEquals("DE", CountryTable.lookupPrefix("+4915112345678").isoCode);

        // the number form preselects the country of the phone's network (MCC)
        assertEquals("DE", CountryTable.getCountry(CountryTable.indexOfCallingCode(262)).isoCode);
        assertEquals("GB", CountryTable.getCountry(CountryTable.indexOfCallingCode(235)).isoCode);
        assertEquals(-1, CountryTable.indexOfCallingCode(49));

        // the formatter's patterns: by ISO code, else from a country with the same calling code
        Country china = CountryTable.lookupExact("86");
        assertFalse(china.hasNames());
        CountryTable.fillFrom(china);
        assertEquals("### #### ####", china.nameLocal);
        Country christmasIsland = null;
        for (int i = 0; christmasIsland == null; i++) {
            if (CountryTable.getCountry(i).isoCode.equals("CX")) {
                christmasIsland = CountryTable.getCountry(i);
            }
        }
        assertFalse(christmasIsland.hasNames());
        CountryTable.fillFrom(christmasIsland);
        assertEquals("AU", christmasIsland.canonical.isoCode);
        assertEquals("### ### ###", christmasIsland.nameLocal);
    }

    @Test
    public void aNumberOutsideItsCountrysLengthsGetsTheTooShortOrTooLongMessage() throws Exception {
        // a country without lengths in the table: 5 to 14 digits
        Country austria = CountryTable.lookupExact("43");
        assertEquals(-1, InfoScreen.numberMessage(austria, "06641234"));
        assertEquals(103, InfoScreen.numberMessage(austria, "01234"));
        assertEquals(102, InfoScreen.numberMessage(austria, "123456789012345"));
        // the number field's room: the longest number plus the trunk prefix typed
        assertEquals(14, austria.expectedLength("664"));
        assertEquals(16, austria.expectedLength("00664"));

        Country germany = CountryTable.lookupExact("49");
        assertEquals(-1, InfoScreen.numberMessage(germany, "01512345678"));
        assertEquals(103, InfoScreen.numberMessage(germany, "0151234"));
        assertEquals(102, InfoScreen.numberMessage(germany, "0151234567890"));
        assertEquals(486, InfoScreen.numberMessage(germany, "00"));               // nothing but the trunk prefix
    }

    // --- the code check against the server stand-in ---

    private static final RequestListener NO_LISTENER = new RequestListener() {
        public void onRequestDone(ServerRequest req) {
        }

        public void onRequestError(ServerRequest req, String reason, Throwable exception) {
        }

        public String getReason2() {
            return null;
        }
    };

    /**
     * Sends the request ServerRequest builds to the test server's HTTP port and gives the request
     * the answer as its execute() reads it.
     */
    private static ServerRequest send(ServerRequest request) throws Exception {
        assertTrue(request.writeParams());
        Method prepare = ServerRequest.class.getDeclaredMethod("prepareCredentials");
        prepare.setAccessible(true);
        assertTrue(((Boolean) prepare.invoke(request)).booleanValue());
        Field body = ServerRequest.class.getDeclaredField("requestBody");
        body.setAccessible(true);
        Socket http = new Socket("127.0.0.1", httpPort);
        try {
            http.getOutputStream().write(("GET /v2/" + request.tag + "?" + body.get(request)
                    + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("ISO-8859-1"));
            http.getOutputStream().flush();
            InputStream in = http.getInputStream();
            assertTrue(AppUtils.readLine(in).startsWith("HTTP/1.1 200"));
            while (AppUtils.readLine(in).length() > 0) {
                // the head
            }
            Field response = ServerRequest.class.getDeclaredField("response");
            response.setAccessible(true);
            response.set(request, new MessageParser(in));
            return request;
        } finally {
            http.close();
        }
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneThenRegisters() throws Exception {
        int cc = 49;
        String number = "17" + (10000000 + new Random().nextInt(89999999));
        assertTrue(CountryTable.lookupExact("" + cc).hasValidLength(number));
        Socket sms = new Socket("127.0.0.1", smsPort);
        try {
            sms.getOutputStream().write(("listen\t16500\t+" + cc + number + "\n").getBytes("UTF-8"));
            sms.getOutputStream().flush();
            // exist makes the device's id, as RegistrationScreen starts
            assertEquals("fail", send(ServerRequest.createExistRequest(cc, number, NO_LISTENER))
                    .getValue("status", ""));
            assertEquals("sent", send(ServerRequest.createCodeRequest(cc, number, "sms", NO_LISTENER))
                    .getValue("status", ""));
            sms.setSoTimeout(5000);
            String line = new BufferedReader(new InputStreamReader(sms.getInputStream(), "UTF-8")).readLine();
            String code = line.substring(line.lastIndexOf(' ') + 1);
            StringBuffer wrong = new StringBuffer(code);
            wrong.setCharAt(0, code.charAt(0) == '9' ? '0' : (char) (code.charAt(0) + 1));

            // read as RegistrationScreen.onRequestDone reads it: fail/mismatch with a wait => ask again
            ServerRequest refused = send(ServerRequest.createRegisterRequest(cc, number, wrong.toString(),
                    NO_LISTENER));
            assertEquals("fail", refused.getValue("status", ""));
            assertEquals("mismatch", refused.getValue("reason", ""));
            int retryAfter = AppUtils.parseIntSafe(refused.getValue("retry_after", ""), -1);
            assertTrue(retryAfter > 0);
            assertEquals("", refused.getValue("login", ""));

            Thread.sleep(retryAfter * 1000L);
            ServerRequest accepted = send(ServerRequest.createRegisterRequest(cc, number, code, NO_LISTENER));
            assertEquals("ok", accepted.getValue("status", ""));
            assertEquals(cc + number, accepted.getValue("login", ""));
            assertEquals(20, Base64Codec.decode(accepted.getValue("pw", "")).length);
        } finally {
            sms.close();
        }
    }

    /** The background listens for the code's SMS from the moment the foreground asks (packet 86), and keeps its code. */
    @Test(timeout = 20000)
    public void theBackgroundsSmsWaitReadsTheCode() throws Exception {
        String number = "17" + (10000000 + new Random().nextInt(89999999));
        System.setProperty("sms.center", "127.0.0.1:" + smsPort);
        System.setProperty("sms.number", "+49" + number);
        PrivacyStore.setString(27, null);
        byte[] ask = new byte[9];
        AppUtils.writeLong(ask, System.currentTimeMillis(), 0);
        ask[8] = 1;
        SessionTimer.onRequest(ask);
        assertEquals("fail", send(ServerRequest.createExistRequest(49, number, NO_LISTENER)).getValue("status", ""));
        assertEquals("sent", send(ServerRequest.createCodeRequest(49, number, "sms", NO_LISTENER)).getValue("status", ""));
        while (PrivacyStore.getString(27) == null) {
            Thread.sleep(100);
        }
        assertEquals("ok", send(ServerRequest.createRegisterRequest(49, number, PrivacyStore.getString(27), NO_LISTENER))
                .getValue("status", ""));
    }
}
