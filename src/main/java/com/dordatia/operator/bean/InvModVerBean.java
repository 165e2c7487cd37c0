/*
 * Serializable, so it can be passed as a Bundle extra. Both versions are strings, null until they
 * are set or given to the two-arg constructor.
 */
package com.dordatia.operator.bean;

import java.io.Serializable;

/** Firmware versions of an inverter's modules: LCD and DSP. */
public class InvModVerBean implements Serializable {
    private String lcdver;
    private String dspver;

    public InvModVerBean() {
    }

    public InvModVerBean(String lcdver, String dspver) {
        this.lcdver = lcdver;
        this.dspver = dspver;
    }

    public String getLcdver() {
        return lcdver;
    }

    public void setLcdver(String lcdver) {
        this.lcdver = lcdver;
    }

    public String getDspver() {
        return dspver;
    }

    public void setDspver(String dspver) {
        this.dspver = dspver;
    }
}
