/*
 * Stand-in for the library Fragmentation (me.yokeyword:fragmentationx:1.0.2), written for this project
 * because no registry serves it. Only the members the app calls; the stack runs on androidx.fragment.
 */
package me.yokeyword.fragmentation;

import android.os.Bundle;

/** A fragment that lives on the Fragmentation stack of a {@link SupportActivity}. */
public interface ISupportFragment {
    /** Result code for {@link #setFragmentResult}: same value as Activity.RESULT_OK. */
    int RESULT_OK = -1;
    /** Result code delivered when the started fragment set none: same value as Activity.RESULT_CANCELED. */
    int RESULT_CANCELED = 0;

    /** Called when the fragment becomes visible to the user (resumed, not hidden, parent visible). */
    void onSupportVisible();

    /** Called when the fragment stops being visible to the user. */
    void onSupportInvisible();

    boolean isSupportVisible();

    /** Back pressed while this fragment is on top; return true when handled here. */
    boolean onBackPressedSupport();

    /** Sets the result the fragment that called startForResult gets when this one is popped. */
    void setFragmentResult(int resultCode, Bundle bundle);

    /** Receives the result of a fragment started with startForResult, once that fragment is popped. */
    void onFragmentResult(int requestCode, int resultCode, Bundle data);
}
