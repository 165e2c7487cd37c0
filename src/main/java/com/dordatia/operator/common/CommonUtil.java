package com.dordatia.operator.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers: app language, network state, the in-memory cloud token and local logout.
 */
public final class CommonUtil {
    private static Context appContext;
    private static String token = "";

    private CommonUtil() {
    }

    /** Called once by MyApplication; keeps the application context for getLanguage. */
    public static void initParams(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Language code of the app's current locale ("zh", "en", "pt", ...): that of the application
     * resources once initParams ran, else the default locale.
     */
    public static String getLanguage() {
        Locale locale = null;
        if (appContext != null) {
            Configuration config = appContext.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = config.getLocales().isEmpty() ? null : config.getLocales().get(0);
            } else {
                locale = config.locale;
            }
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale.getLanguage();
    }

    public static boolean languageIsChinese() {
        return "zh".equals(getLanguage());
    }

    /** True when the active network is connected (on API 23+: has the INTERNET capability). */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Formats epoch milliseconds (as StringUtil.formatData returns them) as "yyyy-MM-dd HH:mm:ss". */
    public static String getYearMonthDayTime(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * Decodes the image at path scaled down (by a power of two) to fit 480x800, to keep uploads
     * small. Null when the file cannot be decoded.
     */
    public static Bitmap getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= 480 && options.outHeight / (sample * 2) >= 800) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Sets the token that getStringToken sends; null counts as none. */
    public static void setToken(String userToken) {
        token = userToken == null ? "" : userToken;
    }

    /** Authorization header value for the current token, or "" when there is none. */
    public static String getStringToken() {
        return TextUtils.isEmpty(token) ? "" : BearerUserToken(token);
    }

    public static String BearerUserToken(String userToken) {
        return "Bearer " + userToken;
    }

    /**
     * Local logout: forgets the tokens, user id and saved password (the user name stays for the
     * login form). Posts no event: InstallerMainActivity calls this from its LogoutEventBus handler.
     */
    public static void myLogout(Context context) {
        setToken("");
        SPUtils.put(context, Constant.USER_TOKEN, "");
        SPUtils.put(context, Constant.INSTALLER_TOKEN, "");
        SPUtils.put(context, Constant.SUPER_USER_TOKEN, "");
        SPUtils.put(context, Constant.USER_ID, "");
        SPUtils.put(context, com.dordatia.g3.common.Constant.PASSWORD, "");
    }
}
