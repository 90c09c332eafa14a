package com.nokia.notifications.installer.impl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Shown while the platform handles the enabler download request. When the
// MIDlet comes back to the foreground after the platform took it over, the
// end of the platform request is handled.
final class NotificationsEnablerInstallerImpl$TempCanvas extends Canvas {
    /**
     * Used to access the {@link NotificationsEnablerInstallerImpl} instance.
     */
    private final NotificationsEnablerInstallerImpl installer;

    /** Set once the canvas has been hidden by the platform. */
    private boolean wasHidden;

    NotificationsEnablerInstallerImpl$TempCanvas(NotificationsEnablerInstallerImpl installer) {
        this.installer = installer;
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected final void hideNotify() {
        wasHidden = true;
    }

    protected final void showNotify() {
        if (wasHidden) {
            NotificationsEnablerInstallerImpl.exitAfterPlatReq(installer, false);
        }
    }
}
