/*
 * Looks up the newest resource version on the server. When that version is newer than the running
 * app version, it makes sure a file for it exists locally and downloads one if needed. It first
 * waits on the owner's current-version mailbox, so the check runs after any current-version
 * worker. Results land in the owner's latestAvailable flag and pending version. The labelled block
 * sends every completed check to one final 100 or 111 report, and the finally block clears the
 * latest-version mailbox that downloadLatest set.
 */
package unnamed;

import com.lanvedor.client.test.WhatsAppBG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class LatestVersionCheckThread extends SafeThread {

    private final ResourceDownloader owner;
    private final boolean fromForeground;

    LatestVersionCheckThread(ResourceDownloader owner, String name, int priority, boolean fromForeground) {
        super(name, 2);
        this.owner = owner;
        this.fromForeground = fromForeground;
    }

    public final void execute() {
        // Each break jumps past the return below to the final report. The finally block has
        // already cleared the mailbox by then.
        versionCheck:
        {
            try {
                // Waits on the current-version mailbox for FALSE, with a 30000 ms limit.
                ResourceDownloader.getCurrentLock(owner).waitFor(Boolean.FALSE, 30000L);

                String latestVersionUrl = ResourceDownloader.getConfig(owner).latestVersionUrl;
                HttpRequest request = new HttpRequest(latestVersionUrl, HttpRequest.METHOD_GET, 2);

                InputStream is = null;
                String versionString = null;

                try {
                    int responseCode = request.getResponseCode();
                    AppUtils.logEntry(-191412261656821108L, new Object[]{new StringBuffer().append(latestVersionUrl).toString()});

                    if (responseCode == 200) {
                        long expectedLength = request.contentLength;
                        is = request.openInputStream();

                        // A body of unknown (negative) length leaves versionString null, which
                        // ends the check as a failure.
                        if (expectedLength >= 0) {
                            ByteArrayOutputStream received = new ByteArrayOutputStream();
                            byte[] chunk = new byte[4096];
                            long totalRead = 0;
                            int bytesRead;
                            // Reads no more than the announced length; a read that returns 0 or -1
                            // stops early.
                            while (totalRead < expectedLength
                                    && (bytesRead = is.read(chunk, 0, (int) Math.min((long) chunk.length, expectedLength - totalRead))) > 0) {
                                received.write(chunk, 0, bytesRead);
                                totalRead += bytesRead;
                            }

                            // Only a complete body is used. Example: a body of 2_16_3 plus a
                            // newline becomes 2.16.3 after trim and replace.
                            if (totalRead == expectedLength) {
                                versionString = new String(received.toByteArray(), "UTF-8").trim().replace('_', '.');
                            }
                        }
                    } else {
                        AppUtils.logEntry(-2826587720212387339L, new Object[]{new StringBuffer().append(ResourceDownloader.getConfig(owner).versionId).toString(), new StringBuffer().append(responseCode).toString()});
                    }

                } catch (IOException ex) {
                    ResourceDownloader.reportProgressFor(owner, ResourceDownloader.getConfig(owner).versionId, fromForeground, 111);
                    AppUtils.logEntry(-3076875343956323783L, new Object[]{new StringBuffer().append(ResourceDownloader.getConfig(owner).versionId).toString(), new StringBuffer().append(ex).toString()});
                } finally {
                    AppUtils.closeInput(is);
                    request.close();
                }

                // For a null or empty version, latestAvailable is still false from downloadLatest,
                // so the end sends 111.
                if (versionString == null || versionString.length() <= 0) {
                    break versionCheck;
                }

                // If the server version is not newer than the app, the app version becomes pending
                // and the check counts as a success with nothing downloaded.
                if (AppUtils.compareVersions(versionString, WhatsAppBG.getInstance().getMidletVersion()) <= 0) {
                    ResourceDownloader.setPendingVersion(owner, WhatsAppBG.getInstance().getMidletVersion());
                    ResourceDownloader.setLatestAvailable(owner, true);
                    AppUtils.logEntry(21870178659714104L, new Object[]{new StringBuffer().append(ResourceDownloader.getConfig(owner).versionId).toString(), new StringBuffer().append(versionString).toString(), new StringBuffer().append(WhatsAppBG.getInstance().getMidletVersion()).toString()});
                    break versionCheck;
                }

                // A current-version worker may have started since the first wait, so wait once
                // more.
                if (ResourceDownloader.getCurrentLock(owner).getBoolean()) {
                    ResourceDownloader.getCurrentLock(owner).waitFor(Boolean.FALSE, 30000L);
                }

                // If the mailbox still reads TRUE, nothing below runs and control reaches the
                // plain return, so no report is sent.
                if (!ResourceDownloader.getCurrentLock(owner).getBoolean()) {
                    String filePath = ResourceDownloader.getConfig(owner).getFilePath(versionString);
                    boolean fileExists = false;

                    try {
                        fileExists = AppUtils.fileExists(filePath);
                    } catch (IOException ex) {
                        AppUtils.logEntry(9055540965428872016L, new Object[]{new StringBuffer().append(ex).toString()});
                    }

                    if (fileExists) {
                        ResourceDownloader.setLatestAvailable(owner, true);
                        AppUtils.logEntry(6875169270774271742L, new Object[]{new StringBuffer().append(filePath).toString()});
                    }

                    // Downloads under versionId rather than type, in the background and with
                    // attempt 0. downloadFile tells the two apart by comparing the component type
                    // with the config's type.
                    if (!ResourceDownloader.isLatestAvailable(owner)) {
                        AppUtils.logEntry(6465847861562379346L, new Object[]{new StringBuffer().append(filePath).toString()});
                        ResourceDownloader.setLatestAvailable(
                                owner,
                                ResourceDownloader.downloadFileFor(
                                        owner,
                                        ResourceDownloader.getConfig(owner).versionId,
                                        versionString,
                                        false,
                                        0
                                )
                        );
                    }

                    // The pending version moves on only once the newer file is in place.
                    if (ResourceDownloader.isLatestAvailable(owner)) {
                        ResourceDownloader.setPendingVersion(owner, versionString);
                    }
                    break versionCheck;
                }

            } catch (Throwable t) {
                // A throw sends 111 and propagates, which skips the end report.
                ResourceDownloader.reportProgressFor(owner, ResourceDownloader.getConfig(owner).versionId, fromForeground, 111);
                throw t;

            } finally {
                ResourceDownloader.getLatestLock(owner).exchange(Boolean.FALSE);
            }

            return;
        }

        // On success, listed files above the app version and up to the pending version are
        // deleted, then 100 is sent.
        if (ResourceDownloader.isLatestAvailable(owner)) {
            ResourceDownloader.deleteOldFilesFor(
                    owner,
                    WhatsAppBG.getInstance().getMidletVersion(),
                    ResourceDownloader.getPendingVersion(owner)
            );
            ResourceDownloader.reportProgressFor(
                    owner,
                    ResourceDownloader.getConfig(owner).versionId,
                    fromForeground,
                    100
            );
        } else {
            ResourceDownloader.reportProgressFor(
                    owner,
                    ResourceDownloader.getConfig(owner).versionId,
                    fromForeground,
                    111
            );
        }
    }
}
