package com.dordatia.operator.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Plain base of the simple form screens that live outside the fragmentation stack; subclasses
 * inflate and bind their own views.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Taps on empty parts of the screen must not reach a fragment stacked below.
        view.setClickable(true);
    }
}
