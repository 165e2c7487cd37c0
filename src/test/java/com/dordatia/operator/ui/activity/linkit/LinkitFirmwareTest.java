package com.dordatia.operator.ui.activity.linkit;

import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.click;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.clickText;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.open;
import static com.dordatia.operator.ui.activity.linkit.FlexGatewayTest.shows;
import static com.dordatia.ProgramStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import com.dordatia.ProgramStart;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitFirmwareBean;
import com.dordatia.operator.db.dao.FirmwareInfo;
import com.dordatia.operator.mvp.data.repository.local_repository.FirmwareRepository;
import com.dordatia.operator.mvp.linkit.upgrade.linkit.LinkitUpgradeFragment;
import com.dordatia.operator.ui.fragment.linkit.AutoLinkitUpgradingStatusFragment;
import com.dordatia.stubs.cloud.CloudServer;
import com.dordatia.stubs.device.DeviceServer;
import com.dordatia.stubs.device.Gateway;
import android.os.Environment;
import android.os.Looper;
import com.dordatia.operator.ui.fragment.NewConfigurationUpdateFragment;
import com.dordatia.operator.ui.fragment.linkit.B4eUpgradeFragment;
import com.dordatia.operator.ui.fragment.linkit.GTwoB4eUpgradeFragment;
import com.dordatia.operator.ui.fragment.linkit.LinkitFirmwareLinkitUpgradingStatusFragment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import me.yokeyword.fragmentation.SupportFragment;
import java.util.zip.CRC32;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Firmware over LinKIT against the device stand-in: the Flex gateway's own firmware from its more
 * menu (LinkitMainActivity started with ONLY_B4E_TYPE, as InstallerMainActivity.connectFlexGateway
 * would), sent in 1024-byte parts from the downloaded list.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkitFirmwareTest {
    private DeviceServer device;

    @Before
    public void startDevice() throws Exception {
        device = new DeviceServer(Gateway.seeded());
        System.setProperty("device.host", "127.0.0.1");
        System.setProperty("device.port", String.valueOf(device.start(0)));
    }

    @After
    public void stopDevice() throws InterruptedException {
        ProgramStart.stopDevice(device);
    }

    /** A firmware file as the firmware screens' download stores it (file and record, user INSTALLER). */
    public static FirmwareInfo downloaded(String hardwareModel, String module, String fileName, String version,
                                          String productCode, String parameter, int size) {
        byte[] bytes = new byte[size];
        byte[] name = fileName.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (name[i % name.length] + i / name.length);
        }
        CRC32 crc = new CRC32();
        crc.update(bytes);
        FirmwareInfo info = new FirmwareInfo();
        info.setCrc32(Long.toHexString(crc.getValue()));
        try {
            info.setMd5(String.format("%032x", new java.math.BigInteger(1,
                    java.security.MessageDigest.getInstance("MD5").digest(bytes))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        info.setFileName(fileName);
        info.setHardwareModel(hardwareModel);
        info.setModule(module);
        info.setFirmwareVersion(version);
        info.setProductCode(productCode);
        info.setFirmwareParameter(parameter);
        info.setSetUp(true);
        info.setUploadAt("2024-05-02T10:00:00.000+0000");
        info.setLocalPath(FirmwareRepository.INSTANCE.saveFirmware(info, bytes, "INSTALLER"));
        FirmwareRepository.INSTANCE.saveFirmwareInfo("INSTALLER", info);
        return info;
    }

    /** The downloaded file copied where the older upgrade pages read it (folder/<id>). */
    private static void placed(FirmwareInfo info, File folder) throws java.io.IOException {
        folder.mkdirs();
        Files.copy(new File(info.getLocalPath()).toPath(), new File(folder, info.get_id()).toPath());
    }

    /** Whether a shown dialog's texts contain this text. */
    private static boolean dialogHas(String text) throws InterruptedException {
        return waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && ProgramStart.visibleTexts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text))));
    }

    /** The more menu's firmware upgrade, the firmware picked from the downloaded list, started. */
    private LinkitMainActivity upgradeWith(String version) throws InterruptedException {
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        click(fg, R.id.moreTV);
        clickText(fg, fg.getString(R.string.common_upgrade_firware));
        clickText(fg, "Version:" + version);
        click(fg, R.id.start_upgrade_tv);
        // the gateway's firmware (the seed's V1.2.3) asks for the Ethernet cable to be unplugged first
        assertTrue(dialogHas(fg.getString(R.string.disconnect_ethernet_cable)));
        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.linkitDialogOkTv).performClick();
        return fg;
    }

    @Test
    public void gatewayFirmwareIsSentInPartsAndTheGatewayRestartsIntoIt() throws Exception {
        downloaded("FG4C", "main", "fg4c_v1.6.2.bin", "V1.6.2", "FG", "", 2500);
        LinkitMainActivity fg = upgradeWith("V1.6.2");
        assertTrue(dialogHas("All device upgrade finished"));
        // connected again, the console shows the gateway's new firmware
        LinkitMainActivity again = open("ONLY_B4E_TYPE");
        assertTrue(shows(again, "V1.6.2"));
    }

    @Test
    public void aFileForAnotherModelIsRefusedByTheGateway() throws Exception {
        downloaded("FG4C", "main", "sun5k_v2.0.3.bin", "V2.0.3", "SUN", "", 1500);
        LinkitMainActivity fg = upgradeWith("V2.0.3");
        assertTrue(dialogHas(fg.getString(R.string.common_firmware_upgrade_fail)));
    }

    @Test
    public void daisyChainInvertersOfTheFilesModelTakeItByBroadcast() throws Exception {
        // the program's start syncs the protocols, whose model register the scan reads
        CloudServer cloud = ProgramStart.startCloud();
        try {
            ProgramStart.online(true);
            ProgramStart.follow(ProgramStart.launch(), 3000);
            downloaded("SUN-5K", "DSP", "sun5k_dsp_v2.9.bin", "V2.9", "0002", "", 3000);
            LinkitMainActivity fg = open("ONLY_B4E_TYPE");
            assertTrue(shows(fg, "Online"));
            click(fg, R.id.scanTV);
            assertTrue(shows(fg, "ID3"));
            assertTrue(shows(fg, fg.getString(R.string.fgmain_scan_daisy_chain)));
            click(fg, R.id.scanResultTV);
            clickText(fg, "2");
            assertTrue(shows(fg, "Modbus ID: 2"));
            // the inverter page's firmware tab: the downloaded files of its model
            fg.findViewById(R.id.rightRB).performClick();
            clickText(fg, "Version:V2.9");
            click(fg, R.id.start_upgrade_tv);
            // the gateway's inverters by model: both SUN-5K (IDs 1 and 2) are picked
            assertTrue(shows(fg, "\u2713"));
            click(fg, R.id.startUpgrade);
            ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
            assertTrue(dialogHas("All device upgrade finished"));
            // the two inverters restarted into DSP 2.9; the storage inverter kept its own
            assertEquals(0x0209, device.gateway().slave(2).read(4, 2564, 1)[0]);
            assertEquals(0x0105, device.gateway().slave(3).read(4, 2564, 1)[0]);
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void linkitDongleFirmwareIsUploadedPacketByPacket() throws Exception {
        FirmwareInfo file = downloaded("LinKIT", "main", "linkit_v3.1.bin", "V3.1", "LK", "", 700);
        LinkitMainActivity linkit = open("ONLY_LINKIT_TYPE");
        assertTrue(waitFor(() -> linkit.getTopFragment() != null));
        // nothing in the app starts the dongle's upgrade page: it is started on the dongle's host
        ((SupportFragment) linkit.getTopFragment()).start(LinkitUpgradeFragment.newInstance(file.get_id(), "V1.2.3"));
        // "ugE 700", then "bin" packets of 256, 256 and 188 bytes, then "ugD"
        assertTrue(dialogHas(linkit.getString(R.string.common_firmware_upgrade_success)));
    }

    @Test
    public void linkitDongleFirmwareIsUploadedFromItsFolder() throws Exception {
        // the file where the page reads it (filesDir/LINKIT/<id>)
        java.io.File folder = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "LINKIT");
        folder.mkdirs();
        byte[] image = new byte[700];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        java.nio.file.Files.write(new java.io.File(folder, "lk31").toPath(), image);
        LinkitMainActivity linkit = open("ONLY_LINKIT_TYPE");
        assertTrue(waitFor(() -> linkit.getTopFragment() != null));
        // nothing in the app starts this page either
        ((SupportFragment) linkit.getTopFragment()).start(AutoLinkitUpgradingStatusFragment.newInstance(
                new LinkitFirmwareBean("lk31", "linkit_v3.1.bin", "V3.1")));
        // "ugE 700", the "bin" packets in order, "ugD"
        assertTrue(shows(linkit, "2. Execute succeed"));
    }

    /**
     * An older gateway upgrade page (started by nothing) started on the console: the cable question
     * answered, "ug CPS-FG4E-US 0 <file> <md5> <size> [<parts>]", the parts, "ugFileTransEnd" and the
     * pushed result; connected again, the console shows the version.
     */
    private static void gatewayTakes(LinkitMainActivity fg, SupportFragment page, String version) throws Exception {
        startPastTheCableQuestion(fg, page);
        assertTrue(dialogHas(fg.getString(R.string.connect_will_disconnect)));
        assertTrue(shows(open("ONLY_B4E_TYPE"), version));
    }

    /** The upgrade page started on the console, its question about the Ethernet cable answered. */
    private static void startPastTheCableQuestion(LinkitMainActivity fg, SupportFragment page) throws Exception {
        ((SupportFragment) fg.getTopFragment()).start(page);
        assertTrue(dialogHas(fg.getString(R.string.disconnect_ethernet_cable)));
        ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
    }

    @Test
    public void b4eUpgradeSendsTheGatewayFirmwareWithItsMd5() throws Exception {
        FirmwareInfo file = downloaded("FG4E", "FG4E", "fg4e_v1.7.0.bin", "V1.7.0", "FG", "", 2500);
        placed(file, new File(RuntimeEnvironment.getApplication().getFilesDir(), "B4E"));
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        gatewayTakes(fg, B4eUpgradeFragment.newInstance(file), "V1.7.0");
    }

    @Test
    public void quittingTheB4eUpgradeRightAfterItsResultLeavesNoSuccessDialogDue() throws Exception {
        FirmwareInfo file = downloaded("FG4E", "FG4E", "fg4e_v1.7.2.bin", "V1.7.2", "FG", "", 2500);
        placed(file, new File(RuntimeEnvironment.getApplication().getFilesDir(), "B4E"));
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        startPastTheCableQuestion(fg, B4eUpgradeFragment.newInstance(file));
        // the pushed result is shown; its success dialog falls due 2 s later
        assertTrue(shows(fg, "Execute Finished"));
        clickText(fg, fg.getString(R.string.string_quit));
        ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
        // the page is gone by then: the due dialog neither throws nor shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String due = fg.getString(R.string.connect_will_disconnect);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && ProgramStart.visibleTexts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(due))));
    }

    @Test
    public void g2UpgradeSendsTheGatewayFirmwareWithItsPartCount() throws Exception {
        CloudServer cloud = ProgramStart.startCloud();
        try {
            device.gateway().setModel("FlexGateway-G2");
            FirmwareInfo file = downloaded("FG4E", "FG4E", "fg4e_v1.7.1.bin", "V1.7.1", "FG", "", 3000);
            file.setDisplayName("FG4E Flex Gateway");
            placed(file, new File(Environment.getExternalStorageDirectory(), "Dordatia/operator/linkit"));
            LinkitMainActivity fg = open("ONLY_B4E_TYPE");
            assertTrue(shows(fg, "Activated"));
            gatewayTakes(fg, GTwoB4eUpgradeFragment.newInstance(file), "V1.7.1");
        } finally {
            cloud.stop();
        }
    }

    /** The host opened with this start type, then a page nothing in the app starts, started on it. */
    private static LinkitMainActivity startedOn(String type, SupportFragment page) throws InterruptedException {
        LinkitMainActivity host = open(type);
        assertTrue(waitFor(() -> host.getTopFragment() != null));
        ((SupportFragment) host.getTopFragment()).start(page);
        return host;
    }

    @Test
    public void linkitDongleFirmwareIsSentWithItsUpgradingStatus() throws Exception {
        FirmwareInfo file = downloaded("LinKIT", "main", "linkit_v3.2.bin", "V3.2", "FG", "", 1500);
        LinkitMainActivity linkit = startedOn("ONLY_LINKIT_TYPE", LinkitFirmwareLinkitUpgradingStatusFragment.newInstance(file));
        assertTrue(shows(linkit, "From V1.2.3"));
        // "ug main <file> <crc32> 1500 FG", two "file" briefs and parts, "ugFileTransEnd", the pushed result
        assertTrue(waitFor(() -> ProgramStart.visibleTexts(linkit.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.contains("All device upgrade"))));
        // connected again, the dongle reports the new version
        LinkitMainActivity again = startedOn("ONLY_LINKIT_TYPE", LinkitFirmwareLinkitUpgradingStatusFragment.newInstance(file));
        assertTrue(shows(again, "From V3.2"));
    }

    @Test
    public void configurationUpdateFindsTheGatewaysFirmwareAndSendsIt() throws Exception {
        downloaded("CPS-FG4E-US", "main", "fg4e_v1.8.0.bin", "V1.8.0", "FG", "", 2000);
        LinkitMainActivity fg = open("ONLY_B4E_TYPE");
        assertTrue(shows(fg, "Online"));
        // nothing in the app starts this page: it is started on the Flex gateway's host
        ((SupportFragment) fg.getTopFragment()).start(new NewConfigurationUpdateFragment());
        // the latest downloaded firmware of the model this gateway's portal takes
        assertTrue(shows(fg, String.format(fg.getString(R.string.new_configuration_update_mode), "CPS-FG4E-US")));
        assertTrue(shows(fg, "fg4e_v1.8.0.bin"));
        click(fg, R.id.startTV);
        assertTrue(dialogHas(fg.getString(R.string.disconnect_ethernet_cable)));
        ShadowDialog.getLatestDialog().findViewById(R.id.linkitDialogOkTv).performClick();
        assertTrue(dialogHas("All device upgrade finished"));
        LinkitMainActivity again = open("ONLY_B4E_TYPE");
        assertTrue(shows(again, "V1.8.0"));
    }
}
