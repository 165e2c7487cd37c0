/*
 * Lists the event sites by name through ItemDialogs.show and reports the EventSiteBean at the
 * index that comes back. Names are added in list order, so an index into names is also an index
 * into builder.list. The returned dialog is kept so dismiss can close it from code.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.g3.bean.EventSiteBean;

import java.util.ArrayList;
import java.util.List;

/** Picks the site whose events are listed; reports the site. Shown as soon as it is built. */
public class SelectEventListDialog {

    public interface OnClick {
        void onSelect(EventSiteBean bean);
    }

    public static class SelectEventListDialogBuilder {
        final Context context;
        final List<EventSiteBean> list;
        final OnClick onClick;

        public SelectEventListDialogBuilder(Context context, List<EventSiteBean> list, OnClick onClick) {
            this.context = context;
            this.list = list;
            this.onClick = onClick;
        }
    }

    private final AlertDialog dialog;

    public SelectEventListDialog(final SelectEventListDialogBuilder builder) {
        List<String> names = new ArrayList<>();
        // A null list yields an empty name list here rather than an exception.
        if (builder.list != null) {
            for (EventSiteBean bean : builder.list) {
                names.add(bean.getSiteName());
            }
        }
        // A null title and -1 are passed to ItemDialogs as they are.
        dialog = ItemDialogs.show(builder.context, null, names, -1, index -> {
            if (builder.onClick != null) builder.onClick.onSelect(builder.list.get(index));
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
