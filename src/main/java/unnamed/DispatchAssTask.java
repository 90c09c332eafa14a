package unnamed;

import java.io.IOException;

/**
 * Packet 123 from the background MIDlet: an identity key asked for by the
 * {@link SecurityCodeScreen}. Payload: the contact and its key (none when
 * it has no key).
 */
final class DispatchAssTask extends BaseTask {
    private final ChatSessionManager app;

    DispatchAssTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() throws IOException {
        if (this.listener instanceof SecurityCodeScreen) {
            ((SecurityCodeScreen)this.listener).onFingerprintResult(EntryReader.blobFromBytes(this.data));
        }
    }
}
