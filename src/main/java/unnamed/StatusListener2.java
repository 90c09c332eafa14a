/*
 * Error callback for the recovery-token request that only logs the error code it receives.
 */
package unnamed;

final class StatusListener2 implements ErrorCallback {
    private final ChatConnectionRunner owner;

    StatusListener2(ChatConnectionRunner owner) {
        this.owner = owner;
    }

    public final void onError(int error) {
        AppUtils.logEntry(45310126282910311L,
                new Object[]{new StringBuffer().append(error).toString()});
    }
}
