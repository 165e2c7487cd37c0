/*
 * Adapts the register groups of one page type to an ExpandableListView. filter() keeps only the
 * groups whose getGroupType equals the type given at construction, and it runs again on each
 * notifyDataSetChanged(List). Each group's template list gives its children. Read values live in a
 * separate map keyed by register name: setValue fills it and getChildView shows it, and it is not
 * cleared when the groups change. setValue does not redraw, so values show only after the caller
 * notifies the adapter.
 */
package com.dordatia.operator.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.bean.protocol.RegisterGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The register groups of one page (groups whose groupType equals the page type: 5 info, 4 app,
 * 3 setting) with their registers as children. Read values are kept by register name.
 */
public class RegisterExpandListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final int groupType;
    private final List<RegisterGroup> groups = new ArrayList<>();
    /**
     * Keyed by register name only, so registers with the same name in different groups share one
     * value.
     */
    private final Map<String, String> values = new HashMap<>();

    public RegisterExpandListAdapter(Context context, List<RegisterGroup> allGroups, int groupType) {
        this.context = context;
        this.groupType = groupType;
        filter(allGroups);
    }

    private void filter(List<RegisterGroup> allGroups) {
        // Cleared first so repeated calls replace the groups instead of appending them; a null
        // list leaves no groups.
        groups.clear();
        if (allGroups == null) {
            return;
        }
        for (RegisterGroup group : allGroups) {
            // Null groups are skipped, so positions count only the kept groups.
            if (group != null && group.getGroupType() == groupType) {
                groups.add(group);
            }
        }
    }

    /** Takes the groups again (values already read stay). */
    public void notifyDataSetChanged(List<RegisterGroup> allGroups) {
        filter(allGroups);
        notifyDataSetChanged();
    }

    public void setValue(String name, String value) {
        // A later value for the same name overwrites the earlier one; a null or empty value shows
        // as "--".
        values.put(name, value);
    }

    /** The value read for the register of that name, or null. */
    public String getValue(String name) {
        return values.get(name);
    }

    private List<RegisterBean> children(int groupPosition) {
        // A null template list counts as no children; the empty list is a fresh one each call and
        // is not stored in the group.
        List<RegisterBean> list = groups.get(groupPosition).getTemplateList();
        return list == null ? new ArrayList<RegisterBean>() : list;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_register_expand_group, parent, false);
        }
        TextView titleTV = ViewHolder.get(convertView, R.id.titleTV);
        titleTV.setText(groups.get(groupPosition).getName(context));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_register_expand_child, parent, false);
        }
        RegisterBean bean = children(groupPosition).get(childPosition);
        TextView nameTV = ViewHolder.get(convertView, R.id.nameTV);
        TextView valueTV = ViewHolder.get(convertView, R.id.valueTV);
        TextView arrowTV = ViewHolder.get(convertView, R.id.arrowTV);
        nameTV.setText(bean.getName());
        // The value as the screen formatted it (numbers with their unit).
        String value = values.get(bean.getName());
        valueTV.setText(TextUtils.isEmpty(value) ? "--" : value);
        // Writable registers open an editor on tap.
        arrowTV.setVisibility(bean.getRw() != null && bean.getRw().contains("w") ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
