/*
 * Holds the top-level list of ContentItem roots for a menu, and compares and hashes by that list.
 */
package no.drameno.android.reader.menu.domain;

import java.util.List;

public class ContentMenu {
    private List<ContentItem> items;

    public ContentMenu(List<ContentItem> items) {
        this.items = items;
    }

    /**
     * Returns the list given to the constructor, which may be null. Unlike ContentItem.getItems(),
     * there is no empty fallback.
     */
    public List<ContentItem> getContentItems() {
        return items;
    }

    @Override
    public String toString() {
        return "ContentMenu{" +
                "items=" + items +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ContentMenu that = (ContentMenu) o;

        return !(items != null ? !items.equals(that.items) : that.items != null);

    }

    @Override
    public int hashCode() {
        return items != null ? items.hashCode() : 0;
    }
}
