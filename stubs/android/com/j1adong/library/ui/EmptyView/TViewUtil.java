/*
 * Stand-in for the library com.j1adong.library (not served by any registry here; it is not listed in
 * shared/gaps/served.txt), written for this project because no registry serves it. Only the members
 * the app calls.
 */
package com.j1adong.library.ui.EmptyView;

import android.content.Context;

/** Holder of {@link EmptyViewBuilder}, the settings of the app-wide empty view. */
public final class TViewUtil {
    private TViewUtil() {
    }

    /** What the empty view of a list shows: a text, an icon and a button, each on or off. */
    public static final class EmptyViewBuilder {
        private static EmptyViewBuilder instance;

        final Context context;
        boolean showText;
        String emptyText;
        boolean showButton;
        boolean showIcon;

        private EmptyViewBuilder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** The one builder of the process. */
        public static synchronized EmptyViewBuilder getInstance(Context context) {
            if (instance == null) instance = new EmptyViewBuilder(context);
            return instance;
        }

        public EmptyViewBuilder setShowText(boolean showText) {
            this.showText = showText;
            return this;
        }

        public EmptyViewBuilder setEmptyText(String emptyText) {
            this.emptyText = emptyText;
            return this;
        }

        public EmptyViewBuilder setShowButton(boolean showButton) {
            this.showButton = showButton;
            return this;
        }

        public EmptyViewBuilder setShowIcon(boolean showIcon) {
            this.showIcon = showIcon;
            return this;
        }
    }
}
