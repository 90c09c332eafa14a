package com.nokia.notifications.installer.impl;

import com.nokia.mid.ui.lcdui.LCDUIUtils;

/**
 * A helper <code>Runnable</code> which waits two seconds and then, if the Display
 * is still active, handles the platform request exit.
 */
final class NotificationsEnablerInstallerImplClosure implements Runnable {
    /**
     * Used to reference the {@link NotificationsEnablerInstallerImpl} class
     */
    private final NotificationsEnablerInstallerImpl installer;

    NotificationsEnablerInstallerImplClosure(NotificationsEnablerInstallerImpl installer) {
        this.installer = installer;
    }

    public final void run() {
        // Start timer
        synchronized (this) {
            try {
                // Waits two seconds; an interrupt ends the wait early.
                wait(2000);
            } catch (InterruptedException e) {
            }
        }

        // Exits only if the display is still active after the wait.
        if (LCDUIUtils.isDisplayActive(NotificationsEnablerInstallerImpl.getDisplay(installer)))
            NotificationsEnablerInstallerImpl.exitAfterPlatReq(installer, false);
    }
}
