/*
 * Success callback for ResourceRequest. It logs the deleted path in masked form, read through
 * getPath, and marks the request finished.
 */
package unnamed;

final class ResourceSuccess implements Runnable {
    private final ResourceRequest request;

    ResourceSuccess(ResourceRequest request) {
        this.request = request;
    }

    public final void run() {
        AppUtils.logEntry(-3236360646625398486L, new Object[]{(new StringBuffer().append("")).append(AppUtils.maskJid(ResourceRequest.getPath(this.request))).toString()});
        this.request.finished = true;
    }
}
