/* Stand-in for JSR-75's javax.microedition.pim.PIMException, which MicroEmulator lacks and no registry serves: only the members this project calls. */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
