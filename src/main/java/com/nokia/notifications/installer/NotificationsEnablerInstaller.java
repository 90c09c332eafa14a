package com.nokia.notifications.installer;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Checks that the Notifications Enabler is installed with a suitable version,
 * installs or updates it when needed and launches it. The result reaches the
 * {@link InstallListener}.
 */
public interface NotificationsEnablerInstaller {

    /**
     * Checks the installed enabler and installs or updates it when it is missing
     * or too old, then launches it.
     *
     * @param listener told of the result
     * @param nextDisplayable shown when the installer UI is done
     * @param midlet the calling MIDlet
     */
    public void checkAndUpdateNapiEnabler(InstallListener listener, Displayable nextDisplayable, MIDlet midlet);

    /**
     * Only checks the installed enabler and launches it if it is usable.
     *
     * @param listener told of the result
     * @param midlet the calling MIDlet
     */
    public void checkNapiEnabler(InstallListener listener, MIDlet midlet);
}
