/*
 * Shows a contact's field values as checkbox rows so the user can choose which values to keep when
 * saving, or which to hand on when importing. The chat-id constructor loads a ContactRecord, whose
 * raw phone strings in phoneValues drive a separate phone path. The Contact constructor is import
 * mode and is always view-only. buildForm lays out the photo, the name and one FieldRow per value,
 * and it stores each FieldEntry in entries. handleCommand later reads that grid: save writes back
 * or removes values, import passes the grid to a ChatScreen, and toggle flips one checkbox and
 * recomputes which phone rows are greyed. The row and label classes read the mode flags and
 * toggleCommand through the static accessors.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;

public final class ContactEditScreen extends Screen implements ActionListener {
    // Gradient config for separators
    private static int[] gradientColors = {0xF3F3F3, 0xDADADA};
    private static int[] gradientSteps = {1, 1};
    private static Font font = TextUtils2.plainFont;

    // Commands
    private final MenuCommand backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
    private final MenuCommand saveCommand = new MenuCommand(LangResources.getString(601), MenuCommand.PRIORITY_10, 0);
    private final MenuCommand importCommand = new MenuCommand(LangResources.getString(612), MenuCommand.PRIORITY_10, 0);
    /**
     * Default command of every FieldRow; FieldRow enables or disables it on each paint, depending
     * on the mode and on whether the row's entry is highlighted.
     */
    private final MenuCommand toggleCommand = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 0);

    // Checkbox assets
    public static final ImageSprite checkboxEmpty = new ImageSprite("/565-checkbox-empty.png");
    public static final ImageSprite checkboxChecked = new ImageSprite("/565-checkbox-green.png");

    // Entry tracking
    private ImageItem photoItem;
    /**
     * Indexed as [position in contact.getFields()][value index]. Skipped fields, values that
     * failed to read and unused columns stay null, so every reader null-checks a slot first.
     */
    private FieldEntry[][] entries;
    private final Contact contact;
    private final Screen previousScreen;
    private final Screen resultScreen;
    private final boolean viewOnly;
    private final boolean importMode;
    /**
     * Raw phone strings from the stored record, parsed in buildForm after "type=" and after the
     * first ':'. The import constructor never sets this field, so it stays null there and phones
     * take the generic path.
     */
    private String[] phoneValues;
    /**
     * Also the cap on how many phone entries start checked and on how many TEL slots a save fills.
     */
    private int phoneCount;
    private String photoUrl;
    /**
     * Checked phone entries while phoneValues is set; once it equals phoneCount, every unchecked
     * phone row is highlighted and its toggle disabled.
     */
    private int checkedPhoneCount;
    private final long startTime2;

    /**
     * The photo string is looked up from the chat id, and the same record supplies both the
     * Contact and the raw phone strings. Back and the save result dialog both return to
     * previousScreen.
     */
    public ContactEditScreen(String chatId, Screen previousScreen, boolean viewOnly) {
        this.photoUrl = ContactRecord.photoUrlFor(chatId);
        this.startTime2 = System.currentTimeMillis();
        ContactRecord record = new ContactRecord(chatId);
        this.contact = record.toContact();
        this.previousScreen = previousScreen;
        this.resultScreen = previousScreen;
        this.viewOnly = viewOnly;
        this.phoneValues = record.phoneValues;
        this.phoneCount = record.phoneCount;
        this.importMode = false;
        buildForm();
    }

    /**
     * photoUrl and phoneValues stay null here, so the placeholder photo is used and TEL values
     * take the generic path with their Contact attributes.
     */
    public ContactEditScreen(Contact contact, Screen previousScreen, Screen resultScreen) {
        this.startTime2 = System.currentTimeMillis();
        this.contact = contact;
        this.previousScreen = previousScreen;
        this.resultScreen = resultScreen;
        this.viewOnly = true;
        this.importMode = true;
        buildForm();
    }

    /**
     * Must run once per instance, from a constructor. It fills entries and checkedPhoneCount,
     * which handleCommand relies on.
     */
    private void buildForm() {
        Container form = new Container(26L, true);
        addComponent(form);

        // Avatar + name header
        form.add(new SectionHeader(LangResources.getString(461)));

        Container photoRow = new Container(0L, false);
        photoRow.setMargins(11, 16, 13, 16);
        form.add(photoRow);

        Image photoImage = PhotoListItem.DEFAULT_PHOTO.getImage();
        // The placeholder stays, with its mask, unless a photo string is present and decodes; a
        // decode exception is logged and the placeholder kept.
        boolean usePlaceholder = true;

        try {
            if (photoUrl != null) {
                photoImage = ImageUtil.imageFromEncodedString(photoUrl);
                usePlaceholder = false;
            }
        } catch (Exception e) {
            AppUtils.logEntry(-3105972764148763362L, new Object[0]);
        }

        this.photoItem = new ImageItem(photoImage);
        if (usePlaceholder) {
            photoItem.setMask(ImageAssets.contactInfoIconMask);
        }

        photoItem.setMargins(0, 13, 0, 0);
        photoRow.add(photoItem);

        // Display name
        String displayName = displayName(contact);
        LinkTextItem nameLabel = new LinkTextItem(displayName, TextUtils2.plainFont, 0x505350);
        nameLabel.setMaxLines(1);
        nameLabel.setAnchor(6);

        photoRow.add(nameLabel);

        // Build field entries
        int[] fields = contact.getFields();
        // Columns per field are the larger of ContactRecord.maxValueCount and the number of stored
        // phone strings, so phone rows built from phoneValues fit even when the Contact has fewer
        // TEL values.
        int maxValues = Math.max(ContactRecord.maxValueCount(contact),
                phoneValues != null ? phoneValues.length : 0);
        this.entries = new FieldEntry[fields.length][maxValues];

        for (int fieldIdx = 0; fieldIdx < fields.length; fieldIdx++) {
            int field = fields[fieldIdx];

            // Skip name, UID and photo fields
            if (field == Contact.FORMATTED_NAME || field == Contact.NAME ||
                field == Contact.UID || field == Contact.PHOTO || field == Contact.PHOTO_URL) {
                continue;
            }

            int valueCount = contact.countValues(field);
            // With four or more stored phones, the stored strings and not the Contact's own TEL
            // count decide how many phone rows are built.
            if (phoneValues != null && phoneCount >= 4 && field == Contact.TEL) {
                valueCount = phoneValues.length;
            }

            for (int valueIdx = 0; valueIdx < valueCount; valueIdx++) {
                String typeLabel = "";
                String valueLabel = "";
                FieldEntry entry;

                if (phoneValues != null && field == Contact.TEL) {
                    // Phone numbers parsed from the stored record
                    if (valueIdx == 0) {
                        // Built only before the first phone value, so the header showing
                        // phoneCount appears once above the phone rows.
                        Container callContainer = new Container(4L, true);
                        LinkTextItem callHeader = new LinkTextItem(LangResources.getString(614, phoneCount),
                                TextUtils2.plainFont, 0x505350);
                        callContainer.setMargins2(10, 0, 0, 10);
                        callContainer.add(callHeader);
                        form.add(callContainer);
                    }

                    // Each string must contain "type=" followed later by ';' or ':'. Example:
                    // "TEL;type=CELL;pref:+123" gives "CELL;pref:+123", is cut at ';' to "CELL"
                    // and maps to ATTR_MOBILE; the number is everything after the first ':',
                    // "+123".
                    String type = phoneValues[valueIdx].substring(
                            phoneValues[valueIdx].indexOf("type=") + 5);
                    int endIdx = (type.indexOf(";") == -1)
                            ? type.indexOf(":") : type.indexOf(";");
                    String subtype = type.substring(0, endIdx);

                    int attribute;
                    if (subtype.equals("FAX")) {
                        attribute = Contact.ATTR_FAX;
                        typeLabel = LangResources.getString(320);
                    } else if (subtype.equals("HOME")) {
                        attribute = Contact.ATTR_HOME;
                        typeLabel = LangResources.getString(316);
                    } else if (subtype.equals("CELL")) {
                        attribute = Contact.ATTR_MOBILE;
                        typeLabel = LangResources.getString(319);
                    } else if (subtype.equals("PAGER")) {
                        attribute = Contact.ATTR_PAGER;
                        typeLabel = LangResources.getString(609);
                    } else if (subtype.equals("ASST")) {
                        attribute = Contact.ATTR_ASST;
                        typeLabel = LangResources.getString(322);
                    } else if (subtype.equals("OTHER")) {
                        attribute = Contact.ATTR_OTHER;
                        typeLabel = LangResources.getString(318);
                    } else if (subtype.equals("SMS")) {
                        attribute = Contact.ATTR_SMS;
                        typeLabel = LangResources.getString(610);
                    } else if (subtype.equals("WORK")) {
                        attribute = Contact.ATTR_WORK;
                        typeLabel = LangResources.getString(611);
                    } else {
                        // Unknown subtypes get ATTR_NONE but share the OTHER label.
                        attribute = Contact.ATTR_NONE;
                        typeLabel = LangResources.getString(318);
                    }

                    int i = phoneValues[valueIdx].indexOf(":");
                    valueLabel = phoneValues[valueIdx].substring(i + 1);

                    // checkedPhoneCount starts at 0 and grows by one per checked row, so only the
                    // first phoneCount phone rows start checked. Example: phoneCount 4 with five
                    // strings checks rows 0 to 3, reaches 4, and leaves row 4 unchecked.
                    boolean checked = checkedPhoneCount != phoneCount;
                    entry = new FieldEntry(this, attribute, valueLabel, field, valueIdx, checked);
                    if (checkedPhoneCount < phoneCount) {
                        checkedPhoneCount++;
                    }
                } else {
                    // Generic field entry
                    try {
                        switch (field) {
                            case Contact.ADDR:
                                typeLabel = LangResources.getString(602);
                                break;
                            case Contact.BIRTHDAY:
                                typeLabel = LangResources.getString(603);
                                break;
                            case Contact.EMAIL:
                                typeLabel = LangResources.getString(237);
                                break;
                            case Contact.FORMATTED_ADDR:
                                typeLabel = LangResources.getString(602);
                                break;
                            case Contact.NICKNAME:
                                typeLabel = LangResources.getString(604);
                                break;
                            case Contact.NOTE:
                                typeLabel = LangResources.getString(605);
                                break;
                            case Contact.ORG:
                                typeLabel = LangResources.getString(606);
                                break;
                            case Contact.TEL:
                                // TEL reaches this switch only in import mode, where phoneValues
                                // is null; the label comes from the Contact's attribute for this
                                // value.
                                switch (contact.getAttributes(Contact.TEL, valueIdx)) {
                                    case Contact.ATTR_HOME:
                                        typeLabel = LangResources.getString(316);
                                        break;
                                    case Contact.ATTR_WORK:
                                        typeLabel = LangResources.getString(611);
                                        break;
                                    case Contact.ATTR_MOBILE:
                                        typeLabel = LangResources.getString(319);
                                        break;
                                    case Contact.ATTR_FAX:
                                        typeLabel = LangResources.getString(320);
                                        break;
                                    case Contact.ATTR_PAGER:
                                        typeLabel = LangResources.getString(609);
                                        break;
                                    case Contact.ATTR_SMS:
                                        typeLabel = LangResources.getString(610);
                                        break;
                                    case Contact.ATTR_ASST:
                                        typeLabel = LangResources.getString(322);
                                        break;
                                    case Contact.ATTR_OTHER:
                                    case Contact.ATTR_NONE:
                                    default:
                                        typeLabel = LangResources.getString(318);
                                        break;
                                }
                                break;
                            case Contact.TITLE:
                                typeLabel = LangResources.getString(607);
                                break;
                            case Contact.URL:
                                typeLabel = LangResources.getString(608);
                                break;
                            default:
                                typeLabel = LangResources.getString(318);
                                break;
                        }

                        if (field == Contact.BIRTHDAY) {
                            valueLabel = TimeFormatter2.formatLongDate(contact.getDate(field, valueIdx));
                        } else if (field == Contact.ADDR) {
                            // This break leaves the value loop, so on Asha no address rows are
                            // built for this field.
                            if (PlatformDetector.ashaPlatform) {
                                break;
                            }
                            // Laid out as element 2 on its own line, elements 3 to 5 joined by
                            // spaces, element 6 on its own line, then element 1; null elements are
                            // left out.
                            String[] addressParts = contact.getStringArray(field, valueIdx);
                            if (addressParts[2] != null) {
                                valueLabel = valueLabel + addressParts[2] + "\n";
                            }
                            if (addressParts[3] != null) {
                                valueLabel = valueLabel + addressParts[3] + " ";
                            }
                            if (addressParts[4] != null) {
                                valueLabel = valueLabel + addressParts[4] + " ";
                            }
                            if (addressParts[5] != null) {
                                valueLabel = valueLabel + addressParts[5] + "\n";
                            }
                            if (addressParts[6] != null) {
                                valueLabel = valueLabel + addressParts[6] + "\n";
                            }
                            if (addressParts[1] != null) {
                                valueLabel = valueLabel + addressParts[1];
                            }
                        } else {
                            valueLabel = contact.getString(field, valueIdx);
                        }
                    } catch (Exception e) {
                        AppUtils.logEntry(3313747513183891601L, new Object[] {
                            field + "", e + ""
                        });
                        break;
                    }

                    // In import mode notes start unchecked; every other generic value starts
                    // checked.
                    boolean checked = field != Contact.NOTE || !importMode;
                    entry = new FieldEntry(this, field, valueIdx, checked);
                }

                // Add separator and field row
                form.add(new Separator(gradientSteps, gradientColors));
                // The direction value depends on whether the interface language is right-to-left.
                FieldRow fieldRow = new FieldRow(this, DeviceInfo2.isRtlLanguage() ? 7 : 39, entry);
                fieldRow.setMargins2(10, 8, 8, 10);
                form.add(fieldRow);

                Container labelContainer = new Container(4L, true);
                // The value label gets the row so that it can grey itself while the row's entry is
                // highlighted.
                LinkTextItem valueText = new FieldLabel(this, valueLabel, TextUtils2.plainFont, 0x505350, fieldRow);

                if (DeviceInfo2.isRtlLanguage()) {
                    valueText.setAnchor(8 | 2);
                } else {
                    valueText.setAnchor(4 | 2);
                }

                // Address values are built with their own line breaks, so only non-address values
                // get the single-line setting.
                if (field != Contact.ADDR) {
                    valueText.setUnlimitedLines(1);
                }

                valueText.setEllipsis(true);

                LinkTextItem typeText = new TypeLabel(this, typeLabel, TextUtils2.smallPlainFont,
                        0x9CA1A6, fieldRow);

                if (DeviceInfo2.isRtlLanguage()) {
                    typeText.setAnchor(8 | 2);
                } else {
                    typeText.setAnchor(4 | 2);
                }

                // With toggle as the row's default command, selecting a row reaches handleCommand
                // with the FieldRow as widget.
                fieldRow.setDefaultCommand(this.toggleCommand);
                fieldRow.add(entry);
                labelContainer.add(valueText);
                labelContainer.add(typeText);
                fieldRow.add(labelContainer);

                // Stored at the field's position in getFields(), even for fields skipped above, so
                // indexes line up with those handleCommand and ContactRecord.collectEntries
                // receive.
                entries[fieldIdx][valueIdx] = entry;
            }
        }
        // Post-process: mark unchecked phone entries once the limit is reached
        for (int fieldIdx = 0; fieldIdx < entries.length; fieldIdx++) {
            for (int valueIdx = entries[fieldIdx].length - 1; valueIdx >= 0; valueIdx--) {
                // Phone entries carry type TEL, so this catches both the phone path and generic
                // TEL values; only unchecked ones are highlighted, and only when the phone cap is
                // reached.
                if (entries[fieldIdx][valueIdx] != null && entries[fieldIdx][valueIdx].type == Contact.TEL) {
                    entries[fieldIdx][valueIdx].highlighted = !entries[fieldIdx][valueIdx].checked && checkedPhoneCount == phoneCount;
                }
            }
        }

        // Add commands
        addItem(backCommand);
        // Import mode offers import, an editable screen offers save, and a view-only one offers
        // only back.
        if (importMode) {
            addItem(importCommand);
        } else if (!viewOnly) {
            addItem(saveCommand);
        }
    }

    // Derive contact's display name from fields
    public static String displayName(Contact contact) {
        String name = "";
        if (contact.countValues(Contact.FORMATTED_NAME) != 0) {
            name = contact.getString(Contact.FORMATTED_NAME, 0);
        } else if (contact.countValues(Contact.NAME) != 0) {
            // Parts are appended from the last index to the first, each preceded by
            // AppConstants.space, so the name begins with that separator. Example: {"X", null,
            // "Y"} gives space, "Y", space, "X".
            String[] nameParts = contact.getStringArray(Contact.NAME, 0);
            for (int i = nameParts.length - 1; i >= 0; i--) {
                if (nameParts[i] != null) {
                    name = name + AppConstants.space + nameParts[i];
                }
            }
        } else {
            // Neither name field is present, so a placeholder string is shown.
            name = LangResources.getString(613);
        }
        return name;
    }

    // Handle menu commands
    public final boolean handleCommand(MenuCommand command, Widget widget) {
        // The superclass sees every command first. Commands handled here return true, except a
        // failed save, which returns false; any other command returns the superclass result.
        boolean handled = super.handleCommand(command, widget);
        ChatSessionManager app = ChatSessionManager.getInstance();

        // Save command
        if (command == this.saveCommand) {
            try {
                for (int i = 0; i < this.entries.length; i++) {
                    // Next TEL slot to write; checked phones are packed into slots 0, 1, 2 and so
                    // on, up to phoneCount.
                    int phoneIdx = 0;
                    // Going from the highest value index down means each removal happens above the
                    // indexes still to be visited.
                    for (int j = this.entries[i].length - 1; j >= 0; j--) {
                        // Check/set phone numbers
                        if (this.entries[i][j] != null && phoneValues != null &&
                            this.entries[i][j].type == Contact.TEL &&
                            this.entries[i][j].checked && phoneIdx < phoneCount) {
                            contact.setString(Contact.TEL, phoneIdx,
                                    this.entries[i][j].attribute,
                                    AppUtils.extractPhoneDigits(this.entries[i][j].value));
                            phoneIdx++;
                        }
                        // Remove unchecked entries
                        else if (this.entries[i][j] != null && !this.entries[i][j].checked &&
                                 (phoneValues == null || this.entries[i][j].type != Contact.TEL)) {
                            try {
                                contact.removeValue(this.entries[i][j].type,
                                        this.entries[i][j].index);
                            } catch (Exception e) {
                                AppUtils.logEntry(-4227378213422599909L, new Object[] {
                                    this.entries[i][j].type + "",
                                    this.entries[i][j].index + ""
                                });
                            }
                        }
                    }
                    // Trim excess phone entries
                    if (phoneValues != null && phoneIdx < phoneCount &&
                        this.entries[i][0] != null && this.entries[i][0].type == Contact.TEL) {
                        // Removes the TEL slots left over after packing. Example: phoneCount 4
                        // with two rows kept leaves phoneIdx 2, so slots 3 and then 2 are removed.
                        for (int j = phoneCount - 1; j >= phoneIdx; j--) {
                            try {
                                contact.removeValue(this.entries[i][j].type, j);
                            } catch (Exception e) {
                                AppUtils.logEntry(-4227378213422599909L, new Object[] {
                                    this.entries[i][j].type + "",
                                    this.entries[i][j].index + ""
                                });
                            }
                        }
                    }
                }

                // Runs only after every edit above; any exception from an edit outside the removal
                // calls, or from this save, shows the failure dialog and returns false without
                // changing screens.
                ContactRecord.saveContact(contact);
            } catch (Exception e) {
                AppUtils.logEntry(3357490318634554325L, new Object[] { e + "" });
                Dialogs.showInfo(LangResources.getString(521), this.resultScreen);
                return false;
            }
            AppUtils.logEntry(6317753832506662810L, new Object[0]);
            // Success shows the confirmation dialog, which is given resultScreen.
            Dialogs.showInfo(LangResources.getString(523), this.resultScreen);
        }
        // Import command
        else if (command == this.importCommand) {
            // The cast requires resultScreen to be a ChatScreen, as it must be when the import
            // constructor is used.
            ChatScreen conversationScreen = (ChatScreen) this.resultScreen;
            conversationScreen.applyContact(ContactRecord.collectEntries(contact, this.entries), contact);
            AppUtils.logEntry(1063853135720087417L, new Object[] { displayName(contact) + "" });
            app.setScreenInternal(this.resultScreen, true);
        }
        // Back command
        else if (command == this.backCommand) {
            app.setScreenInternal(this.previousScreen, true);
        }
        // Toggle checkbox
        else if (command == this.toggleCommand) {
            // Toggle arrives only as a FieldRow's default command, so the widget is the row and
            // its entry is the checkbox to flip.
            FieldRow fieldRow = (FieldRow) widget;
            FieldEntry entry = fieldRow.entry;
            entry.checked = !entry.checked;

            if (phoneValues != null && entry.type == Contact.TEL) {
                // Example: phoneCount 4 with all four checked brings the count to 4, so each
                // unchecked phone row is highlighted and FieldRow disables its toggle; unchecking
                // one drops the count to 3 and clears every highlight.
                checkedPhoneCount = entry.checked ? checkedPhoneCount + 1 : checkedPhoneCount - 1;

                for (int i = 0; i < this.entries.length; i++) {
                    for (int j = this.entries[i].length - 1; j >= 0; j--) {
                        if (this.entries[i][j] != null && this.entries[i][j].type == Contact.TEL) {
                            this.entries[i][j].highlighted =
                                !this.entries[i][j].checked && checkedPhoneCount == phoneCount;
                            this.entries[i][j].repaint();
                        }
                    }
                }
            }
            entry.repaint();
        } else {
            return handled;
        }

        return true;
    }

    public final void refresh() {
        repaint();
    }

    // Accessors for the row and entry widgets
    static MenuCommand getToggleCommand(ContactEditScreen screen) {
        return screen.toggleCommand;
    }

    static boolean isViewOnly(ContactEditScreen screen) {
        return screen.viewOnly;
    }

    static boolean isImportMode(ContactEditScreen screen) {
        return screen.importMode;
    }
}
