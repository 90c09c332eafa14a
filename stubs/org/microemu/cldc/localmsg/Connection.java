/* Stand-in for the phone's "localmsg:" connection scheme (Nokia's local message protocol), which MicroEmulator lacks: Connector.open("localmsg://...") finds this class by the scheme's name. */
package org.microemu.cldc.localmsg;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.nokia.mid.s40.io.LocalServiceConnection;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return new LocalServiceConnection(name);
    }
}
