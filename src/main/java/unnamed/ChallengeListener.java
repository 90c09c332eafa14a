/*
 * Receives the challenge bytes from a recovery-token request and checks them with CodeVerifier
 * against the stored primary number and credential. Empty data, a failed check or any thrown error
 * only produces a log entry; nothing is returned or retried.
 */
package unnamed;

final class ChallengeListener implements DataCallback {
    private final ChatConnectionRunner owner;

    ChallengeListener(ChatConnectionRunner owner) {
        this.owner = owner;
    }

    public final void onData(byte[] challengeData) {
        // Null and zero-length data are logged and dropped before any LicenseStore lookup.
        if (challengeData == null || challengeData.length == 0) {
            AppUtils.logEntry(-6665686573708476086L,
                    new Object[]{});
            return;
        }
        try {
            int primary = LicenseStore.getPrimaryNumber();
            String credential = LicenseStore.getPrimaryCredential();
            if (!CodeVerifier.verify(primary, credential,
                    challengeData)) {
                AppUtils.logEntry(-2680954964727677736L,
                        new Object[]{});
            }
        } catch (Throwable t) {
            AppUtils.logEntry(-6867901016995182053L,
                    new Object[]{t});
        }
    }
}
