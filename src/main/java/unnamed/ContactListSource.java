package unnamed;

/**
 * Where a contact list panel gets rows that its models do not hold; the main
 * screen's panel has none.
 */
public interface ContactListSource {
}
