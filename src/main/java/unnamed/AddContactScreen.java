package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Adds a contact to the phone book: the user enters the name, the number is
 * the one of the jid (none when adding a contact from scratch).
 */
public final class AddContactScreen extends InputScreen {
    private final String jid;

    public AddContactScreen(Screen parent, String jid) {
        super(parent, LangResources.getString(193), "");
        this.jid = jid;
    }

    // Shows the phone book contact, or the screen that adds one when there is none
    public static void openAddContact(CachedRecord record) {
        ChatSessionManager manager = ChatSessionManager.getInstance();

        if (record == null) {
            manager.setScreen(new AddContactScreen(manager.getCurrentScreen(), null));
        } else {
            manager.setScreen(new SupportModule(record, manager.getMainScreen(), null));
        }
    }

    // Shows the phone book contact of the jid, or the screen that adds it
    public static void openAddContact(String jid) {
        ChatSessionManager manager = ChatSessionManager.getInstance();
        CachedRecord record;
        try {
            record = manager.loadProfile(jid);
        } catch (java.io.IOException e) {
            AppUtils.logEntry(0L, new Object[] { "load profile", AppUtils.maskJid(jid), e });
            record = null;
        }

        if (record == null) {
            manager.setScreen(new AddContactScreen(manager.getCurrentScreen(), jid));
        } else {
            manager.setScreen(new SupportModule(record, manager.getMainScreen(), jid));
        }
    }

    // the longest name, as the profile name's (NameEditForm)
    protected int getInputConstraints() {
        return 25;
    }

    protected void onSubmit(String name) {
        if (name == null || name.trim().length() == 0) {
            Dialogs.showAlert(LangResources.getString(173), 0, AlertType.INFO, this);
            return;
        }

        ContactList list = null;

        try {
            PIM pim = PIM.getInstance();
            list = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, pim.listPIMLists(PIM.CONTACT_LIST)[0]);

            Contact contact = list.createContact();
            contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, name.trim());
            if (this.jid != null) {
                contact.addString(Contact.TEL, Contact.ATTR_MOBILE, '+' + this.jid.substring(0, this.jid.indexOf('@')));
            }
            contact.commit();
        } catch (Exception e) {
            AppUtils.logEntry(-3383212950431776914L, new Object[] { e + "" });
            Dialogs.showInfo(LangResources.getString(521), this.returnScreen);
            return;
        } finally {
            if (list != null) {
                try {
                    list.close();
                } catch (Exception ignored) {
                }
            }
        }

        AppUtils.logEntry(8419826005853416650L, new Object[0]);
        Dialogs.showInfo(LangResources.getString(523), this.returnScreen);
    }
}
