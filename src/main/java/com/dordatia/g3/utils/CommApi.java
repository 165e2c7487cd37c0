package com.dordatia.g3.utils;

/** Site-owner name for the hex helper of the operator CommApi. */
public final class CommApi {
    private CommApi() {
    }

    /** Hex text to bytes, two characters a byte; null gives no bytes. */
    public static byte[] hexStrtoBytes(String hex) {
        return com.dordatia.operator.util.CommApi.hexStrtoBytes(hex);
    }
}
