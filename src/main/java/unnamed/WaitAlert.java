/*
 * Progress alert that CodeEntryScreen shows while its request runs. Its one command cancels any
 * running task and shows the code screen again.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

final class WaitAlert extends Alert
	implements CommandListener
{

	public WaitAlert(CodeEntryScreen codeentryscreen)
	{
		super(null);
		owner = codeentryscreen;
		// Type 6 is Command.STOP. The gauge arguments are INDEFINITE (-1) with CONTINUOUS_RUNNING
		// (2), so it animates without a known end.
		dismissCommand = new Command(LangResources.getString(0x59), 6, 0);
		progressGauge = new Gauge(null, false, -1, 2);
		setString(LangResources.getString(0x5a));
		try {
		setIndicator(progressGauge);
		} catch (IllegalArgumentException e) {
			// MicroEmulator 2.0.4 refuses every gauge here (its Gauge hides Item's preferred size): no spinner then
		}
		addCommand(dismissCommand);
		// -2 is Alert.FOREVER, so the alert stays until it is dismissed or replaced.
		setTimeout(-2);
		setCommandListener(this);
	}

	/**
	 * Only the dismiss command acts. The screen is shown again even when no task was running.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (command == dismissCommand)
		{
			if (owner.isTaskRunning())
			{
				owner.cancelTask();
			}
			ChatSessionManager.getInstance().setScreen(owner);
		}
	}

	private final CodeEntryScreen owner;
	private final Command dismissCommand;
	private final Gauge progressGauge;
}
