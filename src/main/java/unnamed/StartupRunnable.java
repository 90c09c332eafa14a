/*
 * Confirm action for the update-required dialog: opens the store URL for its owning screen.
 */
package unnamed;

final class StartupRunnable implements Runnable
{
	private final RegistrationScreen owner;
	
	StartupRunnable(RegistrationScreen owner) {
		this.owner = owner;
	}
	
	public final void run() {
		UpgradeScreen.openStoreUrl(owner, false);
	}
}
