/*
 * Feeds a ContentMenu into an Android expandable list as a two-level navigation menu. Each
 * top-level ContentItem is a group and its nested items are the children. A group with children is
 * drawn with the group layout and an expand/collapse arrow, while a group without children is
 * drawn as a plain item row. Rows are inflated only when the list offers no view to recycle, and
 * every bind sets the title again along with the arrow or background.
 */
package no.drameno.android.reader.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import no.drameno.android.reader.R;
import no.drameno.android.reader.menu.domain.ContentItem;
import no.drameno.android.reader.menu.domain.ContentMenu;

public class MenuAdapter extends BaseExpandableListAdapter {

    private int VIEW_TYPE_GROUP = 1;
    private int VIEW_TYPE_ITEM = 2;

    private final Context context;
    private final ContentMenu contentMenu;

    public MenuAdapter(Context context, ContentMenu contentMenu) {
        this.context = context;
        this.contentMenu = contentMenu;
    }

    /**
     * A group counts as expandable only when it has at least one child item; the same test picks
     * the layout and the arrow in getGroupView.
     */
    @Override
    public int getGroupType(int groupPosition) {
        return contentMenu.getContentItems().get(groupPosition).getItems().size() > 0
                ? VIEW_TYPE_GROUP : VIEW_TYPE_ITEM;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupCount() {
        return contentMenu.getContentItems().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return contentMenu.getContentItems().get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return contentMenu.getContentItems().get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return contentMenu.getContentItems().get(groupPosition).getItems().get(childPosition);
    }

    /**
     * Ids are plain positions, so they shift whenever the menu changes; hasStableIds reports false
     * to match.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ContentItem groupItem = (ContentItem) getGroup(groupPosition);

        // A recycled view is reused as it is, so its layout depends on the list handing back a
        // view of the same group type.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (getGroupType(groupPosition) == VIEW_TYPE_GROUP) {
                convertView = inflater.inflate(R.layout.fragment_navigation_drawer_group, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.fragment_navigation_drawer_item, parent, false);
            }
        }
        TextView titleText =
                ((TextView) convertView.findViewById(R.id.textView));
        titleText.setText(groupItem.title);

        ImageView expandView = ((ImageView) convertView.findViewById(R.id.expand_view));

        // An open expandable group shows the "less" arrow and a closed one the "more" arrow; a
        // childless group gets a transparent background instead, and its arrow view is left alone.
        if (isExpanded && getGroupType(groupPosition) == VIEW_TYPE_GROUP) {
            expandView.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.ic_expand_less_white_24dp)
            );
        } else if (getGroupType(groupPosition) == VIEW_TYPE_GROUP) {
            expandView.setImageDrawable(context.getResources()
                            .getDrawable(R.drawable.ic_expand_more_white_24dp)
            );
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ContentItem child = (ContentItem) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fragment_navigation_drawer_item, parent, false);
        }

        // Child rows use the same item layout as childless groups, so this background colour, set
        // on every bind, is what sets them apart.
        convertView.setBackgroundColor(context.getResources().getColor(R.color.navigation_drawer_child_item_background));

        TextView titleText =
                ((TextView) convertView.findViewById(R.id.textView));
        titleText.setText(child.title);

        return convertView;
    }

    /**
     * Every child row can be clicked.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
