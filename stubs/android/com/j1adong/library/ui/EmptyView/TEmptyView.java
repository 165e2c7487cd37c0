/*
 * Stand-in for the library com.j1adong.library (not served by any registry here; it is not listed in
 * shared/gaps/served.txt), written for this project because no registry serves it. Only the members
 * the app calls.
 */
package com.j1adong.library.ui.EmptyView;

/** Keeps the app-wide empty-view settings given at start-up. */
public final class TEmptyView {
    private static TViewUtil.EmptyViewBuilder config;

    private TEmptyView() {
    }

    /** Makes {@code builder} the settings every empty view uses. */
    public static void init(TViewUtil.EmptyViewBuilder builder) {
        config = builder;
    }
}
