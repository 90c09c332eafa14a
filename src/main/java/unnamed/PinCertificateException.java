package unnamed;

import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;

/**
 * A server certificate that the platform accepted but that is not one of the
 * certificates the client expects for its own servers. The reason is the
 * platform's reason code, reported as "pin=reason".
 */
public final class PinCertificateException extends CertificateException {
    public PinCertificateException(String message, Certificate certificate, byte reason) {
        super(message, certificate, reason);
    }
}
