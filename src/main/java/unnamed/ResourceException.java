/*
 * IOException type that makes readEntry stop at once instead of retrying.
 */
package unnamed;

import java.io.IOException;

public final class ResourceException extends IOException {

} // ResourceException
