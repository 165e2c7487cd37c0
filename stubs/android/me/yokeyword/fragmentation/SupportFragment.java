/*
 * Stand-in for the library Fragmentation (me.yokeyword:fragmentationx:1.0.2), written for this project
 * because no registry serves it. Only the members the app calls; the stack runs on androidx.fragment.
 */
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;
import java.util.UUID;

/**
 * Fragment on a Fragmentation stack. {@link #start} hides this fragment and adds the new one to the
 * same container with a back-stack entry named after the new fragment; {@link #pop} pops the top
 * entry. Which fragment started which, and the request code of {@link #startForResult}, are kept in
 * the arguments, so a result set with {@link #setFragmentResult} reaches the starter's
 * {@link #onFragmentResult} when the started fragment leaves the stack (pop or back).
 */
public class SupportFragment extends Fragment implements ISupportFragment {
    private static final String ARG_KEY = "fragmentation_stub:key";
    private static final String ARG_FROM = "fragmentation_stub:from";
    private static final String ARG_REQUEST = "fragmentation_stub:request";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The activity this fragment is attached to (set in onAttach). */
    protected FragmentActivity _mActivity;

    private boolean supportVisible;
    private int resultCode = RESULT_CANCELED;
    private Bundle resultData;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) _mActivity = (FragmentActivity) context;
        else if (getActivity() != null) _mActivity = getActivity();
    }

    // ---- navigation ----

    /** Loads {@code toFragment} as the root of this fragment's child stack in {@code containerId}. */
    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        loadRoot(getChildFragmentManager(), containerId, toFragment);
    }

    /** Starts {@code toFragment} on top of this one, in the same container. */
    public void start(ISupportFragment toFragment) {
        startFrom(this, toFragment, null);
    }

    /** Like {@link #start}; the result the new fragment sets comes back to {@link #onFragmentResult}. */
    public void startForResult(ISupportFragment toFragment, int requestCode) {
        startFrom(this, toFragment, requestCode);
    }

    /** Replaces this fragment on the stack by {@code toFragment}: this one is popped, the new one started. */
    public void startWithPop(ISupportFragment toFragment) {
        if (!isAdded()) return;
        FragmentManager fm = getParentFragmentManager();
        if (fm.isStateSaved()) return;
        Fragment to = (Fragment) toFragment;
        String key = keyOf(this);
        if (onBackStack(fm, key)) {
            Fragment from = findByKey(fm, args(this).getString(ARG_FROM));
            fm.popBackStack(key, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (from != null) {
                args(to).putString(ARG_FROM, keyOf(from));
                fm.beginTransaction().hide(from).add(getId(), to, to.getClass().getName())
                        .addToBackStack(keyOf(to)).commit();
                return;
            }
            fm.beginTransaction().add(getId(), to, to.getClass().getName()).commit();
        } else {
            // this is the root: the new fragment becomes the root
            keyOf(to);
            fm.beginTransaction().remove(this).add(getId(), to, to.getClass().getName()).commit();
        }
    }

    /** Pops the top of the stack this fragment is on; with nothing on the back stack, does nothing. */
    public void pop() {
        if (!isAdded()) return;
        FragmentManager fm = getParentFragmentManager();
        if (fm.getBackStackEntryCount() > 0 && !fm.isStateSaved()) fm.popBackStack();
    }

    /** The fragment that started this one, while it is still on the stack; null for a root. */
    public ISupportFragment getPreFragment() {
        if (!isAdded()) return null;
        Fragment from = findByKey(getParentFragmentManager(), args(this).getString(ARG_FROM));
        return from instanceof ISupportFragment ? (ISupportFragment) from : null;
    }

    /**
     * The most recently added fragment of exactly this class, looked up in the manager this fragment
     * is in and then among its children; null if none.
     */
    @SuppressWarnings("unchecked")
    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        if (!isAdded()) return null;
        Fragment f = findByClass(getParentFragmentManager(), fragmentClass);
        if (f == null) f = findByClass(getChildFragmentManager(), fragmentClass);
        return (T) f;
    }

    /** Hides the soft keyboard. */
    public void hideSoftInput() {
        Context c = getContext();
        if (c == null) return;
        View v = getView();
        if (v == null && getActivity() != null) v = getActivity().getCurrentFocus();
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // ---- back and results ----

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    @Override
    public void setFragmentResult(int resultCode, Bundle bundle) {
        this.resultCode = resultCode;
        this.resultData = bundle;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // left the stack (popped or replaced): give the result to the fragment that asked for it
        Bundle a = getArguments();
        if (!isRemoving() || a == null || !a.containsKey(ARG_REQUEST)) return;
        final int request = a.getInt(ARG_REQUEST);
        Fragment found;
        try {
            found = findByKey(getParentFragmentManager(), a.getString(ARG_FROM));
        } catch (IllegalStateException detached) {
            return;
        }
        final Fragment from = found;
        if (!(from instanceof ISupportFragment)) return;
        final int code = resultCode;
        final Bundle data = resultData;
        a.remove(ARG_REQUEST);
        MAIN.post(() -> {
            if (from.isAdded()) ((ISupportFragment) from).onFragmentResult(request, code, data);
        });
    }

    // ---- visibility ----

    @Override
    public void onSupportVisible() {
    }

    @Override
    public void onSupportInvisible() {
    }

    @Override
    public boolean isSupportVisible() {
        return supportVisible;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && parentVisible()) setSupportVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setSupportVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) setSupportVisible(false);
        else if (isResumed() && parentVisible()) setSupportVisible(true);
    }

    private boolean parentVisible() {
        Fragment p = getParentFragment();
        if (p instanceof SupportFragment) return ((SupportFragment) p).supportVisible;
        return p == null || (!p.isHidden() && p.isResumed());
    }

    private void setSupportVisible(boolean visible) {
        if (visible == supportVisible) return;
        supportVisible = visible;
        if (visible) onSupportVisible();
        else onSupportInvisible();
        if (getHost() == null) return;
        for (Fragment c : getChildFragmentManager().getFragments()) {
            if (!(c instanceof SupportFragment)) continue;
            SupportFragment child = (SupportFragment) c;
            if (!visible) child.setSupportVisible(false);
            else if (child.isResumed() && !child.isHidden()) child.setSupportVisible(true);
        }
    }

    // ---- helpers shared with SupportActivity ----

    static void loadRoot(FragmentManager fm, int containerId, ISupportFragment toFragment) {
        if (fm.isStateSaved()) return;
        Fragment to = (Fragment) toFragment;
        keyOf(to);
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fm.beginTransaction().replace(containerId, to, to.getClass().getName()).commit();
    }

    static ISupportFragment topOf(FragmentManager fm) {
        List<Fragment> list = fm.getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            Fragment f = list.get(i);
            if (f instanceof ISupportFragment && f.isAdded() && !f.isHidden() && !f.isRemoving()) {
                return (ISupportFragment) f;
            }
        }
        return null;
    }

    /** Back for the top fragment of {@code fm}: its children first, then itself, then its child stack. */
    static boolean dispatchBack(FragmentManager fm) {
        ISupportFragment top = topOf(fm);
        if (top == null) return false;
        Fragment f = (Fragment) top;
        FragmentManager children = f.getChildFragmentManager();
        if (dispatchBack(children)) return true;
        if (top.onBackPressedSupport()) return true;
        if (children.getBackStackEntryCount() > 0 && !children.isStateSaved()) {
            children.popBackStack();
            return true;
        }
        return false;
    }

    private static void startFrom(Fragment from, ISupportFragment toFragment, Integer requestCode) {
        if (!from.isAdded()) return;
        FragmentManager fm = from.getParentFragmentManager();
        if (fm.isStateSaved()) return;
        Fragment to = (Fragment) toFragment;
        Bundle a = args(to);
        a.putString(ARG_FROM, keyOf(from));
        if (requestCode != null) a.putInt(ARG_REQUEST, requestCode);
        fm.beginTransaction().hide(from).add(from.getId(), to, to.getClass().getName())
                .addToBackStack(keyOf(to)).commit();
    }

    private static Bundle args(Fragment f) {
        Bundle a = f.getArguments();
        if (a == null) {
            a = new Bundle();
            if (!f.isStateSaved()) f.setArguments(a);
        }
        return a;
    }

    private static String keyOf(Fragment f) {
        Bundle a = args(f);
        String key = a.getString(ARG_KEY);
        if (key == null) {
            key = f.getClass().getName() + "@" + UUID.randomUUID();
            a.putString(ARG_KEY, key);
        }
        return key;
    }

    private static boolean onBackStack(FragmentManager fm, String key) {
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (key.equals(fm.getBackStackEntryAt(i).getName())) return true;
        }
        return false;
    }

    private static Fragment findByKey(FragmentManager fm, String key) {
        if (key == null) return null;
        for (Fragment f : fm.getFragments()) {
            Bundle a = f.getArguments();
            if (a != null && key.equals(a.getString(ARG_KEY)) && !f.isRemoving()) return f;
        }
        return null;
    }

    private static Fragment findByClass(FragmentManager fm, Class<?> cls) {
        List<Fragment> list = fm.getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            Fragment f = list.get(i);
            if (f.getClass() == cls && !f.isRemoving()) return f;
        }
        return null;
    }
}
