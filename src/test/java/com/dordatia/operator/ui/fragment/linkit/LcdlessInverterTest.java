package com.dordatia.operator.ui.fragment.linkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareTest;
import com.dordatia.operator.mvp.linkit.bank.history.BankHistoryActivity;
import com.dordatia.operator.ui.activity.linkit.LinkitFirmwareTest;
import com.dordatia.operator.ui.activity.linkit.LinkitMainActivity;
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import com.dordatia.stubs.device.RegisterMap;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screenless (LCD-less) inverter over LinKIT, started as InstallerMainActivity.connectInverter
 * would (nothing calls it), after the program's start synced the protocols and grid codes from the
 * cloud stand-in; the inverter is the device stand-in's PV inverter (protocol 19040909).
 */
@RunWith(RobolectricTestRunner.class)
public class LcdlessInverterTest {
    private CloudServer cloud;
    private DeviceServer device;
    private Activity linkit;
    private View root;

    @Before
    public void start() throws Exception {
        cloud = ProgramStart.startCloud();
        ProgramStart.online(true);
        ProgramStart.follow(ProgramStart.launch(), 2000);
    }

    /** The LinKIT dongle on the inverter of this seeded gateway, reached as connectInverter would. */
    private void open(String gatewaySn) throws Exception {
        device = new DeviceServer(Gateway.seeded(gatewaySn));
        System.setProperty("device.host", "127.0.0.1");
        System.setProperty("device.port", String.valueOf(device.start(0)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkitMainActivity.class)
                .putExtra("type", LinkitMainActivity.ONLY_LCDLESS_TYPE).putExtra("roleType", 0);
        linkit = Robolectric.buildActivity(LinkitMainActivity.class, intent).setup().get();
        root = linkit.getWindow().getDecorView();
    }

    @After
    public void stop() throws InterruptedException {
        if (device != null) ProgramStart.stopDevice(device);
        cloud.stop();
    }

    /** A holding register of the inverter the dongle is plugged into (Modbus 1), as the device now holds it. */
    private int register(int address) {
        try {
            return device.gateway().slave(1).read(3, address, 1)[0];
        } catch (RegisterMap.ModbusException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (its clock too) while the link works, until done or ms pass. */
    private static boolean waitFor(BooleanSupplier done, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 75 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        return done.getAsBoolean();
    }

    private boolean shows(String text) throws InterruptedException {
        boolean shown = waitFor(() -> ProgramStart.visibleTexts(root).contains(text), 8000);
        if (!shown) System.out.println("no " + text + " in " + ProgramStart.visibleTexts(root));
        return shown;
    }

    /** Whether the latest dialog shows text (a tip may close itself again). */
    private static boolean dialogShows(String text) throws InterruptedException {
        return waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && ProgramStart.visibleTexts(d.getWindow().getDecorView()).contains(text);
        }, 3000);
    }

    public static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T> T find(View v, Class<T> type) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row (or button) that shows text, as a user does. */
    private void tap(String text) throws InterruptedException {
        assertTrue(text, shows(text));
        View v = findText(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        waitFor(() -> false, 400);
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Picks a row of the list dialog that shows. */
    private static void pick(int position) throws InterruptedException {
        ListView list = find(dialog(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitFor(() -> false, 400);
    }

    /** The first screen: grid code, neutral line, PV connection, RS485 address and rate, clock, then Next to the dashboard. */
    private void firstSetup() throws Exception {
        open("FG2024000001");
        assertTrue(shows("SUN-5K"));
        tap(linkit.getString(R.string.common_gridcode));
        pick(1);
        tap(linkit.getString(R.string.lcd_nline));
        pick(0);
        tap(linkit.getString(R.string.lcd_pv_link_type));
        pick(0);
        tap(linkit.getString(R.string.lcd_rs485));
        tap(linkit.getString(R.string.common_modaddr));
        ((EditText) dialog().findViewById(R.id.configEditContentEt)).setText("5");
        dialog().findViewById(R.id.configEditOkTv).performClick();
        assertTrue(dialogShows(linkit.getString(R.string.string_success)));
        tap(linkit.getString(R.string.fgmain_baud_rate));
        pick(2);
        assertTrue(dialogShows(linkit.getString(R.string.string_success)));
        linkit.onBackPressed();
        assertTrue(shows("5/9600"));
        tap(linkit.getString(R.string.lcd_inverter_clock));
        dialog().findViewById(R.id.linkitDialogOkTv).performClick();
        waitFor(() -> false, 1000);
        linkit.findViewById(com.zeninfor.operator.googleMapChint.R.id.tv_next).performClick();
        assertTrue(shows("SN : INV2024000001"));
    }

    /** The points of the first series the chart page got (the test plays the page load the WebView would report). */
    private int chartPoints() throws Exception {
        WebView web = find(root, WebView.class);
        int[] points = {0};
        waitFor(() -> {
            if (shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastEvaluatedJavascript() == null) {
                shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            }
            String js = String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
            if (!js.contains("updateOptions")) return false;
            try {
                points[0] = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("data")
                        .getJSONArray("series").getJSONObject(0).getJSONArray("data").length();
            } catch (JSONException e) {
                throw new AssertionError(js, e);
            }
            return points[0] > 0;
        }, 10000);
        return points[0];
    }

    /** Edits the row's value: bad (out of range) shows the code's message, then good is sent. */
    private void edit(String row, String bad, String good) throws InterruptedException {
        tap(row);
        ((EditText) dialog().findViewById(R.id.contentET)).setText(bad);
        dialog().findViewById(R.id.sureTV).performClick();
        assertTrue(dialogShows(linkit.getString(R.string.string_please_input_correct_number)));
        ShadowDialog.getLatestDialog().dismiss();
        tap(row);
        ((EditText) dialog().findViewById(R.id.contentET)).setText(good);
        dialog().findViewById(R.id.sureTV).performClick();
    }

    private void password(String digits) throws InterruptedException {
        find(dialog(), EditText.class).setText(digits);
        waitFor(() -> false, 500);
    }

    /** The password gate: a wrong password is refused, the device's (register 11020) lets on. */
    private void passwordGate(int button) throws InterruptedException {
        linkit.findViewById(button).performClick();
        waitFor(() -> false, 300);
        password("0000");
        assertTrue(dialogShows(linkit.getString(R.string.error_user_password_error)));
        ShadowDialog.getLatestDialog().dismiss();
        linkit.findViewById(button).performClick();
        waitFor(() -> false, 300);
        password("1111");
    }

    private void openSettings() throws InterruptedException {
        passwordGate(R.id.ll_settings);
        assertTrue(shows(linkit.getString(R.string.lcd_read_write_reg)));
    }

    @Test
    public void setupThenDashboardSettingsParametersAndChartShowTheInvertersRegisters() throws Exception {
        firstSetup();
        // what the first screen wrote, read back from the inverter
        assertEquals(2, register(10508));          // EN 50549
        assertEquals(0x5A5A, register(10509));     // connected to N line
        assertEquals(0x5A5A, register(10510));     // independent PV connection
        assertEquals(5, register(11014));
        assertEquals(3, register(11015));
        // the dashboard: output power, today, total, running time and mode from the registers
        for (String value : new String[]{"2.1", "8.1", "990.0", "125", "Grid-connected"}) {
            assertTrue(value, shows(value));
        }
        // the Other page reads the RS485 address and rate back
        ((ViewPager) linkit.findViewById(com.zeninfor.operator.googleMapChint.R.id.view_pager)).setCurrentItem(2);
        assertTrue(shows("5 / 3 bps"));

        openSettings();
        tap(linkit.getString(R.string.lcd_inverter_params));
        assertTrue(shows("60"));
        edit("Reconnect time(s)", "700", "300");   // 700 s: above 600 s
        assertTrue(shows("300"));
        assertEquals(300, register(4099));
        linkit.onBackPressed();
        linkit.onBackPressed();

        linkit.findViewById(R.id.ll_chart).performClick();
        assertTrue(shows("Total power generation(KWh)"));
        assertTrue(shows("990.0"));
        assertEquals(11, chartPoints());   // the day's records (0x42 from 0x2B48): an hour of daylight each
    }

    @Test
    public void clockRowSetsTheInvertersClockUnderALocaleWithItsOwnDigits() throws Exception {
        open("FG2024000001");
        device.gateway().slave(1).write(11010, new int[]{2001, 0x0101, 0, 0});   // an inverter whose clock is off
        tap(linkit.getString(R.string.lcd_inverter_clock));
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));   // a phone set to Arabic, whose digits are not 0-9
        try {
            dialog().findViewById(R.id.linkitDialogOkTv).performClick();
        } finally {
            Locale.setDefault(locale);
        }
        int year = java.time.LocalDate.now().getYear();
        assertTrue(waitFor(() -> register(11010) == year, 5000));
    }

    @Test
    public void historyAlarmsAndRegisterGroupsComeFromTheInverter() throws Exception {
        firstSetup();
        linkit.findViewById(R.id.ll_history).performClick();
        assertTrue(shows("PV insulation fault - Occur"));
        assertTrue(shows("PV insulation fault - Recover"));
        find(root, TabLayout.class).getTabAt(1).select();
        assertTrue(shows("Running"));
        assertTrue(shows("Standby"));
        linkit.onBackPressed();
        assertTrue(shows("Grid-connected"));
        waitFor(() -> false, 1000);
        tap("\u26a0");   // the dashboard's alarm icon: current alarms
        assertTrue(shows("Grid over voltage"));
        linkit.onBackPressed();

        openSettings();
        tap(linkit.getString(R.string.lcd_read_write_reg));
        tap("Grid protection");
        assertTrue(shows("60 s"));
        edit("Reconnect time", "5", "120");   // 5 s: below 10 s
        assertTrue(shows("120 s"));
        assertEquals(120, register(4099));
        // the arc self-check asks to enable arc detection while the inverter has it off (9732 = 0)
        linkit.onBackPressed();
        tap("Arc fault");
        tap("Arc self-check");
        dialog().findViewById(R.id.linkitDialogOkTv).performClick();
        assertTrue(dialogShows(linkit.getString(R.string.arc_enable)));
        assertEquals(1, register(9989));
        ShadowDialog.getLatestDialog().dismiss();
        // a choice of two values: arc detection (9732, one register) enabled, then read back
        linkit.onBackPressed();
        tap("Grid protection");
        tap("Arc detection");
        pick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> register(9732) == 1, 5000));
        assertTrue(shows("Enable"));
    }

    @Test
    public void energyStorageInverterOpensTheBankDashboardWithItsRegisters() throws Exception {
        open("FG2024000002");   // the ESS site's gateway: its inverter answers protocol 19043360
        for (String value : new String[]{"85", "98", "10.0", "9.5"}) {
            assertTrue(value, shows(value));
        }
        assertTrue(shows("PCS mode:Peak shaving"));
        assertTrue(shows("512.0"));   // the DC table (battery voltage 2594)
        linkit.findViewById(R.id.viewBankCheckOneTV).performClick();
        // the bank table (2704): its rows come in the order their replies are handled, so the list is scrolled
        RecyclerView bank = linkit.findViewById(R.id.bankTwoViewPager).findViewById(R.id.registerTableRv);
        int[] row = {0};
        assertTrue(waitFor(() -> {
            if (ProgramStart.visibleTexts(root).contains("Max discharge current(A)")) return true;
            int rows = bank.getAdapter().getItemCount();
            if (rows > 0) bank.scrollToPosition(row[0]++ % rows);   // laid out in the next frame
            return false;
        }, 8000));
        linkit.findViewById(R.id.viewBankCheckTwoTV).performClick();
        // the password gate, then the bank's settings (no inverter parameters there)
        passwordGate(R.id.settingRB);
        assertTrue(shows(linkit.getString(R.string.lcd_read_write_reg)));
        assertFalse(ProgramStart.visibleTexts(root).contains(linkit.getString(R.string.lcd_inverter_params)));
    }

    @Test
    public void dspFirmwareIsFlashedFrameByFrameAndTheNewVersionIsReadBack() throws Exception {
        firstSetup();
        // a downloaded DSP file of this model (parameter: version 2.07, flash status 00)
        LinkitFirmwareTest.downloaded("SUN-5K", "DSP", "sun5k_dsp_v2.7.bin", "V2.07", "SUN", "020700", 300);
        // the dashboard has read the device's password (the gate compares with it)
        assertTrue(waitFor(() -> "1111".equals(ModbusAnalysis.getInstance().getModbusRunningConfig().getMODBUS_PASSWORD()), 10000));
        openSettings();
        tap(linkit.getString(R.string.common_upgrade_firware));
        assertTrue(shows("01.05"));   // the DSP version the inverter runs
        assertTrue(shows("02.03"));   // its LCD version (10497)
        tap("DSP");
        assertTrue(shows("DSP  V2.07"));
        ListView files = find(root, ListView.class);
        files.performItemClick(files.getChildAt(0), 0, 0);
        linkit.findViewById(R.id.start_upgrade_tv).performClick();
        dialog().findViewById(R.id.linkitDialogOkTv).performClick();
        // chosen MCU, boot mode, file info, three 128-byte frames in order, exit, the version read
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ProgramStart.visibleTexts(dialog())
                .contains(linkit.getString(R.string.common_firmware_upgrade_success)), 20000));
        dialog().findViewById(R.id.cupertinoDialogLeftButton).performClick();
        // back on the choice: the inverter restarted into the new DSP firmware
        assertTrue(shows("02.07"));
        assertEquals(0x0207, device.gateway().slave(1).read(4, 2564, 1)[0]);
    }

    @Test
    public void bankSwitchesOffBehindThePassword() throws Exception {
        open("FG2024000002");
        assertTrue(shows("PCS mode:Peak shaving"));
        passwordGate(R.id.turnRB);
        // the switch dialog exists once the poll has read the control (12459); a tap before that says it failed
        boolean shown = false;
        for (int i = 0; i < 8 && !shown; i++) {
            linkit.findViewById(R.id.turnRB).performClick();
            shown = dialogShows("Bank on/off");
        }
        assertTrue(shown);
        androidx.appcompat.app.AlertDialog onOff = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        onOff.getListView().performItemClick(null, 0, 0);
        onOff.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> register(12460) == 0, 5000));   // the control's low word
    }

    /** The time of a record the inverter holds (BCD yyyyMMddHHmmss from address), as the history shows it. */
    private String recordTime(int address) {
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < 4; i++) t.append(String.format("%04X", register(address + i)));
        return t.substring(0, 4) + "-" + t.substring(4, 6) + "-" + t.substring(6, 8) + " " + t.substring(8, 10) + ":"
                + t.substring(10, 12) + ":" + t.substring(12, 14);
    }

    /** Selects the tab that shows text. */
    private void selectTab(String text) throws InterruptedException {
        assertTrue(text, shows(text));
        View tab = findText(root, text);
        while (!(tab instanceof TabLayout)) tab = (View) tab.getParent();
        for (int i = 0; i < ((TabLayout) tab).getTabCount(); i++) {
            if (text.equals(String.valueOf(((TabLayout) tab).getTabAt(i).getText()))) ((TabLayout) tab).getTabAt(i).select();
        }
        waitFor(() -> false, 400);
    }

    @Test
    public void bankAlarmsChartAndHistoryComeFromTheInverter() throws Exception {
        open("FG2024000002");
        assertTrue(shows("85"));
        // the PCS and BMS alarm words (2624: bit 1, 2625: bit 0)
        linkit.findViewById(R.id.warningIV).performClick();
        assertTrue(shows("Fan fault"));
        selectTab(linkit.getString(R.string.storage_lg_falut));
        assertTrue(shows("Cell over-voltage"));
        linkit.onBackPressed();
        // the chart's totals (total discharge 2571)
        linkit.findViewById(R.id.chartRB).performClick();
        assertTrue(shows(linkit.getString(R.string.common_hour)));
        assertTrue(shows("1410.0"));
        byte[] hours = device.gateway().slave(1).records(10776, 72);   // the hour page's records, 16 bytes each
        int recorded = 0;
        for (int i = 0; i < hours.length; i += 16) recorded += hours[i] != 0 ? 1 : 0;
        assertEquals(recorded, chartPoints());
        linkit.onBackPressed();
        // alarm records (PCS alarm 0 of module 1) and run records
        linkit.findViewById(R.id.historyRB).performClick();
        assertTrue(shows(recordTime(11410)));
        assertTrue(shows(linkit.getString(R.string.storage_module_num) + "\uff1a01"));
        assertTrue(shows("DC over-voltage"));
        // the next page (11415) holds no record: the bank's alarm area is its own, not the PV records'
        String module = linkit.getString(R.string.storage_module_num) + "\uff1a";
        assertTrue(waitFor(() -> ProgramStart.visibleTexts(root).stream().filter(t -> t.startsWith(module)).count() > 1, 8000));
        assertEquals(1, ProgramStart.visibleTexts(root).stream().filter(t -> t.startsWith(module) && !t.equals(module)).count());
        selectTab(linkit.getString(R.string.lcd_running_status));
        assertTrue(shows(recordTime(11138)));
        assertTrue(shows("RS485"));
    }


    /** BankHistoryActivity, which nothing starts, from its registered activity: its two history tabs. */
    @Test
    public void bankHistoryActivityShowsTheAlarmAndRunStatusTabs() throws Exception {
        Activity history = Robolectric.buildActivity(BankHistoryActivity.class).setup().get();
        root = history.getWindow().getDecorView();
        for (int text : new int[]{R.string.lcd_history, R.string.common_alarm, R.string.lcd_running_status}) {
            assertTrue(shows(history.getString(text)));
        }
    }

    @Test
    public void bankRegisterSettingsWriteAValueAndReadItBack() throws Exception {
        open("FG2024000002");
        assertTrue(shows("85"));
        passwordGate(R.id.settingRB);
        tap(linkit.getString(R.string.lcd_read_write_reg));
        tap("Bank settings");
        edit("Max charge power", "200", "12.5");   // 200 kW: above 100 kW
        assertTrue(waitFor(() -> register(12471) == 125, 8000));
        assertTrue(shows("12.5kW"));
        linkit.onBackPressed();
        tap("Inverter");   // its rows read, and its writable ones open their dialogs
        assertTrue(shows("Grid-tied"));
        assertFalse(ProgramStart.visibleTexts(root).contains(linkit.getString(R.string.string_failed)));
        tap("Operating mode");
        assertTrue(ProgramStart.visibleTexts(dialog()).contains("Self-use"));
        ShadowDialog.getLatestDialog().dismiss();
        linkit.onBackPressed();
        tap("Grid limits");
        edit("Grid voltage upper limit", "300", "250");   // 300 V: above 276 V
        assertTrue(waitFor(() -> register(4102) == 2500, 8000));   // one register, as its size of 2 bytes says
    }

    @Test
    public void bankFirmwareChoiceListsTheDownloadedFirmwareOfTheBank() throws Exception {
        // the bank's firmware downloaded from the home's O&M "Firmware"
        Activity firmware = FirmwareTest.fromHome(1, 1);
        FirmwareTest.until(5000, () -> FirmwareTest.shows(firmware, "ESS-10K:dsp"));
        View row = findText(firmware.getWindow().getDecorView(), "ESS-10K:dsp");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        FirmwareTest.until(3000, () -> firmware.findViewById(R.id.releasedContainer) != null
                && firmware.findViewById(R.id.releasedContainer).findViewById(R.id.recyclerView) != null);
        RecyclerView released = firmware.findViewById(R.id.releasedContainer).findViewById(R.id.recyclerView);
        RecyclerView downloaded = firmware.findViewById(R.id.downloadedContainer).findViewById(R.id.recyclerView);
        FirmwareTest.until(3000, () -> released.getAdapter().getItemCount() == 1);
        assertTrue(FirmwareTest.shows(firmware, "V1.0.5"));
        released.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.download_icon_tv).performClick();
        FirmwareTest.until(5000, () -> downloaded.getAdapter().getItemCount() == 1);
        assertEquals(1, downloaded.getAdapter().getItemCount());
        // the bank's settings offer it
        open("FG2024000002");
        assertTrue(shows("85"));
        passwordGate(R.id.settingRB);
        tap(linkit.getString(R.string.common_upgrade_firware));
        assertTrue(shows("Version:V1.0.5"));
        assertTrue(shows("Model:ESS-10K"));
    }
}
