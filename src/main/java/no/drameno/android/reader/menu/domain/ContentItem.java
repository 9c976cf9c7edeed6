/*
 * Immutable node in a menu tree, built either as a branch with a title and child nodes or as a
 * leaf with a label and URL, through the static factories or from JSON by the nested Gson
 * deserializer. Every path ends in the private constructor, so each stored URL has passed through
 * ensureHttps. Equality and hashing cover title, url and items together, so two trees are equal
 * only when their whole nested structure matches.
 */
package no.drameno.android.reader.menu.domain;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class ContentItem {
    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";

    /**
     * Null for leaves made by withLabel and for JSON without "items"; read it through getItems()
     * to avoid a null check.
     */
    public final List<ContentItem> items;
    public final String title;
    public final String url;

    public static ContentItem withChildren(List<ContentItem> items) {
        return new ContentItem(null, null, items);
    }

    public static ContentItem withChildren(String title, List<ContentItem> items) {
        return new ContentItem(title, null, items);
    }

    public static ContentItem withLabel(String label, String url) {
        return new ContentItem(label, url, null);
    }

    private ContentItem(String title, String url, List<ContentItem> items) {
        this.title = title;
        this.url = ensureHttps(url);
        this.items = items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ContentItem that = (ContentItem) o;

        if (title != null ? !title.equals(that.title) : that.title != null)
            return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        return !(items != null ? !items.equals(that.items) : that.items != null);

    }

    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ContentItem{" +
                "title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", items=" + items +
                '}';
    }

    private static String ensureHttps(String url) {
        if (url != null && url.toLowerCase().startsWith(HTTP_SCHEME)) {
            return HTTPS_SCHEME + url.substring(HTTP_SCHEME.length());
        }
        return url;
    }

    public List<ContentItem> getItems() {
        // The empty list is shared and immutable, so callers can iterate it but must not add to
        // it.
        return items == null ? Collections.<ContentItem>emptyList() : items;
    }

    public static class ContentItemDeserializer implements JsonDeserializer<ContentItem> {
        /**
         * Gson needs the full generic type so that each array element is built as a ContentItem
         * rather than a generic map.
         */
        Type contentItemListType = new TypeToken<List<ContentItem>>(){}.getType();

        @Override
        public ContentItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A missing or null "title" or "url" gives null. A missing "items" is passed to Gson as
            // null, which deserializes to null and reads back as empty through getItems().
            final JsonObject jsonObject = json.getAsJsonObject();

            final String title = jsonObject.has("title") && !jsonObject.get("title").isJsonNull() ? jsonObject.get("title").getAsString() : null;
            final String url = jsonObject.has("url") && !jsonObject.get("url").isJsonNull() ? jsonObject.get("url").getAsString() : null;
            final List<ContentItem> items = context.deserialize(jsonObject.get("items"), contentItemListType);

            // Goes through the private constructor, so URLs read from JSON get the same https
            // rewrite as those from the factories.
            return new ContentItem(title, url, items);
        }
    }
}
