package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import javax.microedition.rms.RecordStoreException;

/**
 * Asks whether to give up the verification of this number and start over.
 * On yes the request under way is stopped, the registration state is cleared
 * and the start screens come again; the next request tells the server why
 * ("user-cancel-" and the reason given here).
 */
final class FailureAlert extends Alert
	implements CommandListener
{

	public FailureAlert(RegistrationScreen registrationscreen, String reason)
	{
		super(null);
		owner = registrationscreen;
		this.reason = reason;
		confirmCommand = new Command(LangResources.getString(0x7f), 4, 0);
		dismissCommand = new Command(LangResources.getString(0x59), 3, 0);
		setString(LangResources.getStringWithArg(0x83, owner.userKey));
		setType(AlertType.CONFIRMATION);
		addCommand(confirmCommand);
		addCommand(dismissCommand);
		setTimeout(-2);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == confirmCommand)
		{
			AppUtils.logEntry(0L, new Object[] {"registration given up", reason});
			owner.onReset();
			RegistrationScreen.setPendingMessage((new StringBuffer("user-cancel-")).append(reason).toString());
			try
			{
				RegistrationScreen.clearRegistrationKeys(false);
			}
			catch (RecordStoreException recordstoreexception)
			{
				AppUtils.logEntry(0L, new Object[] {recordstoreexception});
				owner.showMessage(LangResources.getString(86));
				return;
			}
			owner.client.startupScreenflow();
		} else
		if (command == dismissCommand)
		{
			ChatSessionManager.getInstance().setScreen(owner);
		}
	}

	private final RegistrationScreen owner;
	private final String reason;
	private final Command confirmCommand;
	private final Command dismissCommand;
}
