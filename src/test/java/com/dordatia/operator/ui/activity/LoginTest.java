/*
 * Logs in on MainActivity against the cloud server of the Cloud rule and checks what is stored or
 * shown. logIn fills the two fields and clicks login. It then polls the main looper until either a
 * token is saved or a dialog with text appears. The tests then read shared preferences or the
 * latest dialog's texts.
 */
package com.dordatia.operator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.SPUtils;
import com.dordatia.operator.util.Constants;
import com.dordatia.operator.util.SharedPrefUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Logging in on MainActivity against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    /**
     * Returns the saved token, or "" when a refusal dialog appears or when 100 polls of 50 ms,
     * about 5 s, pass without a token.
     */
    private String logIn(String email, String password) throws InterruptedException {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account_et)).setText(email);
        ((EditText) login.findViewById(R.id.login_pwd_et)).setText(password);
        login.findViewById(R.id.login_tv).performClick();
        for (int i = 0; i < 100; i++) {   // the reply comes back on the main looper
            shadowOf(Looper.getMainLooper()).idle();
            // The default is "", so an empty token means the login has not yet succeeded.
            String token = (String) SPUtils.get(login, Constant.USER_TOKEN, "");
            if (!token.isEmpty()) return token;
            Dialog dialog = ShadowDialog.getLatestDialog();   // a message: refused
            // A showing dialog with no visible text does not end the wait; only one carrying a
            // message counts as a refusal.
            if (dialog != null && dialog.isShowing() && !ProgramStart.visibleTexts(dialog.getWindow().getDecorView()).isEmpty()) break;
            Thread.sleep(50);
        }
        return "";
    }

    @Test
    public void rightPasswordStoresTokenRoleAndPrivileges() throws Exception {
        assertFalse(logIn("installer@example.com", "Demo1234").isEmpty());
        SharedPrefUtil prefs = SharedPrefUtil.Companion.with(RuntimeEnvironment.getApplication());
        // The account's role is stored as CUSTOMER, with firmware upgrade allowed and register
        // reading not limited.
        assertEquals(Constants.Companion.getCUSTOMER(), prefs.getStringEntity(Constants.Companion.getROLE()));
        assertTrue(prefs.getBooleanEntity(Constants.Companion.getUpgradeFirmware()));
        assertFalse(prefs.getBooleanEntity(Constants.Companion.getLimitedReadRegisters()));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        assertEquals("", logIn("installer@example.com", "wrong-password"));
        assertTrue(dialogShows("wrong user name or password"));
    }

    @Test
    public void badEmailOrShortPasswordNeverReachesTheServer() throws Exception {
        // Each logIn builds a new MainActivity and each check reads the latest dialog, so the two
        // messages are checked in turn.
        assertEquals("", logIn("not-an-email", "Demo1234"));
        assertTrue(dialogShows("Invalid e-mail address"));
        assertEquals("", logIn("installer@example.com", "Demo"));
        assertTrue(dialogShows("The password must have at least 6 characters"));
    }

    /**
     * True only when the latest dialog is showing and one of its visible texts equals the given
     * text as a whole.
     */
    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && ProgramStart.visibleTexts(dialog.getWindow().getDecorView()).contains(text);
    }
}
