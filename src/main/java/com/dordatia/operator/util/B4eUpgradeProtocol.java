package com.dordatia.operator.util;

import com.dordatia.operator.common.Crc16Until;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Firmware transfer to a B4E / FG4E gateway (or through it to inverter LCD / DSP) over LinKIT:
 * the target frame (type 0x0b) names the device model, the IDs, the file and its size; then each
 * 1024-byte part goes as a brief (type 0x0c, "file <length> <index> <crc16>") answered OK, then
 * as its bytes (type 0x0c, no text) answered OK; the end frame (type 0x13) asks the gateway to
 * check and install. The file read by the target frame is kept for the parts.
 */
public final class B4eUpgradeProtocol {

    public static final int PART_SIZE = 1024;
    private static final int TYPE_TARGET = LinKitProtocol.TYPE_UPGRADE_TARGET;
    private static final int TYPE_PART = LinKitProtocol.TYPE_UPGRADE_FILE;
    private static final int TYPE_END = LinKitProtocol.TYPE_UPGRADE_TRANS_END;

    private static byte[] sFile = new byte[0];

    private B4eUpgradeProtocol() {
    }

    /** What to upgrade: model ("CPS-FG4E-US", "InvLCD", "InvDSP"), inverter IDs, file and its MD5. */
    public static class UpgradeTarget {
        private String fileName;
        private String md5;
        private List<?> idList;
        private String filePath;
        private String deviceModel;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public List<?> getIdList() {
            return idList;
        }

        public void setIdList(List<?> idList) {
            this.idList = idList;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }
    }

    private static byte[] readFile(String path) {
        if (path == null) {
            return new byte[0];
        }
        File file = new File(path);
        byte[] data = new byte[(int) Math.max(0, file.length())];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0;
            int read;
            while (off < data.length && (read = in.read(data, off, data.length - off)) > 0) {
                off += read;
            }
            return off == data.length ? data : Arrays.copyOf(data, off);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static String ids(UpgradeTarget target) {
        StringBuilder sb = new StringBuilder();
        if (target.getIdList() != null) {
            for (Object id : target.getIdList()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            }
        }
        return sb.length() == 0 ? "0" : sb.toString();
    }

    private static byte[] text(int type, String text) {
        return LinKitProtocol.frame(type, (text + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /** "ug <model> <ids> <file name> <md5> <size>"; reads the file for the parts. */
    public static byte[] getTargetByte(UpgradeTarget target) {
        sFile = readFile(target.getFilePath());
        return text(TYPE_TARGET, "ug " + target.getDeviceModel() + " " + ids(target) + " " + target.getFileName()
                + " " + target.getMd5() + " " + sFile.length);
    }

    /** The G2 form adds the part count: "ug <model> <ids> <file name> <md5> <size> <parts>". */
    public static byte[] getG2TargetByte(UpgradeTarget target) {
        sFile = readFile(target.getFilePath());
        return text(TYPE_TARGET, "ug " + target.getDeviceModel() + " " + ids(target) + " " + target.getFileName()
                + " " + target.getMd5() + " " + sFile.length + " " + getPackageSize());
    }

    /** Number of parts of the file (1-based indexes run to this). */
    public static int getPackageSize() {
        return (sFile.length + PART_SIZE - 1) / PART_SIZE;
    }

    private static byte[] part(int index) {
        int start = (index - 1) * PART_SIZE;
        if (index < 1 || start >= sFile.length) {
            return new byte[0];
        }
        return Arrays.copyOfRange(sFile, start, Math.min(sFile.length, start + PART_SIZE));
    }

    /** "file <length> <index> <crc16 as 4 lowercase hex>" of part index (1-based). */
    public static byte[] getBinPartDataBrief(int index) {
        byte[] part = part(index);
        return text(TYPE_PART, "file " + part.length + " " + index + " "
                + String.format(Locale.US, "%04x", Crc16Until.getCrc3(part)));
    }

    /** The bytes of part index (1-based). */
    public static byte[] getBinPartData(int index) {
        return LinKitProtocol.frame(TYPE_PART, part(index));
    }

    /** "ugFileTransEnd": every part is on the gateway. */
    public static byte[] sendEndCommand() {
        return text(TYPE_END, "ugFileTransEnd");
    }
}
