package com.dordatia.operator.base;

/**
 * A presenter bound to one view between attachView and detachView.
 */
public interface Presenter<V extends MvpView> {
    void attachView(V mvpView);

    void detachView();
}
