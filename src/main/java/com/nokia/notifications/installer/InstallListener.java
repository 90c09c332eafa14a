package com.nokia.notifications.installer;

/**
 * Receives the result of a {@link NotificationsEnablerInstaller} check or update.
 */
public interface InstallListener {

    /**
     * Called once the installer is done.
     *
     * @param result 1 the enabler is installed and launched, 2 it was installed and launched,
     *        3 the installation failed, 4 the user cancelled, 5 the enabler is not available for
     *        the device, 6 the enabler is not installed (check only), 7 an update needs the UI
     *        but the MIDlet runs in the background, 8 there is not enough memory
     */
    public void installResult(int result);
}
