/*
 * Holds the second header block of a bank screen as strings and turns some fields into display
 * text. Numeric getters return "0" when a value is null or empty. The running state is stored
 * either raw or mapped through string resources by the Context overload. The mode is kept as a
 * code and mapped to an abbreviation on each getMode call.
 */
package com.dordatia.operator.bean;

import android.content.Context;

import com.dordatia.operator.R;

public class NewBankHeadTwoBean {
    /**
     * 头部第二数据集-soc
     */
    private String soc;
    /**
     * 头部第二数据集-sohMin
     */
    private String sohMin;
    /**
     * 头部第二数据集-socMin
     */
    private String socMin;
    /**
     * 头部第二数据集-sohMax
     */
    private String sohMax;
    /**
     * 头部第二数据集-socMax
     */
    private String socMax;
    /**
     * 头部第二数据集-ratedCharge
     */
    private String ratedCharge;
    /**
     * 头部第二数据集-ratedDischarge
     */
    private String ratedDischarge;
    /**
     * 头部第二数据集-running
     */
    private String running;
    /**
     * 头部第二数据集-mode
     */
    private String mode;
    /**
     * 机架状态
     * */
    private String deviceState;

    /**
     * Stores the text unchanged. getRunning returns whatever either setter last wrote.
     */
    public void setRunning(String running) {
        this.running = running;
    }

    /**
     * Unlike the numeric getters, this has no default and may return null.
     */
    public String getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public String getRunning() {
        return running;
    }

    /**
     * Converts a numeric status code into localized text using the caller's Context.
     */
    public void setRunning(String running, Context context) {

        // Integer.parseInt throws NumberFormatException for null or non-numeric input. Codes 2 and
        // 4, and any other unlisted code, fall to the default and give "".
        switch (Integer.parseInt(running)){
            case 0:
                this.running = context.getString(R.string.new_bank_main_status_initialing);
                break;
            case 1:
                this.running = context.getString(R.string.new_bank_main_status_stop);
                break;
            case 3:
                this.running = context.getString(R.string.new_bank_main_status_run);
                break;
            case 5:
                this.running = context.getString(R.string.new_bank_main_status_fault);
                break;
            default:
                this.running = "";
        }
    }

    /**
     * Maps the stored code on every call, so the field keeps the raw code. For example "5" returns
     * "PFP", while null or an unlisted code such as "7" returns "".
     */
    public String getMode() {
        if (mode == null)
        {
            return "";
        }
        switch (mode){
            case "0":
                return "LVRT";
            case "6":
                return "AI";
            case "1":
                return "HVRT";
            case "5":
                return "PFP";
            case "2":
                return "FW";
            case "3":
                return "VW";
            case "4":
                return "QU";
        }
        return "";
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getSoc() {
        // A null or empty soc reads as "0", the same rule every numeric getter below follows.
        return (soc == null || soc.length() == 0 ) ? "0" : soc;
    }

    public void setSoc(String soc) {
        this.soc = soc;
    }

    public String getSohMin() {
        return (sohMin == null || sohMin.length() == 0 ) ? "0" : sohMin;
    }

    public void setSohMin(String sohMin) {
        this.sohMin = sohMin;
    }

    public String getSocMin() {
        return (socMin == null || socMin.length() == 0 ) ? "0" : socMin;
    }

    public void setSocMin(String socMin) {
        this.socMin = socMin;
    }

    public String getSohMax() {
        return (sohMax == null || sohMax.length() == 0 ) ? "0" : sohMax;
    }

    public void setSohMax(String sohMax) {
        this.sohMax = sohMax;
    }

    public String getSocMax() {
        return (socMax == null || socMax.length() == 0 ) ? "0" : socMax;
    }

    public void setSocMax(String socMax) {
        this.socMax = socMax;
    }

    public String getRatedCharge() {
        return (ratedCharge == null || ratedCharge.length() == 0 ) ? "0" : ratedCharge;
    }

    public void setRatedCharge(String ratedCharge) {
        this.ratedCharge = ratedCharge;
    }

    public String getRatedDischarge() {
        return (ratedDischarge == null || ratedDischarge.length() == 0 ) ? "0" : ratedDischarge;
    }

    public void setRatedDischarge(String ratedDischarge) {
        this.ratedDischarge = ratedDischarge;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so unset values appear as null and mode shows its code rather
        // than the abbreviation. deviceState is left out.
        return "NewBankHeadTwoBean{" +
                "soc='" + soc + '\'' +
                ", sohMin='" + sohMin + '\'' +
                ", socMin='" + socMin + '\'' +
                ", sohMax='" + sohMax + '\'' +
                ", socMax='" + socMax + '\'' +
                ", ratedCharge='" + ratedCharge + '\'' +
                ", ratedDischarge='" + ratedDischarge + '\'' +
                ", running='" + running + '\'' +
                ", mode='" + mode + '\'' +
                '}';
    }
}
