package unnamed;

import java.util.Hashtable;

/**
 * One parsed bundle: values by table position, idIndex mapping ids at or above firstId to
 * positions, and rule for choosing plural forms.
 */
final class ResourceSet {
  public final String name;
  public final int firstId;
  public final Object[] values;
  public final Hashtable idIndex;
  public PluralRule rule = null;

  public ResourceSet(String name, int numResources, int firstId, int[] ids) {
    this.name = name;
    this.firstId = firstId;
    values = new Object[numResources];
    idIndex = new Hashtable();
    // pos counts only the accepted ids, so a skipped id shifts later positions.
    int pos = 0;
    for (int i = 0; i < ids.length; i++)
      if (ids[i] >= firstId) {
        idIndex.put(new Integer(ids[i]), new Integer(pos));
        pos++;
      }
  }
}
