package com.dordatia.operator.bean;

/**
 * A register write waiting in the send queue: the command, the row it belongs to and the value
 * to show once it is acknowledged (unless needShowSettingValue is off).
 */
public class SendRegisterValueBean {
    private byte[] command;
    private int position;
    private String value;
    private boolean needShowSettingValue = true;

    public SendRegisterValueBean(byte[] command, int position, String value) {
        this.command = command;
        this.position = position;
        this.value = value;
    }

    public byte[] getCommand() {
        return command;
    }

    public int getPosition() {
        return position;
    }

    public String getValue() {
        return value;
    }

    public boolean isNeedShowSettingValue() {
        return needShowSettingValue;
    }

    public SendRegisterValueBean setNeedShowSettingValue(boolean needShowSettingValue) {
        this.needShowSettingValue = needShowSettingValue;
        return this;
    }
}
