/*
 * Supplies the title and subtitle shown in a bubble group header.
 */
package unnamed;

public interface TitleSource {
  String getTitle();

  String getSubtitle();
}
