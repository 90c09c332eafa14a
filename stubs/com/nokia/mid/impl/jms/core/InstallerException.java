/* Stand-in for Nokia's internal com.nokia.mid.impl.jms.core.InstallerException, which no registry serves: only the members this project calls. */
package com.nokia.mid.impl.jms.core;

/** A failed install, uninstall or launch, with an error code (see Installer). */
public class InstallerException extends Exception {

    private final int errorCode;

    public InstallerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
