package unnamed;

final class ProfilePicForContactTask extends NetTask {

    public ProfilePicForContactTask(final MessagingService store, String jid, String picUrl, String picPath,
                                       DoneCallback doneCallback) {
        super("set profile pic for " + AppUtils.maskJid(jid),
                doneCallback);
		this.store = store;
        this.jid = jid;
        this.picUrl = picUrl;
        this.picPath = picPath;
    }

    /** The contact whose pic is being updated */
    private String jid;

    /**
     * URL or name of the contact's profile pic
     */
    private String picUrl;

    /**
     * Path to the new profile pic;
     * null deletes the stored entry for this contact.
     */
    private String picPath;

	private final MessagingService store;

    @Override
    public final boolean run() {
        boolean result = setProfilePic(jid, picUrl, picPath);
        return result;
    }

    private boolean setProfilePic(String jid, String picUrl, String picPath) {

		// delete the full-size pic of the contact
		AppUtils.deleteFile(store.fullSizePath(jid));

        // Without a matching stored entry nothing else changes, and the task fails.
        if (!store.hasEntry(jid, picUrl)) {
            return false;
        }
		if (picPath == null) {
			// no profile pic: delete the stored entry
			boolean ok = AppUtils.deleteFile(store.profPicPath(jid));
			if (ok) {
				// The file is prepared again only after the delete succeeded.
				ok = AppUtils.ensureFreshFile(store.profPicPath(jid));
			}
			return ok;
		}
        try {
            // copy the pic into the profile pics dir, named after the jid
            FileUtil2.moveFile(picPath, FileCache.profPicsDir(),
                    jid, false);
            return true;
        } catch (Throwable e) {
            AppUtils.logEntry(-1903033939023478633L, new Object[]{e.toString()});
            return false;
        }
    }
}
