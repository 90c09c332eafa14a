/*
 * Creates the preview player for a PlayerForm on its own thread, stores it in the form, registers
 * the form as listener and optionally starts playback. When no player can be made, it shows an
 * error alert over the form's parent screen.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

final class VideoLoader extends SafeThread {

	private final PlayerForm form;

	private final boolean autoStart;

	public VideoLoader(PlayerForm form, boolean autoStart) {
		super("vid loader");
		this.form = form;
		this.autoStart = autoStart;
	}

	public final void execute() {
		try {
			PlayerForm.setPlayer(form, PlayerForm.getTitleLabel(form).createPlayer());
			form.requestLayout();
		} catch (Throwable e) {
			Object[] args = { e };
			long key = -237722172314470694L;
			AppUtils.logEntry(key, args);
			// A failed creation leaves the player null, so the alert branch below runs.
			PlayerForm.setPlayer(form, null);
		}
		try {
			if (PlayerForm.getPlayer(form) != null) {
				PlayerForm.getPlayer(form).addPlayerListener(form);
				if (autoStart) {
					try {
						PlayerForm.getPlayer(form).start();
					} catch (Throwable e) {
						Object[] args = { e };
						long key = -8486324288459804727L;
						AppUtils.logEntry(key, args);
					}
				}
			} else {
				Dialogs.showAlertWithTitle(LangResources.getString(394),
						LangResources.getString(288), 0, AlertType.ERROR,
						PlayerForm.getParentScreen(form));
			}
		} catch (Throwable e) {
			Object[] args = { e };
			long key = -4799203711675265170L;
			AppUtils.logEntry(key, args);
		}
	}
}
