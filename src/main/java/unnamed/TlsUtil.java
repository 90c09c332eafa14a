/*
 * Helpers for secure connections: a case-insensitive scheme check against AppConstants.sslPrefix,
 * rewriting a URL's host through HostLookup, fetching a connection's server certificate, and
 * logging certificate errors. encodeUrl and getServerCertificate log their failures and return
 * null, except that getServerCertificate rethrows an IOException.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.SecureConnection;
import javax.microedition.io.SecurityInfo;
import javax.microedition.io.SocketConnection;
import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;

public final class TlsUtil {
    public static boolean isSecureScheme(String url) {
        return url.toLowerCase().startsWith(AppConstants.sslPrefix);
    }

    public static String encodeUrl(String url) {
        try {
            return buildEncodedUrl(url);
        }
        catch (Throwable e) {
            Checks.check(-4144151935269994627L, new Object[] {"" + e}, e);
            return null;
        }
    }

    /**
     * Returns null for a secure URL on the Asha platform or when HostLookup finds no host.
     * Otherwise it keeps the scheme, port and path and replaces only the host.
     */
    private static String buildEncodedUrl(String url) {
        if (isSecureScheme(url) && PlatformDetector.isAshaPlatform()) {
            return null;
        }
        Url parsedUrl = new Url(url);
        String host = HostLookup.findHost(parsedUrl.host, new Random().nextInt());
        if (host == null) {
            return null;
        }
        Url encodedUrl = new Url(parsedUrl.scheme, host, parsedUrl.port, parsedUrl.path);
        return encodedUrl.toString();
    }

    public static Certificate getServerCertificate(SocketConnection connection) throws IOException {
        try {
            // Each check guards the cast or call after it. A failure other than IOException ends
            // in the second catch, which returns null.
            Checks.checkCondition(-1675710683551416300L, new Object[0], connection instanceof SecureConnection);
            SecurityInfo securityInfo = ((SecureConnection) connection).getSecurityInfo();
            Checks.checkCondition(8646285943036199473L, new Object[0], securityInfo != null);
            Certificate certificate = securityInfo.getServerCertificate();
            Checks.checkCondition(-9038476681351989687L, new Object[0], certificate != null);
            return certificate;
        }
        catch (IOException e) {
            AppUtils.logEntry(4437506804633273598L, new Object[]{e});
            LicenseStore.reportException(false, "get cert " + connection.getAddress(), e);
            // The IOException is rethrown unchanged after being logged and reported.
            throw sneakyThrow(e);
        }
        catch (Throwable e) {
            AppUtils.logEntry(4437506804633273598L, new Object[]{e});
            LicenseStore.reportException(false, "get cert " + connection.getAddress(), e);
            return null;
        }
    }

    public static void logCertificateError(CertificateException e) {
        Certificate certificate = e.getCertificate();
        byte reason = e.getReason();
        // On the Asha platform only the reason and the certificate's string form are logged.
        // Elsewhere a present certificate adds subject, issuer, serial number and validity dates.
        if (PlatformDetector.ashaPlatform) {
            AppUtils.logEntry(-5471033188014170788L, new Object[]{"" + reason, "" + certificate, e});
            return;
        }
        if (certificate != null) {
            AppUtils.logEntry(176892170590140221L, new Object[]{""  + reason, "" + certificate.getSubject(), "" + certificate.getIssuer(), "" + certificate.getSerialNumber(), "" + certificate.getNotBefore(), "" + certificate.getNotAfter(), e});
            return;
        }
        AppUtils.logEntry(-1836595881727841933L, new Object[]{"" + reason, e});
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Returning RuntimeException lets callers write throw sneakyThrow(e), so the compiler sees
        // the path end while the original throwable propagates.
        throw (T) thrown;
    }
}
