package com.dordatia.g3.common;

/** Same hash as the operator MD5Util (32 lowercase hex characters). */
public final class MD5Util {
    private MD5Util() {
    }

    public static String MD5(String s) {
        return com.dordatia.operator.common.MD5Util.MD5(s);
    }
}
