package unnamed;

final class ShareMediaTask extends SafeTask {
    private final ShareMediaForm form;
    private final String chatJid;

    ShareMediaTask(ShareMediaForm form, String name, String chatJid) {
        super(name);
        this.form = form;
        this.chatJid = chatJid;
    }

    public void execute() {
        ChatScreen chatForm = new ChatScreen(this.chatJid);
        TransferTask mediaTask;
        if (ShareMediaForm.getShareItems(form) != null) {
            String imagePath;
            long mediaSize;
            for (int i = 0; i < ShareMediaForm.getShareItems(form).size(); i++) {
                imagePath = (String) ShareMediaForm.getShareItems(form).elementAt(i);
                if (imagePath != null && imagePath.startsWith("file:///")) {
                    mediaSize = AppUtils.getFileSizeQuiet(imagePath);
                    // Type 1 uses RequestTask, type 3 MediaDownloadTask and type 2
                    // MediaUploadTask; type 0 reaches continue and is not sent.
                    if (ShareMediaForm.getMediaTypes(form)[i] == (byte) 1) {
                        mediaTask = new RequestTask(chatForm, imagePath, mediaSize);
                    } else if (ShareMediaForm.getMediaTypes(form)[i] == (byte) 3) {
                        mediaTask = new MediaDownloadTask(chatForm, imagePath, mediaSize, false);
                    } else if (ShareMediaForm.getMediaTypes(form)[i] != (byte) 2) {
                        continue;
                    } else {
                        mediaTask = new MediaUploadTask(chatForm, imagePath, null, mediaSize, -1L, false, false, false);
                    }
                    mediaTask.prepare();
                    mediaTask.submit();
                }
            }
            // Shown after every item is submitted, and only when the item vector is non-null.
            ChatSessionManager.getInstance().setScreen(chatForm);
        }
    }
}
