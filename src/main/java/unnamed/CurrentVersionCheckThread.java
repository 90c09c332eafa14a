/*
 * Retries the download of the resource file for the running app version up to five times, then
 * reports the outcome through the owner's progress channel. All state lives in the owning
 * ResourceDownloader and is reached through its static accessors. downloadCurrent sets the owner's
 * current-version mailbox to TRUE before it starts this thread. The finally block sets the mailbox
 * back to FALSE.
 */
package unnamed;

import com.lanvedor.client.test.WhatsAppBG;
import lombok.SneakyThrows;

final class CurrentVersionCheckThread extends SafeThread {

    private final ResourceDownloader owner;
    private final boolean fromForeground;

    CurrentVersionCheckThread(ResourceDownloader owner, String name, int priority, boolean fromForeground) {
        super(name, 2);
        this.owner = owner;
        this.fromForeground = fromForeground;
    }

    @SneakyThrows
    public final void execute() throws InterruptedException {
        try {
            // Only foreground runs count toward the attempt total, which later chooses between the
            // 112 and 111 failure reports.
            if (fromForeground) {
                ResourceDownloader.incrementAttempts(owner);
            }

            int currentAttempt = 0;
            while (currentAttempt < 5 && !ResourceDownloader.isCurrentReady(owner)) {
                // When dual SIM is reported active and there is no connection, retrying stops
                // without a failure report.
                if (DeviceInfo2.isDualSimActive() && !MainController.getInstance().isConnected()) {
                    break;
                }

                ++currentAttempt;
                // The 1-based try number is passed on to the resume check in downloadFile.
                ResourceDownloader.setCurrentReady(owner,
                        ResourceDownloader.downloadFileFor(
                                owner,
                                ResourceDownloader.getConfig(owner).type,
                                WhatsAppBG.getInstance().getMidletVersion(),
                                fromForeground,
                                currentAttempt
                        )
                );

                if (!ResourceDownloader.isCurrentReady(owner)) {
                    // Tries 1 to 4 log, pause 5000 ms and retry; only the fifth failure reaches
                    // the final report.
                    if (currentAttempt < 5) {
                        AppUtils.logEntry(
                                -5976115839324110878L,
                                new Object[]{new StringBuffer().append(currentAttempt).toString(), "5"}
                        );
                        this.sleep(5000L);
                        continue;
                    }

                    AppUtils.logEntry(
                            -6848050614003233678L,
                            new Object[]{
                                    new StringBuffer().append(currentAttempt).toString(),
                                    "5",
                                    new StringBuffer().append(ResourceDownloader.getAttempts(owner)).toString()
                            }
                    );

                    // Example: on a second foreground run attempts is 2, so the fifth failure
                    // sends 112 and stores -1 under PrivacyStore key 64; a first run sends 111
                    // instead.
                    if (ResourceDownloader.getAttempts(owner) > 1) {
                        LicenseStore.reportException(
                                false,
                                new StringBuffer("Res dl failed 1 attempts from fg for type ")
                                        .append(ResourceDownloader.getConfig(owner).type)
                                        .toString(),
                                null
                        );
                        ResourceDownloader.reportProgressFor(
                                owner,
                                ResourceDownloader.getConfig(owner).type,
                                fromForeground,
                                112
                        );
                        PrivacyStore.set(64, -1);
                        continue;
                    }

                    ResourceDownloader.reportProgressFor(
                            owner,
                            ResourceDownloader.getConfig(owner).type,
                            fromForeground,
                            111
                    );
                    continue;
                }

                // A null pending version leaves no upper bound, so every listed file is removed.
                if (!ResourceDownloader.getConfig(owner).singleFile) {
                    ResourceDownloader.deleteOldFilesFor(owner, null, ResourceDownloader.getPendingVersion(owner));
                }

                // The images config leaves this null, so its success only reports 100.
                if (ResourceDownloader.getConfig(owner).onSuccess != null) {
                    ResourceDownloader.getConfig(owner).onSuccess.run();
                }

                ResourceDownloader.reportProgressFor(
                        owner,
                        ResourceDownloader.getConfig(owner).type,
                        fromForeground,
                        100
                );
            }

        } catch (Throwable t) {
            // Any throwable still produces a 111 report before it propagates.
            ResourceDownloader.reportProgressFor(
                    owner,
                    ResourceDownloader.getConfig(owner).type,
                    fromForeground,
                    111
            );
            throw t;

        } finally {
            // This runs even after a throw, so a failed worker does not block downloadCurrent from
            // starting another.
            ResourceDownloader.getCurrentLock(owner).exchange(Boolean.FALSE);
        }
    }
}
