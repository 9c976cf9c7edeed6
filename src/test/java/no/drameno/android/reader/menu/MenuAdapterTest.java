/*
 * Checks the views MenuAdapter builds for a two-level menu. A group with children has an arrow
 * that switches between expand-more and expand-less with the isExpanded flag. A plain labelled
 * item uses a layout without the expand view. A child row takes the
 * navigation_drawer_child_item_background color.
 */
package no.drameno.android.reader.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import no.drameno.android.reader.R;
import no.drameno.android.reader.menu.domain.ContentItem;
import no.drameno.android.reader.menu.domain.ContentMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    @Test
    public void groupsGetArrowsItemsPlainLayoutAndChildrenTheirBackground() {
        Context context = RuntimeEnvironment.getApplication();
        // Group 0 is "Ligaer", with a single child, "Eliteserien"; group 1 is the plain item
        // "Nyheter".
        ContentMenu menu = new ContentMenu(Arrays.asList(
                ContentItem.withChildren("Ligaer", Arrays.asList(
                        ContentItem.withLabel("Eliteserien", "https://www.sportnews.example/eliteserien"))),
                ContentItem.withLabel("Nyheter", "https://www.sportnews.example/nyheter")));
        MenuAdapter adapter = new MenuAdapter(context, menu);
        FrameLayout parent = new FrameLayout(context);

        View group = adapter.getGroupView(0, false, null, parent);
        assertEquals("Ligaer", ((TextView) group.findViewById(R.id.textView)).getText());
        assertEquals(R.drawable.ic_expand_more_white_24dp, arrowOf(group));
        // The same group drawn with isExpanded true gets the expand-less arrow.
        assertEquals(R.drawable.ic_expand_less_white_24dp, arrowOf(adapter.getGroupView(0, true, null, parent)));

        View item = adapter.getGroupView(1, false, null, parent);
        assertEquals("Nyheter", ((TextView) item.findViewById(R.id.textView)).getText());
        // A missing expand_view is what marks the plain item layout.
        assertNull(item.findViewById(R.id.expand_view));

        // Child (0, 0) is the only child of "Ligaer".
        View child = adapter.getChildView(0, 0, true, null, parent);
        assertEquals("Eliteserien", ((TextView) child.findViewById(R.id.textView)).getText());
        assertEquals(context.getResources().getColor(R.color.navigation_drawer_child_item_background),
                ((ColorDrawable) child.getBackground()).getColor());
    }

    /**
     * Reads which drawable resource the arrow was created from. A view without expand_view makes
     * this throw NullPointerException.
     */
    private static int arrowOf(View group) {
        return shadowOf(((ImageView) group.findViewById(R.id.expand_view)).getDrawable()).getCreatedFromResId();
    }
}
