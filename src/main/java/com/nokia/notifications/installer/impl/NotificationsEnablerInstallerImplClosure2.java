/*
 * Runs the installer steps in order: forbid cancelling, show the progress dialog, then launch via
 * platform request if the installed version is valid, otherwise cancel as if by the user.
 */
package com.nokia.notifications.installer.impl;

/**
 * Helper class which performs the installation logic.
 */
final class NotificationsEnablerInstallerImplClosure2 implements Runnable {
    /**
     * Used for referencing the owner class, the {@link NotificationsEnablerInstallerImpl}.
     */
    private final NotificationsEnablerInstallerImpl installer;

    NotificationsEnablerInstallerImplClosure2(NotificationsEnablerInstallerImpl installer) {
        this.installer = installer;
    }

    public final void run() {
        try {
            installer.disallowCancel(installer);
            installer.showUi(installer, installer.obtainProgressDialog(installer));

            if (installer.isInstalledVersionValid(installer))
                installer.launchViaPlatReq(installer);
            else
                installer.cancelByUser(installer);
        } catch (Exception e) {
            // Any exception from these steps, including from the version check, is reported as an
            // init failure.
            installer.reportInitFailure(installer);
        }
    }
}
