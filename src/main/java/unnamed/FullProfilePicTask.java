package unnamed;

/**
 * Saves or deletes the full-size profile pic of a contact.
 */
final class FullProfilePicTask extends NetTask {

    private String jid;

    /**
     * Path to the new full-size profile pic;
     * null deletes the stored full-size pic of this contact.
     */
    private String picPath;

	private final MessagingService store;

    public FullProfilePicTask(final MessagingService store, final String jid,
                              final String picPath,
                              final DoneCallback dc) {
        super("set full profile pic", dc);
		this.store = store;
        this.jid = jid;
        this.picPath = picPath;
    }

    @Override
    public boolean run() {
        boolean result = saveProfilePic(jid, picPath);
        return result;
    }

    private boolean saveProfilePic(String jid, String picPath) {
        AppUtils.logEntry(-4709539700712130519L, new Object[]{AppUtils.maskJid(jid), "" + picPath});

        // A null path removes the full-size pic, and the result of that delete is returned.
        if (picPath == null) {
            return AppUtils.deleteFile(store.fullSizePath(jid));
        }

        // copy the "full size avatar" to a file named after the jid.
        try {
            // The pic is moved into the full-size directory under the name jid.jpg.
            FileUtil2.moveFile(picPath, FileCache.profPicsFullDir(),
                    jid + ".jpg", false);
            return true;
        } catch (Throwable e) {
            AppUtils.logEntry(5987759713260645987L, new Object[]{e});
        }
        return false;
    }
}
