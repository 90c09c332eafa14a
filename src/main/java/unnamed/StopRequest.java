/*
 * Request that logs, then asks the processor for privacy settings, but only when a processor is
 * present.
 */
package unnamed;

public final class StopRequest extends BaseRequest {
    protected final void execute(StanzaProcessor sp) {
        if (sp != null) {
            AppUtils.logEntry(3810814200466737018L, new Object[0]);
            sp.getPrivacySettings();
        }
    }
}
