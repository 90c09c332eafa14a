package com.nokia.notifications.installer.impl;

import unnamed.HttpGetter;

/**
 * A <code>Thread</code> which will perform a connect to the specified <code>url</code> using
 * a {@link HttpGetter}.
 */
final class NotificationsEnablerInstallerImplClosure3 extends Thread {
    /**
     * The url which will be connected to.
     */
    private final String url;

    NotificationsEnablerInstallerImplClosure3(String url) {
        this.url = url;
    }

    public final void run() {
        // Runs on this thread so the caller is not blocked. HttpGetter receives the url and the
        // installer VERSION.
        new HttpGetter(url, NotificationsEnablerInstallerImpl.VERSION).fetch();
    }
}
