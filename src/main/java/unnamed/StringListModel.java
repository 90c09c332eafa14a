/*
 * Adapts an array of strings into list rows drawn as checkmark items, with one selected index and
 * one row command shared by every row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class StringListModel
implements ListModel
{
    private String[] labels;
    /**
     * −1 means no selection, which turns the checkmark display off for every row.
     */
    private int selected;
    private MenuCommand format;
    private Font font;    
    /**
     * Public and read when each row is built, so a change affects only rows made afterwards.
     */
    public int style = 1;
    
    public StringListModel( String[] labels, int selected, MenuCommand format ) {
        this( labels, selected, format, TextUtils2.plainFont );
    }
    
    private StringListModel( String[] labels, int selected, MenuCommand format, Font font ) {
        this.labels = labels;
        this.selected = selected;
        this.format = format;
        this.font = font;
    }
    
    public final int getRowHeight() {
        return 46;
    }
    
    public final int getRowCount() {
        return labels.length;
    }
    
    public final ItemRenderer getItem( int offset ) {
        // The fourth argument marks only the row at the selected index.
        CheckmarkListItem item = new CheckmarkListItem( labels[ offset ], null, selected != -1, offset == selected, font, style );
        return item;
    }
    
    public final Vector getItems( int offset, int count ) {
        Vector items = new Vector();
        
        int i = offset;
        
        // Stops at the end of the array, so an over-long request returns only the rows that exist.
        while ( i < offset + count && i < labels.length ) {
            items.addElement( getItem( i ) );
            i++;
        }
        
        return items;
    }
    
    public final boolean hasMore() {
        return false;
    }
    
    /**
     * Returns the same command for every row, whatever the offset.
     */
    public final MenuCommand getRowCommand( int offset ) {
        return format;
    }
    
    public final Vector getRowItems( int offset ) {
        return null;
    }
}
