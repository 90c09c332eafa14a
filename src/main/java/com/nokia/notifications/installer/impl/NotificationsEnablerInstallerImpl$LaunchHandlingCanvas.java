/*
 * The installer's launch values are passed to startLaunch and then cleared. Every step reads and
 * writes installer state through the installer's static accessors.
 */
package com.nokia.notifications.installer.impl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The first paint switches to the temporary displayable and starts the launch on a separate thread;
// later paints are ignored while the launch is being handled.
public final class NotificationsEnablerInstallerImpl$LaunchHandlingCanvas extends Canvas {
    /**
     * Used to access the {@link NotificationsEnablerInstallerImpl} instance.
     */
    private final NotificationsEnablerInstallerImpl installer;

    public NotificationsEnablerInstallerImpl$LaunchHandlingCanvas(NotificationsEnablerInstallerImpl installer) {
        this.installer = installer;
    }

    /**
     * The handling-launch flag is not cleared here, so after the first paint every later paint
     * stays a no-op.
     */
    protected final void paint(Graphics g) {
        if (NotificationsEnablerInstallerImpl.isHandlingLaunch(installer))
            return;

        NotificationsEnablerInstallerImpl.setHandlingLaunch(installer);
        NotificationsEnablerInstallerImpl.getDisplay(installer).setCurrent(NotificationsEnablerInstallerImpl.getTempDisplayable(installer));

        new Thread(new Runnable() {
            public final void run() {
                // Showing the progress dialog and launching on a worker thread lets paint return
                // at once.
                NotificationsEnablerInstallerImpl.getDisplay(getImpl(NotificationsEnablerInstallerImpl$LaunchHandlingCanvas.this)).setCurrent(NotificationsEnablerInstallerImpl.obtainProgressDialog(getImpl(NotificationsEnablerInstallerImpl$LaunchHandlingCanvas.this)));

                NotificationsEnablerInstallerImpl.startLaunch(getImpl(NotificationsEnablerInstallerImpl$LaunchHandlingCanvas.this), NotificationsEnablerInstallerImpl.getLaunchInstallStatus(getImpl(NotificationsEnablerInstallerImpl$LaunchHandlingCanvas.this)), NotificationsEnablerInstallerImpl.isLaunchAfterInstall(getImpl(NotificationsEnablerInstallerImpl$LaunchHandlingCanvas.this)), NotificationsEnablerInstallerImpl.isLaunchPlatReq(getImpl(NotificationsEnablerInstallerImpl$LaunchHandlingCanvas.this)));

                // The stored values are cleared only after startLaunch has read them, so they are
                // not reused by a later launch.
                NotificationsEnablerInstallerImpl.clearLaunchInstallStatus(getImpl(NotificationsEnablerInstallerImpl$LaunchHandlingCanvas.this));

                NotificationsEnablerInstallerImpl.clearLaunchAfterInstall(getImpl(NotificationsEnablerInstallerImpl$LaunchHandlingCanvas.this));
                NotificationsEnablerInstallerImpl.clearLaunchPlatReq(getImpl(NotificationsEnablerInstallerImpl$LaunchHandlingCanvas.this));
            }
        }).start();
    }

    static NotificationsEnablerInstallerImpl getImpl(NotificationsEnablerInstallerImpl$LaunchHandlingCanvas canvas) {
        return canvas.installer;
    }
}
