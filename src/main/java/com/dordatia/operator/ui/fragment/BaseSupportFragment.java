package com.dordatia.operator.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.httpservice.resultbean.ServerConfig;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;
import com.hwangjr.rxbus.RxBus;

import java.util.UUID;

import de.greenrobot.event.EventBus;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base of the fragments on the Fragmentation stack. A subclass either overrides onCreateView, or
 * returns its layout from setLayoutId() and sets its views up in myInitView(), which runs once the
 * view exists. Each instance is registered on both event buses, like BaseActivity: greenrobot
 * EventBus (methods named onEventMainThread) and RxBus (@Subscribe methods). The MvpView members
 * are here, so a fragment only adds the members of its own view contract.
 */
public abstract class BaseSupportFragment extends SupportFragment implements MvpView, Tips {

    private final TipsDelegate tipsDelegate = new TipsDelegate();
    /** Random per-instance id; commands can name the fragment that sent them. */
    private final String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
    /** The fragment's view, however it was inflated (Kotlin subclasses read this field as view). */
    protected View view;

    /** The layout this fragment inflates; 0 when the subclass overrides onCreateView. */
    public int setLayoutId() {
        return 0;
    }

    /** Called from onViewCreated for the setLayoutId() layout. */
    public void myInitView() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus 2.4 refuses a subscriber without onEvent* methods, so a fragment without any
        // is simply not registered there.
        try {
            EventBus.getDefault().register(this);
        } catch (RuntimeException ignore) {
        }
        try {
            RxBus.get().register(this);
        } catch (RuntimeException ignore) {
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = setLayoutId();
        if (layoutId == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        view = inflater.inflate(layoutId, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        if (setLayoutId() != 0) {
            myInitView();
        }
    }

    @Override
    public void onDestroy() {
        cancelTips();
        try {
            RxBus.get().unregister(this);
        } catch (RuntimeException ignore) {
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /** The host activity as a Context (the application context once detached). */
    public Context onContext() {
        if (_mActivity != null) {
            return _mActivity;
        }
        Context context = getContext();
        return context != null ? context : requireActivity().getApplicationContext();
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void showWaitInfo(Boolean show) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showWaitInfo(show);
        } else if (Boolean.TRUE.equals(show)) {
            showLoading();
        } else {
            cancelTips();
        }
    }

    @Override
    public void showToast(final String msg) {
        FragmentActivity activity = getActivity();
        if (activity == null || msg == null) {
            return;
        }
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void showLoading() {
        showLoading("");
    }

    @Override
    public void hideLoading() {
        cancelTips();
    }

    @Override
    public void setServerConfig(ServerConfig serverConfig) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setServerConfig(serverConfig);
        }
    }

    public void showLoading(final String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> showLoading(activity, message == null ? "" : message));
    }

    public void cancelTips() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> cancelTips(activity));
    }

    public void showTipsByDialog(final String title, final Integer tipsType) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> showTipsByDialog(activity, title, tipsType));
    }

    // Tips, through the same delegate as BaseActivity.

    @Override
    public void showLoading(@NonNull Context context, @NonNull String message) {
        tipsDelegate.showLoading(context, message);
    }

    @Override
    public void showTipsByDialog(@NonNull Context context, @NonNull String title, @Nullable Integer tipsType) {
        tipsDelegate.showTipsByDialog(context, title, tipsType);
    }

    @Override
    public void showTipsByToast(@NonNull Context context, @NonNull String title, int duration, @Nullable Integer tipsType) {
        tipsDelegate.showTipsByToast(context, title, duration, tipsType);
    }

    @Override
    public void cancelTips(@NonNull Context context) {
        tipsDelegate.cancelTips(context);
    }

    @Override
    public void showTipsWillUserClose(@NonNull Context context, @NonNull String title, int closeButtonStrRes, @Nullable Integer tipsType, @Nullable Function1<? super CupertinoDialog, Unit> onClick) {
        tipsDelegate.showTipsWillUserClose(context, title, closeButtonStrRes, tipsType, onClick);
    }
}
