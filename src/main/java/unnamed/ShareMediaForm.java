/*
 * Share screen for files handed to the app as a Vector of paths. The constructor classifies the
 * paths into per-item media types and a title key. When the set is supported it starts a spinner
 * and FavsMonitorTask; when it is not, showNotify raises ConfirmAlert. Choosing a chat creates a
 * ShareMediaTask, which reads the paths and types through the static accessors.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import java.util.Vector;

public final class ShareMediaForm extends ShareScreen {
    /**
     * Parallel to shareItems: 0 for null or unrecognized paths, 1 for the jpg/jpeg/gif/png group,
     * 2 for amr/mp3, 3 for 3gp/mp4.
     */
    private byte[] mediaTypes;
    /**
     * Language-resource key that getFooter formats with the item count and the chat's display
     * name.
     */
    private int titleKey;
    private boolean noMedia;
    private boolean mixedTypes;
    private Spinner monitorThread;
    private Vector shareItems;

    public ShareMediaForm(Vector extras) {
        super(null, null, null);
        this.shareItems = extras;
        analyzeItems();
        if (!this.noMedia) {
            this.monitorThread = new Spinner(this, LangResources.getString(281), true);
            addListener(this.monitorThread);
            this.monitorThread.start();
            FavsMonitorTask incomingMonitor = new FavsMonitorTask(this, "favs monitor");
            incomingMonitor.start();
        }
    }

    public String getTitle() {
        return LangResources.getString(365);
    }

    public SafeTask createForwardTask(String jid) {
        return new ShareMediaTask(this, "share media", jid);
    }

    public String getFooter(String copy_jid) {
        return LangResources.getStringWith(this.titleKey, new Integer(this.shareItems.size()).toString(), ChatSessionManager.getInstance().getDisplayName(copy_jid));
    }

    public void goBack() {
        ContactListMidlet.getInstance().hide();
    }

    // classifies each shared file by its extension; an unknown extension marks the whole share as unsupported
    private void analyzeItems() {
        // A null or empty vector leaves mediaTypes null and marks no media, so no spinner or
        // monitor starts and showNotify raises the alert.
        if (this.shareItems == null || this.shareItems.size() <= 0) {
            this.noMedia = true;
            return;
        }
        this.mediaTypes = new byte[this.shareItems.size()];
        int i = 0;
        while (i < this.shareItems.size()) {
            String path = (String) this.shareItems.elementAt(i);
            // A null path gets type 0 but does not stop the scan.
            if (path == null) {
                this.mediaTypes[i] = (byte) 0;
            } else {
                String extension = MediaInfo.getExtension(path).toLowerCase();
                if (extension.equals(AppConstants.jpgExtension) ||
                        extension.equals(AppConstants.jpegExtension) ||
                        extension.equals(AppConstants.gifExtension) ||
                        extension.equals(AppConstants.pngExtension)) {
                    this.mediaTypes[i] = (byte) 1;
                    this.titleKey = 362;
                } else if (extension.equals(AppConstants.amrExtension) ||
                        extension.equals(AppConstants.mp3Extension)) {
                    this.mediaTypes[i] = (byte) 2;
                    this.titleKey = 360;
                } else if (extension.equals(AppConstants.threeGpExtension) || extension.equals(AppConstants.mp4Extension)) {
                    this.mediaTypes[i] = (byte) 3;
                    this.titleKey = 364;
                } else {
                    // Returning here leaves later entries at the array default 0, so
                    // ShareMediaTask would skip them.
                    this.mediaTypes[i] = (byte) 0;
                    this.noMedia = true;
                    this.titleKey = 365;
                    return;
                }
                // Each type is compared with the first entry: [a.jpg, b.mp3] gives types {1, 2},
                // so at i = 1 mixedTypes is set and the key becomes 365.
                if (this.mediaTypes[i] != this.mediaTypes[0]) {
                    this.mixedTypes = true;
                    this.titleKey = 365;
                }
            }
            i++;
        }
    }

    protected void showNotify() {
        super.showNotify();
        if (this.noMedia) {
            // Raised on every show while noMedia is set.
            ContactListMidlet.getInstance()._display.showAlertFrom(new ConfirmAlert(this), this);
        }
    }

    /**
     * These static accessors give FavsMonitorTask and ShareMediaTask the form's private state.
     */
    static Spinner getMonitor(ShareMediaForm form) {
        return form.monitorThread;
    }

    static Vector getShareItems(ShareMediaForm form) {
        return form.shareItems;
    }

    static byte[] getMediaTypes(ShareMediaForm form) {
        return form.mediaTypes;
    }
}
