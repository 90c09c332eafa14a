/*
 * Abstract base for list screens bound to a MainScreen and an id. Subclasses supply the content
 * model, the item collection and the current item, refresh themselves, and handle menu commands
 * for an index. showNotify is an empty hook that subclasses may override.
 */
package unnamed;

import java.util.Vector;

public abstract class ListItemBase
{
  protected MainScreen owner;
  /**
   * Starts null until a subclass assigns a current item.
   */
  protected Widget currentItem = null;

  private int itemId;

  private static int MAX_ALPHA = 189;

  private static int MIN_ALPHA = 128;

  public ListItemBase(MainScreen mainScreen, int listId)
  {
    owner = mainScreen;
    itemId = listId;
  }

  public void showNotify()
  {
  }

  public abstract void refresh();

  public abstract ListModel getContent();

  public abstract Widget getCurrentItem();

  public abstract void setCurrentItem(Widget item, boolean update);

  public abstract Vector getItems();

  public abstract boolean handleInput(MenuCommand command, int index, ListModel model);
}
