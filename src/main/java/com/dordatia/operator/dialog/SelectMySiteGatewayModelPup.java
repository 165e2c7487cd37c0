/*
 * Shows the model strings in a ListPopupWindow anchored under a view, using the platform's
 * one-line list item layout, and reports the tapped string. The popup is created, filled and shown
 * in the constructor. A tap closes it before the listener runs, and dismiss closes it from code.
 */
package com.dordatia.operator.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ArrayAdapter;

import java.util.List;

/** A drop-down under a view listing the site's device models; reports the chosen model. */
public class SelectMySiteGatewayModelPup {

    public interface OnClick {
        void onClick(String string);
    }

    public static class SelectMySiteGatewayModelPupBuilder {
        final Context context;
        final View anchor;
        final List<String> models;
        final OnClick onClick;

        public SelectMySiteGatewayModelPupBuilder(Context context, View anchor, List<String> models, OnClick onClick) {
            this.context = context;
            this.anchor = anchor;
            this.models = models;
            this.onClick = onClick;
        }
    }

    private final ListPopupWindow popup;

    public SelectMySiteGatewayModelPup(final SelectMySiteGatewayModelPupBuilder builder) {
        popup = new ListPopupWindow(builder.context);
        // The adapter renders each string's own text, and its positions match builder.models,
        // which the click handler indexes.
        popup.setAdapter(new ArrayAdapter<>(builder.context, android.R.layout.simple_list_item_1, builder.models));
        popup.setAnchorView(builder.anchor);
        // Modal, so the popup takes focus and a touch outside closes it instead of reaching the
        // views beneath.
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            // The popup closes even when no listener is set.
            popup.dismiss();
            if (builder.onClick != null) builder.onClick.onClick(builder.models.get(position));
        });
        // Shown only after adapter, anchor and listener are set, since show places the popup under
        // the anchor.
        popup.show();
    }

    public void dismiss() {
        popup.dismiss();
    }
}
