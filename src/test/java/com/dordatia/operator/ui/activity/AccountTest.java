/*
 * Robolectric tests that drive the account screens against a local cloud server started by a JUnit
 * rule. Each test clicks through real activities: it follows the intents each screen starts, fills
 * fields with type, clicks buttons and waits on the main looper with until or untilTrue. Outcomes
 * are checked through dialogs, started intents and the user token saved in SPUtils. logIn is
 * public and static so other tests can reuse it; only mailCode reads the per-test server.
 */
package com.dordatia.operator.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import com.dordatia.ProgramStart;
import com.dordatia.g3.ui.activity.HomePageActivity;
import com.dordatia.g3.ui.activity.UserSettingActivity;
import com.dordatia.operator.R;
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.SPUtils;
import com.dordatia.operator.util.Constants;
import com.google.android.material.tabs.TabLayout;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The account jobs against the cloud stand-in: register, log in, forgotten and changed password, expired session. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * As an instance rule it runs around every test method, so each test talks to the server it
     * starts; mailCode builds its URL from this field.
     */
    @Rule
    public final ProgramStart.Cloud cloud = new ProgramStart.Cloud();

    @Test
    public void newUserRegistersAndLogsInToTheSiteOwnerHome() throws Exception {
        InstallerMainActivity home = Robolectric.buildActivity(InstallerMainActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.type_tab_layout);
        // Selecting the second tab starts the login screen for a result, which is then opened with
        // that intent.
        tabs.getTabAt(1).select();
        Intent toLogin = shadowOf(home).getNextStartedActivityForResult().intent;
        MainActivity login = (MainActivity) open(toLogin);
        login.findViewById(R.id.sign_up_tv).performClick();
        Activity register = open(shadowOf(login).getNextStartedActivity());
        type(register, R.id.emailET, "new.user@example.com");
        type(register, R.id.pwdET, "Secret99");
        type(register, R.id.confirmPwdET, "Secret99");
        register.findViewById(R.id.signUPTV).performClick();
        // Registration finishes only when the success dialog appears; home supplies the string, so
        // the text matches the app's resources.
        untilTrue(() -> dialogShows(home.getString(R.string.registered)));

        assertTrue(logIn(login, "new.user@example.com", "Secret99"));
        // the sign-up screen registers a site owner (an end user): the login opens the site-owner home
        boolean ownerHome = false;
        // Login may start more than one screen, so the loop drains every started intent and passes
        // if any of them targets HomePageActivity.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            ownerHome |= HomePageActivity.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(ownerHome);
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        login.findViewById(R.id.tv_forgot_pwd).performClick();
        Activity forgot = open(shadowOf(login).getNextStartedActivity());
        type(forgot, R.id.emailET, "owner@example.com");
        forgot.findViewById(R.id.sendTV).performClick();
        // The code only exists after the send click reaches the server, so this polls the server's
        // test route until it returns a value.
        String code = until(() -> mailCode("owner@example.com"));
        type(forgot, R.id.codeET, code);
        type(forgot, R.id.pwdET, "Reset777");
        type(forgot, R.id.confirmPwdET, "Reset777");
        forgot.findViewById(R.id.changePasswordTV).performClick();
        untilTrue(() -> dialogShows(forgot.getString(R.string.login_password_reset_success)));

        assertTrue(logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), "owner@example.com", "Reset777"));
    }

    @Test
    public void forgottenPasswordFormStaysOpenAfterATooShortPassword() throws Exception {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        login.findViewById(R.id.tv_forgot_pwd).performClick();
        Activity forgot = open(shadowOf(login).getNextStartedActivity());
        type(forgot, R.id.emailET, "owner@example.com");
        type(forgot, R.id.codeET, "123456");
        type(forgot, R.id.pwdET, "abc");
        forgot.findViewById(R.id.changePasswordTV).performClick();
        // A three-character password must raise the length error before any reset is attempted; no
        // code was sent, so the typed code is never checked.
        untilTrue(() -> dialogShows(forgot.getString(R.string.error_password_length_error)));
        // The dialog's left button is pressed, and the looper is idled so the dismissal runs
        // before the screen is checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.cupertinoDialogLeftButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void loginKeepsNoPlainPassword() throws Exception {
        assertTrue(logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), "installer@example.com", "Demo1234"));
        // The value under the PASSWORD key may be absent (default empty) or transformed, but it
        // must never equal the typed password.
        assertFalse("Demo1234".equals(com.dordatia.g3.common.SPUtils.get(RuntimeEnvironment.getApplication(),
                com.dordatia.g3.common.Constant.PASSWORD, "")));
    }

    @Test
    public void profileChangesThePasswordAndLogsOut() throws Exception {
        Robolectric.buildActivity(InstallerMainActivity.class).setup();
        assertTrue(logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), "installer@example.com", "Demo1234"));
        UserSettingActivity profile = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        // The profile must show the logged-in account, which confirms the token from logIn is the
        // one the profile screen uses.
        assertTrue(ProgramStart.visibleTexts(profile.getWindow().getDecorView()).contains("installer"));
        profile.findViewById(R.id.tv_change_password).performClick();
        Activity change = open(shadowOf(profile).getNextStartedActivity());
        change.findViewById(R.id.sendCodeTV).performClick();
        String code = until(() -> mailCode("installer@example.com"));
        type(change, R.id.oldPwdET, "Demo1234");
        type(change, R.id.newPwdET, "Changed55");
        type(change, R.id.confirmPwdET, "Changed55");
        type(change, R.id.codeET, code);
        change.findViewById(R.id.submitTV).performClick();
        // The change screen closes itself once the server accepts the new password; waiting for
        // that keeps the logout below from racing the submit.
        untilTrue(change::isFinishing);
        profile.findViewById(R.id.setting_item_quit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Quitting must clear the token to an empty string, which is also what logIn treats as
        // logged out.
        assertEquals("", SPUtils.get(profile, Constant.USER_TOKEN, ""));

        // This failed login only returns after until times out, unless a dialog containing
        // "password" appears first.
        assertFalse(logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), "installer@example.com", "Demo1234"));
        assertTrue(logIn(Robolectric.buildActivity(MainActivity.class).setup().get(), "installer@example.com", "Changed55"));
    }

    @Test
    public void expiredTokenBringsTheSessionPromptThatReturnsHome() throws Exception {
        // A token the server does not accept makes the gateway's first request fail with the
        // session prompt.
        SPUtils.put(RuntimeEnvironment.getApplication(), Constant.USER_TOKEN, "expired-token");
        Intent scan = new Intent(RuntimeEnvironment.getApplication(), GPRSGatewayActivity.class)
                .putExtra(Constants.Companion.getAPP_PROJECT(), "FG2024000001");
        Activity gateway = Robolectric.buildActivity(GPRSGatewayActivity.class, scan).setup().get();
        String prompt = gateway.getString(R.string.common_re_register);
        untilTrue(() -> dialogShows(prompt));
        ShadowDialog.getLatestDialog().findViewById(R.id.hintSureTv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the prompt must send the user back to InstallerMainActivity.
        assertEquals(InstallerMainActivity.class.getName(),
                shadowOf(gateway).getNextStartedActivity().getComponent().getClassName());
    }

    /** Logs in on the login screen; true when a token was stored. */
    public static boolean logIn(MainActivity login, String email, String password) throws Exception {
        // Clearing the token first makes a token left over from an earlier login count as no
        // login.
        SPUtils.put(login, Constant.USER_TOKEN, "");
        type(login, R.id.login_account_et, email);
        type(login, R.id.login_pwd_et, password);
        login.findViewById(R.id.login_tv).performClick();
        try {
            // The wait ends on either a token or an error dialog mentioning "password", so a
            // rejected password returns early instead of using the full timeout.
            untilTrue(() -> !((String) SPUtils.get(login, Constant.USER_TOKEN, "")).isEmpty() || dialogShows("password"));
        } catch (AssertionError ignored) {
            // no answer: reported as not logged in
        }
        // Success is decided only by the stored token, whether the wait ended, timed out or was
        // stopped by a dialog.
        return !((String) SPUtils.get(login, Constant.USER_TOKEN, "")).isEmpty();
    }

    /**
     * The intent must name an explicit component; the activity is built with that same intent so
     * its extras reach the screen.
     */
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Setting the text directly skips the keyboard, so listeners that react to text changes still
     * fire, but key events do not.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Only the newest dialog is checked; its visible texts are joined with newlines and searched
     * for a substring, so a partial message is enough.
     */
    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && String.join("\n",
                ProgramStart.visibleTexts(dialog.getWindow().getDecorView())).contains(text);
    }

    /** The code the stand-in mailed, from its test-only route; null before one was sent. */
    private String mailCode(String email) {
        // Any failure to connect, read or parse makes this return null, which until treats as "not
        // yet" and retries.
        try (InputStream in = new URL(cloud.server.baseUrl() + "test/mail-code?email=" + email).openStream()) {
            // optString with a null default returns null when the reply has no "data" field, which
            // is the case before a code was mailed.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optString("data", null);
        } catch (Exception e) {
            return null;
        }
    }

    private static void untilTrue(BooleanSupplier done) throws InterruptedException {
        // A true result is mapped to a non-null empty string so the generic until loop can stop on
        // it.
        until(() -> done.getAsBoolean() ? "" : null);
    }

    /**
     * The supplier is polled until it returns non-null, which becomes the result.
     */
    private static <T> T until(java.util.function.Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {   // replies come back on the main looper
            // Idling first runs any queued main-looper work, such as a network reply posted back
            // to the UI, before the value is read.
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            // At most 100 tries with 50 ms between them gives roughly five seconds plus idle time.
            Thread.sleep(50);
        }
        // The AssertionError fails the calling test, except in logIn, which catches it and reports
        // no login.
        throw new AssertionError("no answer in 5 s");
    }
}
