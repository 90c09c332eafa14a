package unnamed;

import java.util.Vector;

public interface ListModel {
    int getX();

    int getY();

    Vector getItems(int start, int count);

    ItemRenderer getItem(int position);

    MenuCommand getChild(int position);

    Vector getRowItems(int index);

    boolean hasMore();
}
