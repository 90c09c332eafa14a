/*
 * Supplies a scrollable list of favorite jids, one row per jid, followed by count reserved rows.
 * Row indexes below the jid count address jids. The favorites load lazily and are cached until
 * reset. Until they load, a Spinner overlay is shown; afterwards a header item appears whose text
 * depends on the contact count. Key, pointer and paint calls go to the header if it exists,
 * otherwise to the spinner, and reset makes hasMore report true once.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MessageListView  implements CompositeListModel, Relayoutable
{
    /**
     * Row command for jids not among the recent chats; secondary, which may be null, serves jids
     * that are.
     */
    public final MenuCommand primary;
    public final MenuCommand secondary;    
    private PeopleHeaderItem textView;
    private Spinner loader;
    private Vector cache = null;
    /**
     * Set by the constructor and reset, and cleared by the first hasMore call after that.
     */
    protected boolean dirty;
    /**
     * Number of reserved rows placed after the jids; each nextIndex call adds one.
     */
    private int count;
    /**
     * Relative index of the row reserved by reserveIndex, or -1 before the first call.
     */
    private int cachedIndex;
    /**
     * Resource id that the reserved row's CenteredLabel shows.
     */
    private int focusIndex;
    protected Screen theme;    

    protected MessageListView() {
        this(null, null, null);
    }

    public MessageListView(MenuCommand primary, Screen theme) {
        this(primary, null, theme);
    }

    public MessageListView(MenuCommand mainCommand, MenuCommand secondaryCommand, Screen theme) {
        textView = null;
        loader = null;
        dirty = true;
        count = 0;
        cachedIndex = -1;
        this.theme = null;        
        primary = mainCommand;
        secondary = secondaryCommand;
        this.theme = theme;
    }

    /**
     * Reserves one row on the first call and returns that same relative index on every later call,
     * while each call replaces the resource id shown in it.
     */
    public final int reserveIndex(int focusIndex)
    {
        if(cachedIndex == -1) {
            cachedIndex = nextIndex();
        }
        this.focusIndex = focusIndex;
        return cachedIndex;
    }

    public final int nextIndex() {
        return count++;
    }

    /**
     * Maps a reserved row's relative index to its list index, which comes after all jids; with 10
     * jids and count 1, relative 0 becomes 10. Out-of-range input gives -1.
     */
    public final int toAbsolute(int relative) {
        if(relative < 0 || relative >= count)
            return -1;
        else
            return getRowCount() - count + relative;
    }

    /**
     * Inverse of toAbsolute, giving -1 when the index falls on a jid row or past the end.
     */
    private int toRelative(int index) {
        int temp;
        if((temp = index - (getRowCount() - count)) < 0 || temp >= count)
            return -1;
        else
            return temp;
    }

    public final boolean isOwnIndex(int index) {
        return toRelative(index) != -1;
    }

    public final void setTheme(Screen theme) {
        this.theme = theme;
    }

    public final Screen getTheme() {
        return theme;
    }

    /**
     * Returns null while the favorites are not loaded, which keeps the spinner up; subclasses may
     * supply another list.
     */
    protected Vector loadItems() {        
        Vector items;
        Favorites favs;
        if(!(favs = ChatSessionManager.getInstance().getFavorites()).isLoaded()) {
            items = null;
        } else {
            items = favs.getJids();
        }
        return items;
    }

    /**
     * Loads the list once and keeps it until reset; as soon as a list exists, any spinner is
     * stopped and dropped.
     */
    private Vector items() {
        if(cache == null) {
            cache = loadItems();
        }            
        if((cache != null) && (loader != null)) {
            stopLoader();
            loader = null;
        }        
        return cache;
    }

    public final void reset() {
        cache = null;
        dirty = true;
    }
    
    public final int getRowHeight() {
        return 51;
    }

    /**
     * Reserved rows get no command; a jid row gets primary unless the jid is in the recent chats,
     * and then it gets secondary or null.
     */
    public MenuCommand getRowCommand(int index) {
        if(isOwnIndex(index))
            return null;
        ChatSessionManager app;
        String jid;
        if(!(app = ChatSessionManager.getInstance()).getRecentChats().contains(jid = getJid(index)))
            return primary;
        if(secondary != null)
            return secondary;
        else
            return null;
    }    

    public Vector getRowItems(int index)
    {
        if(isOwnIndex(index))
            return null;
        return null;
    }

    /**
     * Throws IllegalArgumentException, naming the index and the list, when the index is not valid
     * for the loaded list.
     */
    public final String getJid(int index)
    {
    	Vector cached;
        if(!AppUtils.isValidIndex(cached = items(), index))
            throw new IllegalArgumentException((new StringBuffer()).append("ui/favs/jid-at/bad-idx: ").append(index).append(" of list ").append(cached).toString());
        else
            return (String)cached.elementAt(index);
    }
    

    /**
     * Reserved rows are counted only when at least one jid is loaded, so an empty or unloaded list
     * shows no rows at all; 10 jids with 1 reserved row give 11.
     */
    public final int getRowCount() {
        int cacheSize = 0;
        Vector cached;
        cacheSize = (cached = items()) != null ? cached.size() : 0;
        if(cacheSize > 0)
            cacheSize += count;
        return cacheSize;
    }

    /**
     * For the user's own jid the row shows resource string 75 and the last stored message; a known
     * contact shows name, status and a state label. A missing second line becomes empty, and a
     * missing name falls back to the jid's display name.
     */
    public TextItem buildInfo(String jid) {
        ChatSessionManager app = ChatSessionManager.getInstance();
        CacheEntry3 user = app.lookupContact(jid);
        String primaryText = null;
        String secondaryText = null;
        String tertiaryText = null;
        // A row is clickable only when a secondary command exists and the jid is in the recent
        // chats.
        boolean isClickable = secondary != null && app.getRecentChats().contains(jid);
        if(app.ownJid.equals(jid)) {
            primaryText = LangResources.getString(75);
            secondaryText = LicenseStore.getLastMessage();
        } else if(user != null) {
            secondaryText = user.status;
            tertiaryText = LangResources.getString(SyncSession.stateLabelId(user.state));
            primaryText = user.name;
        }
        if(secondaryText == null) {
            secondaryText = "";
        }        
        if(primaryText == null) {
            primaryText = app.getDisplayName(jid);
        }        
        return new TextItem(primaryText, secondaryText, tertiaryText, isClickable, jid, theme);
    }
    
    /**
     * The reserved row shows resource focusIndex with the jid count; toAbsolute(-1) is -1, so no
     * row matches before reserveIndex is called.
     */
    public ItemRenderer getItem(int index) {
        String data;
        if(index == toAbsolute(cachedIndex))
            return new CenteredLabel(focusIndex, getRowCount() - count);
        data = getJid(index);
        ItemRenderer item = buildInfo(data);
        return item;
    }    

    public final Vector getItems(int index, int count)
    {
        // Returns at most count renderers from index on and stops at the last row; with 11 rows,
        // index 8 and count 5 give rows 8, 9 and 10.
        Vector result = new Vector(count);
        ChatSessionManager.getInstance().getTaskQueue().prepare();
        int limit = getRowCount() - 1;
        for(int i = 0; i < count && index + i <= limit; i++) {
            ItemRenderer item = getItem(index + i);
            result.addElement(item);
        }

        return result;
    }

    /**
     * Reports true once after construction or each reset, then false until the next reset.
     */
    public final boolean hasMore() {
        if(dirty) {
            dirty = false;
            return true;
        } else {
            return false;
        }
    }

    public final void invalidateLayout() {
        stopLoader();
    }

    private void stopLoader()
    {
        if(loader != null) {
            loader.invalidateLayout();
            loader.stop();
        }
    }

    /**
     * Once created, the header takes events ahead of the spinner; null means neither exists.
     */
    public Object dispatchEvent(int evt, int px, int py, EventMask c)
    {
        if(textView != null) {
            return textView.handleEvent(evt, px, py, c);
        }
        if(loader != null) 
                return loader.dispatchEvent(evt, px, py, c);
        
        return null;
    }

    /**
     * Until the list loads, keeps one spinner with resource string 282 and starts it on every
     * layout call. Once the list is loaded, stops the spinner and fills a header with string 369
     * when contacts exist, 436 when there are none, or 435 when counting them fails.
     */
    public void layoutOverlay(int w, int h)
    {
        if(items() == null) {
            if(loader == null) {
                loader = new Spinner(theme, LangResources.getString(282), true);
            }
            loader.start();
            return;
        }
        if(loader != null) {
            stopLoader();
            loader = null;
        }
        if(textView == null) {
            textView = new PeopleHeaderItem(null);
        }
        try {
            int contactsCount;
            if((contactsCount = ChatSessionManager.getInstance().getContactCount()) > 0) {
                textView.setText(LangResources.getString(369));
            } else {
                textView.setText(LangResources.getString(436));
            }
        }
        catch(IOException e) {
            AppUtils.logEntry(1942728261538135970L, new Object[] {
                e
            });
            textView.setText(LangResources.getString(435));
        }
        textView.layoutContent(w, h);
    }

    public void paintOverlay(Graphics g, int offX, int i, int j, int k)
    {
        if(textView != null) {
            textView.paint(g, offX, i, j, k);
        } else
            if(loader != null)
                loader.paintOverlay(g, offX, i, j, k);
    }

    /**
     * Returns null only when neither header nor spinner exists; the header's boolean answer is
     * boxed as TRUE or FALSE.
     */
    public Boolean handleKey(int keyCode)
    {
        if(textView == null) {
            if(loader != null) {
                return loader.handleKey(keyCode);
            } else {
                return null;
            }
        }
        if(textView.handleKey(keyCode))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }

    public final boolean isOpaque()
    {
        return false;
    }



}
