/* Stand-in for the registration server (https://v.whatsapp.net/v2/, AppPaths.encodedValueE) that ServerRequest calls. */
package server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import unnamed.Md5Digest;
import unnamed.MessageParser;
import unnamed.StanzaAttribute;
import unnamed.StanzaNode;

/**
 * The three requests of ServerRequest: GET /v2/exist, /v2/code and /v2/register, each with the
 * parameters cc, in, [reason,] [method,] ..., lg, lc, token, id. The answer is a JSON object
 * (written with the client's own MessageParser): status, reason, param, retry_after, and on
 * success login and pw, the account's credentials (pw is the base64 of the password that
 * the chat login's MACs are keyed with; the client keeps it as setting 34).
 * <ul>
 * <li>exist: status ok with the credentials if the number has an account that this device
 * (id) registered; else fail/incorrect.</li>
 * <li>code: makes a six-digit code (or takes the one still on its way) and sends it by SMS,
 * "Chatline code 123-456", to the number's port SmsConnection.port, or with method voice
 * "calls" the number: there is no telephone network here, so the call is the line in the
 * server's log that says the code, which the user types; status sent. A new SMS or call for
 * the number only after RESEND_S seconds (fail/too_recent).</li>
 * <li>register: checks the code, then makes the account (or gives an existing one a new
 * password and device): status ok, type new or existing. A wrong code: fail/mismatch with
 * the seconds before the next guess, and after MAX_GUESSES the code is dropped
 * (fail/too_many_guesses): then neither a guess nor a new code for LOCK_S seconds (the
 * answers say so with retry_after).</li>
 * </ul>
 * Every request needs the client's token: the hex MD5 of the app's secret, its build time and
 * the number, as ServerRequest.writeParams makes it.
 */
public final class Registration {

    static final int SMS_PORT = 16500;
    static final String SMS_SENDER = "Chatline";
    private static final String TOKEN_SECRET = "PdA2DJyKoUrwLw1Bg6EIhzh502dF9noR9uFCllGk";
    private static final String TOKEN_TIME = "1478194306452";
    private static final long RESEND_S = 60;
    private static final long CODE_LIFETIME_MS = 60 * 60 * 1000L;
    private static final int MAX_GUESSES = 5;
    private static final long GUESS_WAIT_S = 5;
    private static final long LOCK_S = 180;
    private static final long ACCOUNT_PERIOD_S = 365L * 24 * 3600;

    private final Store store;
    private final SmsCenter sms;

    public Registration(Store store, SmsCenter sms) {
        this.store = store;
        this.sms = sms;
    }

    /** The JSON answer to GET path?query, or null if the path is not a registration request. */
    public String answer(String path, String query) throws IOException {
        if (!path.startsWith("/v2/")) {
            return null;
        }
        String tag = path.substring(4);
        if (!tag.equals("exist") && !tag.equals("code") && !tag.equals("register")) {
            return null;
        }
        Map params = parse(query);
        MessageParser out = new MessageParser();
        String cc = (String) params.get("cc");
        String in = (String) params.get("in");
        byte[] id = (byte[]) params.get("id#");
        String token = (String) params.get("token");
        if (cc == null || in == null || id == null || token == null) {
            fail(out, "missing_param", cc == null ? "cc" : in == null ? "in" : id == null ? "id" : "token");
        } else if (!isDigits(cc) || cc.length() > 3 || cc.startsWith("0")) {
            fail(out, "bad_param", "cc");
        } else if (!isDigits(in)) {
            if (tag.equals("exist")) {
                fail(out, "format_wrong", null);
            } else {
                fail(out, "bad_param", "in");
            }
        } else if (in.length() < 3 || cc.length() + in.length() > 15) {
            if (tag.equals("exist")) {
                fail(out, in.length() < 3 ? "length_short" : "length_long", null);
            } else {
                fail(out, "bad_param", "in");
            }
        } else if (id.length == 0) {
            fail(out, "bad_param", "id");
        } else if (!token.equals(token(in))) {
            fail(out, "bad_param", "token");
        } else if (tag.equals("exist")) {
            exist(out, cc + in, id);
        } else if (tag.equals("code")) {
            code(out, cc, in, id, (String) params.get("method"));
        } else {
            register(out, cc, in, id, (String) params.get("code"));
        }
        StandInServer.log("registration: " + tag + " +" + cc + " " + in + " -> " + out.getAttributeOrDefault("status", "")
                + " " + out.getAttributeOrDefault("reason", ""));
        return out.toString();
    }

    private void exist(MessageParser out, String login, byte[] id) throws IOException {
        Properties account = store.account(login);
        if (account == null || !Arrays.equals(id, decode(account.getProperty("id")))) {
            fail(out, "incorrect", null);
            return;
        }
        credentials(out, login, account, "existing");
    }

    private void code(MessageParser out, String cc, String in, byte[] id, String method) throws IOException {
        if (method == null) {
            fail(out, "missing_param", "method");
            return;
        }
        if (!method.equals("sms") && !method.equals("voice")) {
            fail(out, "bad_param", "method");
            return;
        }
        String login = cc + in;
        long now = System.currentTimeMillis();
        Properties code = store.code(login);
        if (code != null && locked(out, login, code, now)) {
            return;
        }
        if (code != null && code.getProperty("code") == null) {
            code = null;
        }
        if (code != null && Long.parseLong(code.getProperty("sent")) + CODE_LIFETIME_MS < now) {
            code = null;
        }
        if (code != null) {
            long wait = Long.parseLong(code.getProperty("sent")) / 1000L + RESEND_S - now / 1000L;
            if (wait > 0) {
                fail(out, "too_recent", null);
                out.put("retry_after", Long.toString(wait));
                return;
            }
        } else {
            code = new Properties();
            StringBuffer digits = new StringBuffer();
            for (int i = 0; i < 6; i++) {
                digits.append((char) ('0' + store.randomInt(10)));
            }
            code.setProperty("code", digits.toString());
            code.setProperty("guesses", "0");
            code.setProperty("next", "0");
        }
        code.setProperty("id", encode(id));
        code.setProperty("method", method);
        code.setProperty("sent", Long.toString(now));
        store.saveCode(login, code);
        String digits = code.getProperty("code");
        if (method.equals("voice")) {
            StringBuffer spoken = new StringBuffer();
            for (int i = 0; i < digits.length(); i++) {
                spoken.append(i == 0 ? "" : i == 3 ? ", " : " ").append(digits.charAt(i));
            }
            StandInServer.log("voice call to +" + login + ": \"Your " + SMS_SENDER + " code is " + spoken + "\"");
        } else {
            sms.send("+" + login + ":" + SMS_PORT, SMS_SENDER,
                    SMS_SENDER + " code " + digits.substring(0, 3) + "-" + digits.substring(3));
        }
        out.put("status", "sent");
        out.put("method", method);
        out.put("length", "6");
        out.put("retry_after", Long.toString(RESEND_S));
    }

    private void register(MessageParser out, String cc, String in, byte[] id, String given) throws IOException {
        if (given == null) {
            fail(out, "missing_param", "code");
            return;
        }
        String login = cc + in;
        long now = System.currentTimeMillis();
        Properties code = store.code(login);
        if (code == null || !Arrays.equals(id, decode(code.getProperty("id")))) {
            fail(out, "missing", null);
            return;
        }
        if (Long.parseLong(code.getProperty("sent")) + CODE_LIFETIME_MS < now) {
            store.deleteCode(login);
            fail(out, "stale", null);
            return;
        }
        if (locked(out, login, code, now)) {
            return;
        }
        if (code.getProperty("code") == null) {
            fail(out, "missing", null);
            return;
        }
        long next = Long.parseLong(code.getProperty("next"));
        if (now < next) {
            fail(out, "guessed_too_fast", null);
            out.put("retry_after", Long.toString((next - now + 999) / 1000L));
            return;
        }
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < given.length(); i++) {
            if (Character.isDigit(given.charAt(i))) {
                digits.append(given.charAt(i));
            }
        }
        if (!digits.toString().equals(code.getProperty("code"))) {
            int guesses = Integer.parseInt(code.getProperty("guesses")) + 1;
            if (guesses >= MAX_GUESSES) {
                code.remove("code");
                code.setProperty("next", Long.toString(now + LOCK_S * 1000L));
                store.saveCode(login, code);
                fail(out, "too_many_guesses", null);
                out.put("retry_after", Long.toString(LOCK_S));
                return;
            }
            long wait = guesses * GUESS_WAIT_S;
            code.setProperty("guesses", Integer.toString(guesses));
            code.setProperty("next", Long.toString(now + wait * 1000L));
            store.saveCode(login, code);
            fail(out, "mismatch", null);
            out.put("retry_after", Long.toString(wait));
            return;
        }
        Properties account = store.account(login);
        String type = account == null ? "new" : "existing";
        if (account == null) {
            account = new Properties();
            account.setProperty("cc", cc);
            account.setProperty("in", in);
            account.setProperty("created", Long.toString(now));
            account.setProperty("expiration", Long.toString(now / 1000L + ACCOUNT_PERIOD_S));
        }
        account.setProperty("id", encode(id));
        account.setProperty("pw", encode(store.randomBytes(20)));
        account.remove("token");
        store.saveAccount(login, account);
        store.deleteCode(login);
        StandInServer.chat.endSessions(login);
        credentials(out, login, account, type);
    }

    /**
     * After too many guesses the code is gone and the number locked until "next": answers
     * too_many_guesses while the lock holds; after it the record goes. False if not locked.
     */
    private boolean locked(MessageParser out, String login, Properties code, long now) throws IOException {
        if (code.getProperty("code") != null) {
            return false;
        }
        long wait = (Long.parseLong(code.getProperty("next")) - now + 999) / 1000L;
        if (wait <= 0) {
            store.deleteCode(login);
            return false;
        }
        fail(out, "too_many_guesses", null);
        out.put("retry_after", Long.toString(wait));
        return true;
    }

    private static void credentials(MessageParser out, String login, Properties account, String type) {
        out.put("status", "ok");
        out.put("login", login);
        out.put("pw", account.getProperty("pw"));
        out.put("type", type);
        out.put("expiration", account.getProperty("expiration"));
        out.put("kind", "free");
        out.put("price", "0");
    }

    private static void fail(MessageParser out, String reason, String param) {
        out.put("status", "fail");
        out.put("reason", reason);
        if (param != null) {
            out.put("param", param);
        }
    }

    /**
     * The answer to the chat session's iq normalize (cc, in), the number the account screens
     * check before deleting the account: its login, the calling code and the number's digits.
     */
    static StanzaNode normalize(StanzaNode request) {
        StanzaNode cc = request.getChild("cc");
        StanzaNode in = request.getChild("in");
        String login = (cc == null || cc.content == null ? "" : SmsCenter.digits(new String(cc.content)))
                + (in == null || in.content == null ? "" : SmsCenter.digits(new String(in.content)));
        return new StanzaNode("normalize", new StanzaAttribute[] { new StanzaAttribute("result", login) });
    }

    /** The token ServerRequest.writeParams sends for the number. */
    static String token(String in) {
        Md5Digest md5 = new Md5Digest();
        try {
            md5.update((TOKEN_SECRET + TOKEN_TIME + in).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        byte[] digest = md5.digest();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            hex.append(Character.forDigit(digest[i] >> 4 & 0xF, 16)).append(Character.forDigit(digest[i] & 0xF, 16));
        }
        return hex.toString();
    }

    /** The query's parameters as text (UTF-8); the raw bytes of "id" under "id#". */
    private static Map parse(String query) throws UnsupportedEncodingException {
        Map params = new HashMap();
        if (query == null) {
            return params;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8");
            String value = pairs[i].substring(eq + 1);
            params.put(key, URLDecoder.decode(value, "UTF-8"));
            if (key.equals("id")) {
                params.put("id#", URLDecoder.decode(value, "ISO-8859-1").getBytes("ISO-8859-1"));
            }
        }
        return params;
    }

    private static boolean isDigits(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static byte[] decode(String base64) {
        return base64 == null ? null : Base64.getDecoder().decode(base64);
    }
}
