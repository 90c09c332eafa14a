package com.nokia.notifications.installer;

import com.nokia.notifications.installer.impl.NotificationsEnablerInstallerImpl;

/**
 * Gives the installer of the Notifications Enabler.
 */
public final class InstallerFactory {

    private InstallerFactory() {
    }

    /**
     * Returns a new installer.
     *
     * @return the installer
     */
    public static NotificationsEnablerInstaller getInstaller() {
        return new NotificationsEnablerInstallerImpl();
    }
}
