package com.dordatia.operator.mvp.assets_management.powerdetal;

import java.util.Map;

/**
 * Currencies with their rates; the keys are the currency names.
 */
public class CurrencyBean {
    private Map<String, Object> rate;

    public Map<String, Object> getRate() {
        return rate;
    }
}
