/*
 * Error callback for ResourceRequest. It logs the error code and marks the request finished
 * without reporting a failure code.
 */
package unnamed;

final class ResourceError implements ErrorCallback {
    private final ResourceRequest request;

    ResourceError(ResourceRequest request) {
        this.request = request;
    }

    public final void onError(int error) {
        AppUtils.logEntry(1951071708181815059L, new Object[]{(new StringBuffer().append("")).append(error).toString()});
        this.request.finished = true;
    }
}
