package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.TextEditor;
import com.nokia.mid.ui.TextEditorListener;
import com.lanvedor.client.test.ContactListMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lets the user edit text through a platform TextEditor while painting the field's own frame,
 * text, hint and indicators. The native editor is only shown and placed over the text area while
 * the field has focus and is not suspended. At other times the field draws the text itself. Editor
 * callbacks are turned into selection-listener flags, and the editor's commands are mirrored as
 * menu commands.
 */
public class TextInputField2
extends Widget
implements TextEditorListener, IndexedCommandListener, Relayoutable, CommandTarget {

    /**
     * Drawn behind the field when neither it nor a linked neighbour has focus; focusBackground is
     * used otherwise.
     */
    private ImageSprite normalBackground;
    private ImageSprite focusBackground;
    /**
     * Optional icon at the right edge. Its width plus 2 px is taken from the text width, and paint
     * may scale it down to fit.
     */
    private ImageSprite endIcon;
    /**
     * ARGB colour; paint draws the underline only when the alpha byte is non-zero, so the default
     * 0 draws nothing.
     */
    private int underlineColor = 0;
    /**
     * Upper bound on the laid-out width; a negative value means layoutContent applies no cap.
     */
    private final int maxWidth;
    /**
     * A negative minLines makes this negative, which tells computePreferredHeight to fill the
     * available height instead.
     */
    private final int minHeight;
    /**
     * Only applied as a cap when positive, so a zero or negative maxLines leaves the height
     * unbounded.
     */
    private final int maxHeight;
    /**
     * Height of one text line. Used both for wrapped-line spacing in paint and for the line-count
     * height in computePreferredHeight.
     */
    private final int lineHeight;
    private final int insetX;
    private final int insetY;
    /**
     * Platform line-spacing correction. Added into lineHeight and taken back out when the
     * underline position is computed.
     */
    private final int lineAdjust;
    /**
     * Set by layoutContent; computePreferredHeight derives the text width and the height cap from
     * these.
     */
    private int availableWidth;
    private int availableHeight;
    /**
     * When non-null, this text is shown instead of the editor content, the native editor is not
     * placed on focus, and the caret is held at the end.
     */
    private String overrideText = null;
    /**
     * Cache of the text wrapped to the current width; null means stale. Cleared whenever content,
     * width, icon or override text change, and rebuilt lazily.
     */
    private Vector wrappedLines = null;
    /**
     * Last content seen, so handleInputAction reports a content change only when the text really
     * differs.
     */
    private String lastContent = "";
    /**
     * Single-line text block, rebuilt only when the displayed string changes.
     */
    private TextBlock cachedText = null;
    private TextBlock hintText = null;
    private int hintColor = 0x6A6A6A;
    /**
     * Overlay painted in place of text when the field is unfocused and empty.
     */
    private CommandTarget placeholder = null;
    /**
     * Set by layout and by placeholder changes; while set, paint lays the placeholder out before
     * painting it.
     */
    private boolean layoutDirty;
    /**
     * While true, losing focus, traverseOut and detach are ignored, so the field keeps focus.
     */
    private boolean focusLocked2 = false;
    /**
     * False until the first paint repaints the indicator area; paintOverlay draws nothing while it
     * is false.
     */
    private boolean boundsSet = false;
    /**
     * Set by onShow and cleared by onHide. While set, a focused field keeps the native editor
     * hidden and paints its own text.
     */
    private boolean suspended = false;
    /**
     * A hidden field reports zero margins and zero height, offers no editor commands and refuses
     * focus requests with a non-zero argument.
     */
    private boolean hidden = false;
    private boolean disabled = false;
    /**
     * Tracks whether this field last made the editor visible; read only for the diagnostic log in
     * handleIndexedCommand.
     */
    private boolean editorVisible = false;
    /**
     * Optional platform backend. When null there is no cursor wrap, no indicator icons and no
     * editor commands.
     */
    private EditorBackend platformEditor;
    public final TextEditor editor;
    /**
     * Icons from the backend; an empty array is stored as null so every check only needs a null
     * test.
     */
    private Image[] indicatorIcons = null;
    /**
     * One menu item per non-null editor command, reused across rebuilds when the command matches;
     * null when there are none.
     */
    private MenuCommand[] softKeys = null;
    /**
     * Group that collects the PRIORITY_16 items. It is added as a command only while at least one
     * soft key exists.
     */
    private final ComponentGroup commandMenu = new ComponentGroup(LangResources.getString(0x137), LangResources.getString(0xF2), MenuCommand.PRIORITY_16, 0);
    private final boolean showIndicators;
    /**
     * x and y give the bottom-right corner of the indicator strip relative to the field's right
     * edge and top. The strip extends left by width and up by height.
     */
    private final Bounds indicatorBounds = new Bounds(0, 0, 0, 0);
    private int anchorX = 0;
    private int anchorY = 0;
    private int anchor2 = 0;
    /**
     * Duplicates are prevented by addListener.
     */
    private final Vector listeners = new Vector(1);
    private boolean wrapHorizontal = false;
    private boolean wrapVertical = false;
    /**
     * Linked fields share the focused look, use narrower insets (7 left, 8 right instead of 11)
     * and have a divider drawn between them.
     */
    private TextInputField2 leftNeighbor = null;
    private TextInputField2 rightNeighbor = null;
    /**
     * Caret position seen at the previous caret event, compared with the new one to detect
     * wrap-around moves.
     */
    private int caretPosition = 0;

    /**
     * Same as the full constructor with input indicators shown.
     */
    public TextInputField2(ScreenBase screenbase, Font font, int maxSize, int constraints, int width, int minLines, int maxLines) {
        this(screenbase, font, maxSize, constraints, width, minLines, maxLines, true);
    }

    /**
     * The editor is created at 1x1, registered with the screen and kept invisible until the field
     * takes focus. Editor events reach this field through a WeakTextEditorListener wrapper, and
     * the field is also its own selection listener.
     */
    public TextInputField2(ScreenBase screenbase, Font font, int maxSize, int constraints, int width, int minLines, int maxLines, boolean withIndicators) {
        super(1L);
        showIndicators = withIndicators;
        editor = TextEditor.createTextEditor(maxSize, constraints, 1, 1);
        screenbase.addTextEditor(editor);
        editor.setVisible(false);
        editor.setTextEditorListener(new WeakTextEditorListener(this));
        setListener(this);
        editor.setBackgroundColor(0);
        editor.setForegroundColor(0xFF313131);
        // Multiline when either line count exceeds 1 or is negative; for example (1, 1) gives a
        // single-line editor and (1, -1) a multiline one.
        editor.setMultiline(minLines > 1 || maxLines > 1 || maxLines < 0 || minLines < 0);
        if (font != null)
            editor.setFont(font);
        EditorBackend editorbackend = null;
        System.getProperty("com.nokia.mid.ui.version");
        // Each probe loads a backend only if its platform class exists. A missing class is skipped
        // silently and any other failure is logged. If both probes succeed, the second backend
        // replaces the first.
        try {
            Class.forName("com.nokia.mid.ui.s40.TextEditor");
            editorbackend = (EditorBackend)Class.forName("iv").newInstance();
        }
        catch(ClassNotFoundException classnotfoundexception) { }
        catch(Throwable throwable) {
            AppUtils.logEntry(-1822711184666989179L, new Object[] {
                (new StringBuffer()).append(throwable.toString()).toString()
            });
        }
        try {
            Class.forName("com.nokia.mid.ui.S40TextEditor");
            editorbackend = (EditorBackend)Class.forName("iu").newInstance();
        }
        catch(ClassNotFoundException classnotfoundexception1) { }
        catch(Throwable throwable1) {
            AppUtils.logEntry(479582462386685022L, new Object[] {
                (new StringBuffer()).append(throwable1.toString()).toString()
            });
        }
        // A backend whose attach returns false is dropped, so platformEditor stays null and every
        // backend feature is skipped.
        try {
            if(editorbackend != null && !editorbackend.attach(editor))
                editorbackend = null;
        }
        catch(Throwable throwable2) {
            AppUtils.logEntry(828854882358003328L, new Object[] {
                (new StringBuffer()).append(throwable2.toString()).toString()
            });
        }
        platformEditor = editorbackend;
        // Must run after platformEditor is assigned, since it does nothing while that is null.
        updateCursorWrap();
        maxWidth = width;
        // The platform detector selects tighter metrics: line height 2 px smaller and no text
        // inset.
        if(PlatformDetector.detectAshaPlatform()) {
            lineAdjust = -2;
            insetX = 0;
            insetY = 0;
        } else {
            lineAdjust = 0;
            insetX = 1;
            insetY = 1;
        }
        // For example, a font height of 16 plus a line margin of 2 plus an adjust of -2 gives a
        // lineHeight of 16.
        lineHeight = (editor.getFont().getHeight() + editor.getLineMarginHeight()) + lineAdjust;
        // For example, 2 lines of 16 px plus an inset of 1 gives a minimum of 33; a negative
        // minLines gives a negative result.
        minHeight = minLines * lineHeight + insetX;
        maxHeight = maxLines * lineHeight + insetY;
        setMargins(0, 4, 0, 4);
        setBackgrounds(ImageAssets.inputFieldImage, ImageAssets.inputFieldSelectedImage);
    }

    /**
     * With one-key-back, a focused field is not traversable, so navigation keys stay with the
     * editor until focus leaves.
     */
    public final boolean isTraversable() {
        if(!Widget.hasOneKeyBack)
            return true;
        return !hasFocus();
    }

    /**
     * Returns true without doing anything when one-key-back is off. Returns false when the field
     * itself is unfocused; otherwise it gives the native editor focus.
     */
    public final boolean focusEditor() {
        if(!Widget.hasOneKeyBack)
            return true;
        if(!hasFocus())
            return false;
        if(editor.hasFocus()) {
            editor.setFocus(true);
            return true;
        } else {
            editor.setFocus(true);
            return true;
        }
    }

    /**
     * The bits in k follow Graphics anchor values and are resolved against the current indicator
     * size by updateAnchorPosition.
     */
    public final void setAnchor(int i, int j, int k) {
        anchorX = i;
        anchorY = j;
        anchor2 = k;
        updateAnchorPosition();
    }

    /**
     * Clears the wrap cache because the icon narrows the text width.
     */
    public final void setTrailingIcon(ImageSprite imageasset) {
        endIcon = imageasset;
        wrappedLines = null;
    }

    /**
     * Inserts at the caret. If the editor rejects the text with IllegalArgumentException, nothing
     * changes and no listener is told.
     */
    public final void insertText(String s) {
        int i = editor.getCaretPosition();
        int j = editor.size();
        try {
            editor.insert(s, i);
        }
        catch(IllegalArgumentException illegalargumentexception) {
            return;
        }
        refreshContent();
        // Inserted length is measured from the size change. For example, caret 3, size 5 and
        // inserting "ab" gives size 7, so k is 2 and the caret moves to 5 on the detected
        // platform.
        int k = editor.size() - j;
        if(PlatformDetector.detectAshaPlatform())
            editor.setCaret(i + k);
    }

    /**
     * i is the offset and j the length, as passed to TextEditor.delete; a rejected range leaves
     * the field unchanged.
     */
    public final void delete(int i, int j) {
        try {
            editor.delete(i, j);
        }
        catch(IllegalArgumentException illegalargumentexception) {
            return;
        }
        refreshContent();
    }

    public final void setContent(String s) {
        setText(s, false);
    }

    /**
     * Also stores the position so the next caret event does not mistake this move for a wrap.
     */
    public final void setCaret(int i) {
        caretPosition = i;
        editor.setCaret(i);
    }

    public final void setFocusLocked2(boolean flag) {
        focusLocked2 = flag;
    }

    /**
     * Text longer than the editor's maximum is cut; for example, a 15-character string with max
     * size 10 keeps the first 10. Null becomes empty.
     */
    public final void setText(String s, boolean flag) {
        Object obj = s;
        if(s != null && s.length() > editor.getMaxSize())
            obj = s.substring(0, editor.getMaxSize());
        if(((String) (obj)) == null)
            obj = "";
        lastContent = ((String) (obj));
        // With flag false or empty text the content is replaced directly. Otherwise it is cleared
        // and inserted, with the caret moved to the end on the detected platform.
        if(!flag || ((String) (obj)).length() == 0)
            editor.setContent(((String) (obj)));
        else {
            editor.setContent("");
            editor.insert(((String) (obj)), 0);
            if(PlatformDetector.detectAshaPlatform())
                editor.setCaret(editor.size());
        }
        // Replaces lastContent with what the editor actually holds and clears the wrap cache.
        refreshContent();
    }

    public final void clear() {
        String s = "";
        TextInputField2 _tmp = this;
        setText(s, false);
    }

    /**
     * Only clears the wrap cache; the caret is pinned to the end at the next caret event.
     */
    public final void setOverrideText(String s) {
        overrideText = s;
        wrappedLines = null;
    }

    /**
     * i is the hint colour and is always stored. A null or empty string removes the hint, and the
     * same text as before skips the repaint.
     */
    public final void setHint(String s, int i) {
        String s1 = null;
        hintColor = i;
        if(hintText != null)
            s1 = hintText.text;
        if(s == null || s.length() == 0) {
            if(hintText == null)
                return;
            hintText = null;
        } else {
            if(!AppUtils.stringsDiffer(s, s1))
                return;
            hintText = new TextBlock(s);
        }
        invalidate();
    }

    /**
     * Marks the layout dirty so the new overlay is laid out at the next paint.
     */
    public final void setPlaceholder(CommandTarget commandtarget) {
        if(placeholder == commandtarget)
            return;
        placeholder = commandtarget;
        layoutDirty = true;
        invalidate();
    }

    /**
     * While focusLocked2 is set, only gaining focus goes through. Flag 128 is sent only when the
     * focus state actually changes.
     */
    public final void setFocus(boolean flag) {
        if(flag || !focusLocked2) {
            boolean flag1 = flag != hasFocus();
            super.setFocus(flag);
            if(flag1)
                notifyListeners(128);
        }
    }

    /**
     * Picks backend constant 7 when horizontal wrap is on and the content has at least two
     * characters, and constant 6 otherwise.
     */
    private void updateCursorWrap() {
        if(platformEditor == null)
            return;
        if(wrapHorizontal && editor.size() > 1)
            platformEditor.setCursorWrap(platformEditor.getConstant(7));
        else
            platformEditor.setCursorWrap(platformEditor.getConstant(6));
    }

    /**
     * Ignored without a backend or when hasGestures is set, so both wrap flags stay false in those
     * cases.
     */
    public final void setWrap(boolean flag, boolean flag1) {
        if(platformEditor == null || hasGestures)
            return;
        wrapHorizontal = flag;
        wrapVertical = flag1;
        updateCursorWrap();
    }

    public final void setDisabled(boolean flag) {
        disabled = flag;
    }

    /**
     * Links both ways: this field gets a right neighbour and the neighbour gets this field as its
     * left.
     */
    public final void linkNeighbor(TextInputField2 neighbor) {
        rightNeighbor = neighbor;
        neighbor.leftNeighbor = this;
    }

    public final void setBackgrounds(ImageSprite imageasset, ImageSprite imageasset1) {
        normalBackground = imageasset;
        focusBackground = imageasset1;
    }

    public final void setBorderColor(int i) {
        underlineColor = i;
    }

    /**
     * Removing first keeps each listener in the list once and moves a re-added one to the end.
     */
    public final void addListener(SelectionListener selectionlistener) {
        listeners.removeElement(selectionlistener);
        listeners.addElement(selectionlistener);
    }

    public final void removeListener(SelectionListener selectionlistener) {
        listeners.removeElement(selectionlistener);
    }

    /**
     * Repaints the strip left and up of its anchor. For example, with screenX 10, width 100, x -4
     * and strip width 30, the repaint starts at x 76.
     */
    private void updateIndicatorBounds() {
        repaintArea(getScreenX() + getWidth() + indicatorBounds.x - indicatorBounds.width, getScreenY() + indicatorBounds.y - indicatorBounds.height, indicatorBounds.width, indicatorBounds.height);
    }

    private void updateEditorBounds() {
        repaintArea(editor.getPositionX(), editor.getPositionY(), editor.getWidth(), editor.getHeight());
    }

    /**
     * Repaints the old indicator area and clears boundsSet, then reapplies editor visibility for
     * the current focus.
     */
    public final void invalidateLayout() {
        if(boundsSet) {
            boundsSet = false;
            updateIndicatorBounds();
        }
        showEditor();
    }

    /**
     * Does nothing until the editor has a parent. An editor smaller than 23x23 is grown to 23x23
     * before it is parked.
     */
    public final void showEditor() {
        try {
            if(editor == null || editor.getParent() == null)
                return;
            if(hasFocus())
                if(suspended)
                    editor.setVisible(false);
                else {
                    // keep the native editor focused but parked off-screen
                    if(editor.getWidth() >= 23 && editor.getHeight() >= 23) {
                        editor.setPosition(-editor.getWidth(), -editor.getHeight());
                    } else {
                        editor.setPosition(-23, -23);
                        editor.setSize(23, 23);
                    }
                    editor.setVisible(true);
                    editorVisible = true;
                    editor.setFocus(true);
                }
            else {
                editorVisible = false;
                editor.setFocus(false);
                editor.setVisible(false);
            }
        }
        catch(Throwable throwable) {
            AppUtils.logEntry(-2454911004948385040L, new Object[] {
                throwable
            });
            LicenseStore.reportException(false, "finalizeEditor", throwable);
        }
    }

    /**
     * Queues a FocusWatchdog on the display's serial queue so it runs after the current paint;
     * skipped for an unattached editor.
     */
    private void scheduleEditorRefresh() {
        if(editor == null || editor.getParent() == null)
            return;
        ContactListMidlet.getInstance()._display.callSerially(new FocusWatchdog(this, "finalize editor after paint", 1));
    }

    /**
     * Sets the suspended flag and repaints the editor's area only when the state actually changes.
     */
    public final void onShow() {
        if(!suspended) {
            suspended = true;
            updateEditorBounds();
        }
    }

    /**
     * Clears the suspended flag and repaints the editor's area only when the state actually
     * changes.
     */
    public final void onHide() {
        if(suspended) {
            suspended = false;
            updateEditorBounds();
        }
    }

    public final void traverseOut() {
        if(!focusLocked2)
            super.traverseOut();
    }

    public final void detach() {
        if(!focusLocked2)
            super.detach();
    }

    /**
     * Rebuilds the commands, because a hidden field offers none, then notifies with flag 512 (256
     * in hide).
     */
    public final void show() {
        hidden = false;
        rebuildCommands();
        notifyListeners(512);
    }

    public final void hide() {
        hidden = true;
        rebuildCommands();
        notifyListeners(256);
    }

    public final boolean isVisible() {
        return !hidden;
    }

    /**
     * Hidden fields return zero for all four margins, so they take no space in layout.
     */
    public final int getMarginBottom() {
        if(hidden)
            return 0;
        else
            return super.getMarginBottom();
    }

    public final int getMarginTop() {
        if(hidden)
            return 0;
        else
            return super.getMarginTop();
    }

    public final int getMarginLeft() {
        if(hidden)
            return 0;
        else
            return super.getMarginLeft();
    }

    public final int getMarginRight() {
        if(hidden)
            return 0;
        else
            return super.getMarginRight();
    }

    /**
     * Catches everything so a failure here never propagates back into the platform's listener
     * callback.
     */
    public void inputAction(TextEditor texteditor, int i) {
        try {
            handleInputAction(texteditor, i);
        }
        catch(Throwable throwable) {
            AppUtils.logEntry(4684898802029797323L, new Object[] {
                throwable
            });
        }
    }

    /**
     * Turns the editor's action bits in i into an output mask j for the listeners. Content 1,
     * repaint 2, traversal 4, 8, 0x10 and 0x20, and 0x40 marks any traversal.
     */
    private void handleInputAction(TextEditor texteditor, int i) {
        int j = 0;
        String s = texteditor.getContent();
        // A content bit whose text equals lastContent, such as an echo of setText, is not
        // reported.
        boolean flag = (i & 1) != 0 && AppUtils.stringsDiffer(lastContent, s);
        if((i & 0x20) != 0)
            updateEditorBounds();
        if(flag) {
            refreshContent();
            j |= 1;
        }
        if((i & 2) != 0)
            rebuildCommands();
        if((i & 0x80) != 0)
            updateIndicators();
        if(platformEditor != null) {
            if((i & platformEditor.getConstant(9)) != 0) {
                repaint();
                j |= 2;
            }
            if((i & platformEditor.getConstant(11)) != 0)
                j |= 0x10 | 0x40;
            if((i & platformEditor.getConstant(12)) != 0)
                j |= 0x20 | 0x40;
        }
        // Incoming 0x10 is reported as 8 and incoming 8 as 4, both with 0x40.
        if((i & 0x10) != 0)
            j |= 8 | 0x40;
        if((i & 8) != 0)
            j |= 4 | 0x40;
        // Wrap detection on caret moves. For example, with length 5, a caret that jumps from 0 to
        // 5 means it wrapped leftwards, so 0x10 is reported and the caret is put back at 0. A jump
        // from 5 to 0 reports 0x20 and restores 5. Vertical wrap reports a caret at 0 or at the
        // end.
        if((i & 4) != 0) {
            int k = caretPosition;
            int l = texteditor.size();
            caretPosition = texteditor.getCaretPosition();
            // Skipped for empty text or when the content changed in the same event, because then
            // the caret jump comes from editing.
            if(l > 0 && !flag) {
                boolean flag1 = false;
                if(wrapHorizontal && l > 1 && k == 0 && caretPosition == l) {
                    j |= 0x10;
                    caretPosition = 0;
                    texteditor.setCaret(0);
                    flag1 = true;
                } else
                if(wrapHorizontal && l > 1 && k == l && caretPosition == 0) {
                    j |= 0x20;
                    caretPosition = l;
                    texteditor.setCaret(l);
                    flag1 = true;
                } else
                if(wrapVertical && caretPosition == 0) {
                    j |= 0x10;
                    flag1 = true;
                } else
                if(wrapVertical && caretPosition == l) {
                    j |= 0x20;
                    flag1 = true;
                }
                if(flag1)
                    j |= 0x40;
            }
            // With override text the caret is forced back to the end after every move.
            if(overrideText != null && caretPosition != l) {
                caretPosition = l;
                texteditor.setCaret(l);
            }
        }
        notifyListeners(j);
    }

    /**
     * Called even with a zero mask, so listeners see every callback.
     */
    private void notifyListeners(int i) {
        int k = listeners.size();
        for(int j = 0; j < k; j++)
            ((SelectionListener)listeners.elementAt(j)).onSelect(this, i);

    }

    /**
     * The field only invalidates when the native editor is not drawing the text live, that is when
     * unfocused or suspended.
     */
    private void refreshContent() {
        lastContent = editor.getContent();
        wrappedLines = null;
        updateCursorWrap();
        if(!hasFocus() || suspended)
            invalidate();
    }

    /**
     * Repaints the old indicator area, recomputes the size, then repaints the new one. For
     * example, icons of 10x12 and 8x9 give width 2 + 18 = 20 and height max(11, 8) = 11.
     */
    private void updateIndicators() {
        updateIndicatorBounds();
        if(platformEditor != null) {
            indicatorIcons = platformEditor.getIndicatorIcons();
            if(indicatorIcons != null && indicatorIcons.length == 0)
                indicatorIcons = null;
        }
        if(indicatorIcons != null) {
            indicatorBounds.height = 0;
            indicatorBounds.width = 2;
            for(int i = 0; i < indicatorIcons.length; i++) {
                indicatorBounds.height = Math.max(indicatorIcons[i].getHeight() - 1, indicatorBounds.height);
                indicatorBounds.width += indicatorIcons[i].getWidth();
            }

            updateAnchorPosition();
        }
        updateIndicatorBounds();
    }

    /**
     * Bits 1 and 4 shift x by half or all of the width, and bits 2 and 0x10 shift y by half or all
     * of the height. For example, anchorX -5, width 20 and bit 4 give x 15, so the strip's left
     * edge sits at -5.
     */
    private void updateAnchorPosition() {
        int i = anchorX;
        int j = anchorY;
        if((anchor2 & 1) != 0)
            i += indicatorBounds.width / 2;
        else
        if((anchor2 & 4) != 0)
            i += indicatorBounds.width;
        if((anchor2 & 2) != 0)
            j += indicatorBounds.height / 2;
        else
        if((anchor2 & 0x10) != 0)
            j += indicatorBounds.height;
        indicatorBounds.x = i;
        indicatorBounds.y = j;
    }

    /**
     * Maps backend command-type constants 3, 1, 0 and 2 to menu priorities. Any other type, or no
     * backend, throws IllegalArgumentException.
     */
    protected final Priority mapCommandType(int i) {
        if(platformEditor != null) {
            if(i == platformEditor.getConstant(3))
                return MenuCommand.PRIORITY_1;
            if(i == platformEditor.getConstant(1))
                return MenuCommand.PRIORITY_4;
            if(i == platformEditor.getConstant(0))
                return MenuCommand.PRIORITY_3;
            if(i == platformEditor.getConstant(2))
                return MenuCommand.PRIORITY_16;
        }
        throw new IllegalArgumentException((new StringBuffer("ui/input-editor-field/command-type/")).append(i).append("/cannot-convert").toString());
    }

    /**
     * Syncs softKeys with the backend's current commands. Old items whose command matches a new
     * one are rebound and kept, unmatched old items are removed, and the remaining commands get
     * new items.
     */
    private void rebuildCommands() {
        Command acommand[];
        if(platformEditor != null && !hidden)
            acommand = platformEditor.getTextEditorCommands();
        else
            acommand = null;
        MenuCommand oldKeys[] = softKeys;
        int j = oldKeys != null ? oldKeys.length : 0;
        int i = acommand != null ? acommand.length : 0;
        // l2 counts the non-null commands, which is the number of soft-key slots.
        int l2 = i;
        for(int l1 = 0; l1 < i; l1++)
            if(acommand[l1] == null)
                l2--;

        softKeys = l2 <= 0 ? null : new MenuCommand[l2];
        for(int k1 = 0; k1 < j; k1++) {
            MenuCommand menucommand = oldKeys[k1];
            Command command = menucommand instanceof CommandMenuItem ? CommandMenuItem.getCommand((CommandMenuItem)menucommand) : CommandGroupItem.getCommand((CommandGroupItem)menucommand);
            boolean flag = false;
            int i1 = 0;
            int k = 0;
            // Matched commands are nulled in the array, so the second loop builds items only for
            // unmatched ones. k follows the slot index while null entries are skipped.
            while(i1 < i) {
                Command command1 = acommand[i1];
                if(command1 == null) {
                    if(k >= l2)
                        break;
                    if(softKeys[k] == null)
                        k--;
                } else
                if(MenuCommand.isDuplicate(command1, command)) {
                    // For example, old keys [A bound to X] and new commands [X', Y]: A is rebound
                    // to X' in slot 0, and Y gets a new item in slot 1.
                    if(menucommand instanceof CommandMenuItem)
                        CommandMenuItem.setCommand((CommandMenuItem)menucommand, command1);
                    else
                        CommandGroupItem.setCommand((CommandGroupItem)menucommand, command1);
                    softKeys[k] = menucommand;
                    acommand[i1] = null;
                    flag = true;
                    break;
                }
                i1++;
                k++;
            }
            // PRIORITY_16 items are detached from the group; all others are removed as direct
            // commands.
            if(!flag)
                if(menucommand.priority == MenuCommand.PRIORITY_16)
                    commandMenu.detachItem(menucommand, true);
                else
                    removeCommand(menucommand);
        }

        int k = 0;
        for(int l = 0; l < i; l++, k++)
            if(acommand[l] == null) {
                if(k >= l2)
                    break;
                if(softKeys[k] == null)
                    k--;
            } else {
                MenuCommand menucommand1 = platformEditor.isMenuCommand(acommand[l]) ? (MenuCommand)new CommandGroupItem(this, acommand[l]) : (MenuCommand)new CommandMenuItem(this, acommand[l]);
                softKeys[k] = menucommand1;
                // PRIORITY_16 items go into the group; others are added as separate commands.
                if(menucommand1.priority == MenuCommand.PRIORITY_16)
                    commandMenu.addItem(menucommand1, false);
                else
                    addCommand(menucommand1);
            }

        if(l2 > 0)
            addCommand(commandMenu);
        else
            removeCommand(commandMenu);
    }

    /**
     * Index 0 runs every launch step.
     */
    public final boolean handleCommand(MenuCommand menucommand, Widget widget) {
        return handleIndexedCommand(menucommand, widget, 0, false);
    }

    /**
     * Handles only items in softKeys; others return false. For commands whose key the backend
     * wants, i 0 or 1 launches with constant 19 and i 0 or 3 with constant 20, returning true.
     * Otherwise i 0 or 1 launches with constant 18 and returns its negation.
     */
    public final boolean handleIndexedCommand(MenuCommand menucommand, Widget widget, int i, boolean flag) {
        if(platformEditor == null)
            return false;
        boolean ownKey = false;
        if(softKeys != null) {
            for(int i1 = 0; i1 < softKeys.length; i1++)
                if(softKeys[i1] == menucommand) {
                    ownKey = true;
                    break;
                }

        }
        if(!ownKey)
            return false;
        Command command;
        if(menucommand instanceof CommandMenuItem)
            command = CommandMenuItem.getCommand((CommandMenuItem)menucommand);
        else
        if(menucommand instanceof CommandGroupItem)
            command = CommandGroupItem.getCommand((CommandGroupItem)menucommand);
        else {
            AppUtils.logEntry(73139232699398461L, new Object[] {
                (new StringBuffer()).append(menucommand).toString()
            });
            throw new ClassCastException();
        }
        try {
            if(platformEditor.isCommandKeyWanted(command)) {
                if(i == 1 || i == 0)
                    platformEditor.launchTextEditorCommand(command, platformEditor.getConstant(19));
                if(i == 3 || i == 0) {
                    platformEditor.launchTextEditorCommand(command, platformEditor.getConstant(20));
                    return true;
                }
                return true;
            }
            return (i == 1 || i == 0) ? !platformEditor.launchTextEditorCommand(command, platformEditor.getConstant(18)) : false;
        }
        catch(Throwable throwable) {
            // On failure both the command and the field's focus and visibility state are logged,
            // and false is returned.
            AppUtils.logEntry(4091814573554676186L, new Object[] {
                (new StringBuffer()).append(this).toString(), (new StringBuffer()).append(menucommand).toString(), throwable
            });
            AppUtils.logEntry(7869752118197166272L, new Object[] {
                (new StringBuffer()).append(this).toString(), (new StringBuffer()).append(hasFocus()).toString(), (new StringBuffer()).append(suspended).toString(), (new StringBuffer()).append(hidden).toString(), (new StringBuffer()).append(disabled).toString(), (new StringBuffer()).append(editor.hasFocus()).toString(), (new StringBuffer()).append(editorVisible).toString(), (new StringBuffer()).append(editor.isVisible()).toString()
            });
        }
        return false;
    }

    /**
     * An argument of 0 skips the hidden and disabled checks.
     */
    public final boolean requestFocus(int i) {
        if(i != 0 && (hidden || disabled))
            return false;
        else
            return super.requestFocus(i);
    }

    /**
     * Events with k equal to 1 are always reported as consumed.
     */
    public final Object handleEvent(int i, int j, int k, EventMask eventmask) {
        Object obj = super.handleEvent(i, j, k, eventmask);
        if(k == 1)
            return Boolean.TRUE;
        else
            return obj;
    }

    private String getText() {
        if(overrideText != null)
            return overrideText;
        else
            return editor.getContent();
    }

    /**
     * Wraps slightly wider than the text area: for a width of 100 it wraps at 103, or 101 on the
     * detected platform.
     */
    private void wrapText(int i) {
        int j = -3;
        if(PlatformDetector.detectAshaPlatform())
            j = -1;
        wrappedLines = TextUtils2.wrapText(editor.getFont(), getText(), i - j);
    }

    /**
     * For example, with width 200 and no neighbours the insets are 22, and a 16 px icon adds 18,
     * leaving 160 for text. One line of 16 plus insetY 1 gives 17, then 13 px of frame gives 30,
     * capped by availableHeight.
     */
    private int computePreferredHeight() {
        if(hidden)
            return 0;
        int insets = (leftNeighbor != null ? 7 : 11) + (rightNeighbor != null ? 8 : 11);
        int iconWidth = 0;
        if(endIcon != null)
            iconWidth += 2 + endIcon.getWidth();
        int textWidth = availableWidth - (insets + iconWidth);
        int height = 1;
        if(editor.isMultiline()) {
            if(wrappedLines == null)
                wrapText(textWidth);
            height = wrappedLines.size();
        }
        height = height * lineHeight + insetY;
        // While the live editor is focused, its own content height can enlarge the field.
        if(editor.isVisible() && editor.hasFocus())
            height = Math.max(height, editor.getContentHeight());
        // A negative minHeight fills the available space less the 13 px frame.
        if(minHeight < 0)
            height = availableHeight - 13;
        height = Math.max(minHeight, height);
        if(maxHeight > 0)
            height = Math.min(maxHeight, height);
        return Math.min(availableHeight, height + 13);
    }

    /**
     * True whenever the computed height differs from the current one, for example after wrapping
     * adds a line.
     */
    public final boolean needsRelayout() {
        return computePreferredHeight() != getHeight();
    }

    /**
     * Width is capped by maxWidth and height is computed from it; a zero height also gives zero
     * width, so a hidden field takes no space.
     */
    public final void layoutContent(int i, int j) {
        if(maxWidth >= 0)
            i = Math.min(i, maxWidth);
        if(availableWidth != i)
            wrappedLines = null;
        availableWidth = i;
        availableHeight = j;
        layoutDirty = true;
        if(hidden)
            scheduleEditorRefresh();
        int k = computePreferredHeight();
        setSize(k != 0 ? i : 0, k);
    }

    public final void paint(Graphics g, int x, int y, int width, int height) {
        // The indicator area is repainted on the first paint only, after which the overlay may
        // draw.
        if(!boundsSet) {
            updateIndicatorBounds();
            boundsSet = true;
        }
        width = Math.min(width, getWidth());
        height = Math.min(height, getHeight());
        // 13 px of vertical frame: the text area starts 5 px down and is height - 13 tall.
        int editorHeight = height - 13;
        int iconHeight = editorHeight - 1;
        // A tall icon is scaled to iconHeight, keeping its aspect; for example, 20x30 into 15 px
        // becomes 10x15.
        if(endIcon != null && iconHeight > 0) {
            int j2 = endIcon.getHeight();
            if(j2 > iconHeight) {
                int l1 = endIcon.getWidth() * iconHeight / j2;
                if(l1 != 0)
                    endIcon.setSize(l1, iconHeight);
            }
        }
        int leftInset = leftNeighbor != null ? 7 : 11;
        int rightInset = rightNeighbor != null ? 8 : 11;
        int l1 = leftInset + rightInset + (endIcon != null ? 2 + endIcon.getWidth() : 0);
        int editorX = x + leftInset;
        int editorY = y + 5;
        int j2 = width - l1;
        Bounds bounds;
        // The caller's clip is saved here and restored at the end.
        bounds = new Bounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.clipRect(x, y, width, height);
        // The focused look is used when this field or either linked neighbour has focus.
        int k2 = (!hasFocus() && (rightNeighbor == null || !rightNeighbor.hasFocus()) && (leftNeighbor == null || !leftNeighbor.hasFocus())) ? 0 : 1;
        ImageSprite imageasset = k2 != 0 ? focusBackground : normalBackground;
        if(imageasset != null) {
            int i3 = x;
            int k3 = width;
            // The background extends under the neighbours' insets, so linked fields form one
            // continuous frame.
            if(leftNeighbor != null) {
                i3 -= imageasset.getLeftInset();
                k3 = width + imageasset.getLeftInset();
            }
            if(rightNeighbor != null)
                k3 += imageasset.getRightInset();
            imageasset.draw(g, i3, y, k3, height);
        }
        if((underlineColor & 0xff000000) != 0) {
            int l3 = (editorY + insetY + editorHeight) - editor.getLineMarginHeight() - lineAdjust + 1;
            DirectUtils.getDirectGraphics(g).setARGBColor(underlineColor);
            g.drawLine(x, l3, (x + width) - 1, l3);
        }
        if(endIcon != null && iconHeight > 0)
            endIcon.drawAligned(g, (x + width) - rightInset, (editorY + editorHeight) - 1, endIcon.getWidth(), iconHeight, 0, 40);
        // Divider on the right edge toward the neighbour, shortened by 2 px at each end in the
        // focused look.
        if(rightNeighbor != null) {
            int i4 = (x + width) - 1;
            int j4 = y + 1;
            int k4 = (y + height) - 1;
            if(k2 != 0) {
                j4 += 2;
                k4 -= 2;
            }
            DirectUtils.getDirectGraphics(g).setARGBColor(0x6AA8A8A8);
            g.drawLine(i4, j4, i4, k4);
        }
        boolean flag = false;
        // Live editing: the native editor is sized and moved over the text area. Its cached wrap
        // is dropped, and the field draws only the hint when the editor is empty.
        if(hasFocus() && !suspended && overrideText == null && !hidden) {
            if(j2 > 0 && editorHeight > 0) {
                editor.setSize(j2, editorHeight);
                editor.setPosition(editorX, editorY);
                editor.setVisible(true);
                editorVisible = true;
                editor.setFocus(true);
                wrappedLines = null;
            } else {
                AppUtils.logOnce(5093531971955444094L, new Object[0]);
                showEditor();
            }
            flag = hintText != null && editor.size() == 0;
        } else {
            if(j2 > 0 && editorHeight > 0)
                editor.setSize(j2, editorHeight);
            else
                AppUtils.logOnce(-8800199807223984517L, new Object[0]);
            flag = true;
        }
        if(flag) {
            int i5 = editorX + insetX;
            int k5 = editorY + insetY;
            // Shifts the drawn text by the editor's scroll offset.
            k5 -= Math.max(0, editor.getVisibleContentPosition());
            Font font = editor.getFont();
            g.setFont(font);
            g.setColor(editor.getForegroundColor());
            String s = getText();
            // Text is drawn when non-empty, or when there is neither a hint nor a placeholder that
            // applies. Otherwise the hint and placeholder are drawn.
            if((hintText == null && (placeholder == null || hasFocus())) || (s != null && s.length() != 0)) {
                if(editor.isMultiline()) {
                    if(wrappedLines == null)
                        wrapText(j2);
                    int l4 = wrappedLines.size();
                    for(int l5 = 0; l5 < l4; l5++) {
                        s = (String)wrappedLines.elementAt(l5);
                        // Anchor 24 is TOP|RIGHT, so right-to-left lines are aligned to the text
                        // area's right edge.
                        if(TextUtils2.startsWithRtl(s))
                            g.drawString(s, editorX + j2, k5, 24);
                        else
                            g.drawString(s, i5, k5, 0);
                        k5 += lineHeight;
                    }

                } else
                if(s != null) {
                    if(cachedText == null || !s.equals(cachedText.text))
                        cachedText = new TextBlock(s);
                    int i6;
                    // Text that fits and reads left to right is left-aligned. Overflowing or
                    // right-to-left text is right-aligned, which keeps its end visible.
                    if((i6 = cachedText.getWidth(font)) <= j2 && !TextUtils2.startsWithRtl(s))
                        TextUtils2.drawLabel(g, cachedText, i5, k5, 0);
                    else
                        TextUtils2.drawLabel(g, cachedText, editorX + j2, k5, 24);
                    // Draws a 2 px caret over override text while focused: after the last
                    // character, or at the right edge when the text overflows.
                    if(overrideText != null && hasFocus()) {
                        int j6;
                        if(i6 > j2)
                            j6 = i5 + j2;
                        else
                            j6 = i5 + 1 + i6 - 2;
                        g.fillRect(j6, editorY, 2, g.getFont().getHeight() + 1);
                    }
                }
            } else {
                if(hintText != null) {
                    String s1 = hintText.text;
                    g.setColor(hintColor);
                    int l5 = i5;
                    int j5 = 0;
                    if(TextUtils2.startsWithRtl(s1)) {
                        j5 = 24;
                        l5 = editorX + j2;
                    }
                    TextUtils2.drawLabel(g, hintText, l5, k5, j2, j5);
                }
                if(placeholder != null && !hasFocus()) {
                    if(layoutDirty)
                        placeholder.layoutOverlay(width, height);
                    placeholder.paintOverlay(g, x, y, width, height);
                }
            }
        }
        // Queued after every paint, so editor visibility is rechecked once the paint finishes.
        scheduleEditorRefresh();
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public final void layoutOverlay(int i, int j) {
    }

    /**
     * Draws the input indicators over the screen while the field is focused, visible, not
     * suspended and painted once.
     */
    public final void paintOverlay(Graphics g, int i, int j, int k, int l) {
        if(indicatorIcons == null || !showIndicators || hidden || !hasFocus() || suspended || !boundsSet)
            return;
        int i1 = getScreenX() + getWidth() + indicatorBounds.x;
        int j1 = getScreenY() + indicatorBounds.y;
        DirectUtils.getDirectGraphics(g).setARGBColor(0x88888888);
        g.fillRect(i1 - indicatorBounds.width, j1 - indicatorBounds.height, indicatorBounds.width, indicatorBounds.height);
        i1 -= 2;
        // Anchor 40 is BOTTOM|RIGHT, so icons are placed from the strip's right end leftwards, 1
        // px below its bottom line and 2 px in from its right edge.
        j1 -= -1;
        for(int k1 = indicatorIcons.length - 1; k1 >= 0; k1--) {
            g.drawImage(indicatorIcons[k1], i1, j1, 40);
            i1 -= indicatorIcons[k1].getWidth();
        }

    }

    /**
     * Reported as not opaque, so what lies beneath is painted first.
     */
    public final boolean isOpaque() {
        return false;
    }

	/**
	 * Static read of the private suspended flag.
	 */
	static boolean isSuspended(TextInputField2 field) {
		return field.suspended;
	}

	/**
	 * Static read of the override text.
	 */
	static String getOverrideText(TextInputField2 field) {
		return field.overrideText;
	}

	/**
	 * Static read of the hidden flag.
	 */
	static boolean isHidden(TextInputField2 field) {
		return field.hidden;
	}

}
