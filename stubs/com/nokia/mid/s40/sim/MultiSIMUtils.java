/* Stand-in for Nokia's com.nokia.mid.s40.sim.MultiSIMUtils, which no registry serves: only the members this project calls. */
package com.nokia.mid.s40.sim;

public class MultiSIMUtils {

    /** This machine is a single-SIM phone: the active SIM is always in slot 1, whatever is asked. */
    public static int getActiveSIMSlot(int type) {
        return 1;
    }
}
