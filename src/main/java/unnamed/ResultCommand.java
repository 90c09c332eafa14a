package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

/**
 * The profile photo: shows the photo that the contacts see and leads to the
 * menu that takes, chooses or removes it. Opened from the profile (mode 2),
 * or right after the registration (mode 0 for a number that had an account,
 * 1 for a new account, which has no photo yet); there "Next" goes on with the
 * start of the app.
 */
final class ResultCommand extends Screen implements CompletionListener {
    private final Screen parent;
    private final int mode;
    private final AvatarView photo;
    private final MenuCommand editCommand = new MenuCommand(LangResources.getString(111), MenuCommand.PRIORITY_10, 1);
    private final MenuCommand doneCommand;

    ResultCommand(Screen parent, int mode) {
        this.parent = parent;
        this.mode = mode;
        if (parent == null) {
            this.doneCommand = new MenuCommand(LangResources.getString(149), MenuCommand.PRIORITY_8, 0);
        } else {
            this.doneCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
        }
        Container box = new Container(8L, true);
        addComponent(box);
        box.add(new SectionHeader(LangResources.getString(169)));
        this.photo = new AvatarView(ChatSessionManager.getInstance().ownJid);
        this.photo.setAvatarSize(96);
        this.photo.setAnchor(17);
        this.photo.setMargins(0, 16, 0, 16);
        this.photo.setDefaultCommand(this.editCommand);
        box.add(this.photo);
        addItem(this.editCommand);
        addItem(this.doneCommand);
        setFocus2(this.photo);
        requestLayout();
    }

    public final boolean handleCommand(MenuCommand command, Widget source) {
        boolean handled = super.handleCommand(command, source);
        if (command == this.editCommand) {
            // a new account has no photo to remove
            SettingsMenuForm menu = new SettingsMenuForm(this, this, this.mode != 1);
            ChatSessionManager.getInstance().setScreen(menu);
            return true;
        }
        if (command == this.doneCommand) {
            if (this.parent != null) {
                ChatSessionManager.getInstance().setScreen(this.parent);
            } else {
                ContactListMidlet.getInstance().startupScreenflow();
            }
            return true;
        }
        return handled;
    }

    /** The photo was changed: shows it again. */
    public final void onDone() {
        this.photo.refresh();
    }
}
