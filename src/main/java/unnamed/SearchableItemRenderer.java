/*
 * Renderer whose row can be tested against a filter string while filtering.
 */
package unnamed;

public interface SearchableItemRenderer extends ItemRenderer {
    boolean matchesFilter(String filter);
}
