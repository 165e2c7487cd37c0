package com.dordatia.operator.management_toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import androidx.viewpager.widget.ViewPager;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.SPUtils;
import com.dordatia.operator.ui.activity.InstallerMainActivity;
import com.dordatia.operator.ui.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the toolbox tests share: logging in from the home, opening started screens, waiting for the stand-in's answers. */
final class Toolbox {
    private Toolbox() {
    }

    /** Logs in as the seeded installer, then opens the O&M tab's "My portfolio" on the home. */
    static ManagementActivity openFromHome() throws Exception {
        InstallerMainActivity home = Robolectric.buildActivity(InstallerMainActivity.class).setup().get();
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account_et)).setText("installer@example.com");
        ((EditText) login.findViewById(R.id.login_pwd_et)).setText("Demo1234");
        login.findViewById(R.id.login_tv).performClick();
        untilTrue(() -> !((String) SPUtils.get(login, Constant.USER_TOKEN, "")).isEmpty());
        ((TabLayout) home.findViewById(R.id.type_tab_layout)).getTabAt(1).select();
        GridView portfolio = (GridView) ((ViewPager) home.findViewById(R.id.view_pager)).getChildAt(1);
        portfolio.performItemClick(portfolio, 0, 0);
        return (ManagementActivity) next(home);
    }

    /** Logs in, opens the site list of a type as the summary card does, and taps the site's row: its details. */
    static Activity siteDetails(int siteType, String siteName) throws Exception {
        openFromHome();
        Activity list = start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                com.dordatia.operator.management_toolbox.asset.pv_site.PvSiteListActivity.class).putExtra("SITE_TYPE", siteType));
        row(list.findViewById(R.id.pvSiteList), siteName).findViewById(R.id.contentView).performClick();
        return next(list);
    }

    /** The activity the given one started last, created and resumed. */
    static Activity next(Activity from) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return start(shadowOf(from).getNextStartedActivity());
    }

    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static List<String> texts(View root) {
        return ProgramStart.visibleTexts(root);
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Waits until the activity shows a view whose text is exactly the given one. */
    static void shows(Activity activity, String text) throws InterruptedException {
        try {
            untilTrue(() -> texts(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; no \"" + text + "\" in " + texts(activity));
        }
    }

    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && String.join("\n", texts(dialog.getWindow().getDecorView())).contains(text);
    }

    /** Taps a view as a user does: in a list, its row. */
    static void tap(View v) {
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        (row.getParent() instanceof androidx.recyclerview.widget.RecyclerView ? row : v).performClick();
    }

    /** The first view under root that shows exactly this text. */
    static View withText(View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row (a direct child) of a list that shows this text, once the stand-in's answer is bound. */
    static View row(androidx.recyclerview.widget.RecyclerView rows, String text) throws InterruptedException {
        return until(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (withText(rows.getChildAt(i), text) != null) return rows.getChildAt(i);
            }
            return null;
        });
    }

    static void untilTrue(BooleanSupplier done) throws InterruptedException {
        until(() -> done.getAsBoolean() ? "" : null);
    }

    /** Runs the main looper (and its clock) until the value is there, at most 5 s: replies come back on it. */
    static <T> T until(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(50);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        throw new AssertionError("no answer in 5 s" + (dialog != null && dialog.isShowing()
                ? "; the dialog shows " + texts(dialog.getWindow().getDecorView()) : ""));
    }
}
