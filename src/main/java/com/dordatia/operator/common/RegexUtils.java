package com.dordatia.operator.common;

import java.util.regex.Pattern;

/** Input checks of the forms. */
public final class RegexUtils {
    /** name@domain.tld, the same rule as the login form. */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    private RegexUtils() {
    }

    public static boolean isEmail(CharSequence input) {
        return input != null && EMAIL.matcher(input.toString().trim()).matches();
    }
}
