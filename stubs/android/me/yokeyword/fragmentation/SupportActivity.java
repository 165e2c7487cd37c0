/*
 * Stand-in for the library Fragmentation (me.yokeyword:fragmentationx:1.0.2), written for this project
 * because no registry serves it. Only the members the app calls; the stack runs on androidx.fragment.
 */
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Activity that hosts a stack of {@link ISupportFragment}s in its support FragmentManager: the root is
 * loaded without a back-stack entry, every start adds one, and back goes to the top fragment first.
 */
public class SupportActivity extends AppCompatActivity {

    /** Puts {@code toFragment} into the container as the root of the stack (replacing what was there). */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        SupportFragment.loadRoot(getSupportFragmentManager(), containerId, toFragment);
    }

    /** The fragment on top of this activity's stack, or null. */
    public ISupportFragment getTopFragment() {
        return SupportFragment.topOf(getSupportFragmentManager());
    }

    @Override
    public void onBackPressed() {
        onBackPressedSupport();
    }

    /**
     * Offers back to the top fragment (its children first); when none handles it, pops the stack, and
     * with nothing to pop finishes the activity.
     */
    public void onBackPressedSupport() {
        FragmentManager fm = getSupportFragmentManager();
        if (SupportFragment.dispatchBack(fm)) return;
        if (fm.getBackStackEntryCount() > 0) {
            if (!fm.isStateSaved()) fm.popBackStack();
        } else {
            finish();
        }
    }
}
