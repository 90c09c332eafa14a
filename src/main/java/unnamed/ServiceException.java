/*
 * Checked exception for malformed service messages and for request results that are not OK.
 */
package unnamed;

public final class ServiceException extends Exception {

    public ServiceException() {        
        
    }

    public ServiceException(String message) {
        
        super(message);
    }
    
}
