package unnamed;

import java.util.Vector;

/**
 * A bearer of an access point, with its entries.
 */
final class Bearer {

    private String title;
    private String label;
    private String url;
    private String author;
    private String date;
    private String summary;
    private int count;
    private String code;
    private boolean enabled;
    /** BearerEntries. */
    private Vector items;

    final void setTitle(String title) {
        this.title = title;
    }

    final void setLabel(String label) {
        this.label = label;
    }

    final void setUrl(String url) {
        this.url = url;
    }

    final void setAuthor(String author) {
        this.author = author;
    }

    final void setDate(String date) {
        this.date = date;
    }

    final void setSummary(String summary) {
        this.summary = summary;
    }

    final void setCount(int count) {
        this.count = count;
    }

    final void setCode(String code) {
        this.code = code;
    }

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    final void setItems(Vector items) {
        this.items = items;
    }
}
