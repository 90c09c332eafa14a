/*
 * Callback receiving an upgrade check's outcome and latest version.
 */
package unnamed;

public interface UpgradeListener {
   void onUpgradeResult(boolean updateAvailable, boolean failed, String latestVersion);
}
