package com.dordatia.g3.ui.fragment;

/**
 * Base of the site-owner fragments: the operator base (fragmentation SupportFragment, MvpView,
 * Tips, event-bus registration), with the layout and the view set-up made mandatory.
 */
public abstract class BaseSupportFragment extends com.dordatia.operator.ui.fragment.BaseSupportFragment {

    @Override
    public abstract int setLayoutId();

    /** Runs once the layout's view exists. */
    @Override
    public abstract void myInitView();
}
