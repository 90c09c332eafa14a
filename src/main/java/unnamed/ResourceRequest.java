/*
 * Request that deletes the single list named by path through deleteLists. ResourceSuccess or
 * ResourceError finishes it, and getPath lets the success callback log the path.
 */
package unnamed;

public final class ResourceRequest extends BaseRequest {
    private final String path;

    public ResourceRequest(String path) {
        this.path = path;
    }

    public final void execute(StanzaProcessor sp) {
        if (sp == null) {
            return;
        }
        sp.deleteLists(new String[]{this.path}, new ResourceSuccess(this), new ResourceError(this));
    }

    public final void cancel() {
        // Cancelling only writes a log entry and reports no failure.
        AppUtils.logEntry(7228863938966942519L, new Object[0]);
    }

    static String getPath(ResourceRequest request) {
        return request.path;
    }
}
