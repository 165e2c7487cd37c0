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

import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.bean.protocol.RegisterGroup;
import com.dordatia.operator.db.dao.Protocols;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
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
    /** The application context given to initParams, or null before it. */
    public static Context getAppContext() {
        return appContext;
    }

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
     * Local logout: forgets the tokens, user id, saved password, role and privileges (the user name stays for the login form). Posts no event: InstallerMainActivity
     * calls this from its LogoutEventBus handler.
     */
    public static void myLogout(Context context) {
        setToken("");
        SPUtils.put(context, Constant.USER_TOKEN, "");
        SPUtils.put(context, Constant.INSTALLER_TOKEN, "");
        SPUtils.put(context, Constant.SUPER_USER_TOKEN, "");
        SPUtils.put(context, Constant.USER_ID, "");
        SPUtils.put(context, com.dordatia.g3.common.Constant.PASSWORD, "");
        // The role and privileges belong to the user who leaves.
        com.dordatia.operator.util.SharedPrefUtil prefs = com.dordatia.operator.util.SharedPrefUtil.Companion.with(context);
        com.dordatia.operator.util.Constants.Companion keys = com.dordatia.operator.util.Constants.Companion;
        prefs.saveEntity(keys.getROLE(), "");
        prefs.saveEntity(keys.getPARENTROLE(), "");
        for (String privilege : new String[]{keys.getExpertReadRegister(), keys.getExpertReadWriteRegister(),
                keys.getLimitedReadRegisters(), keys.getLimitedReadWriteRegisters(), keys.getUpgradeFirmware(),
                keys.getSettingGateway(), keys.getReceiveEvent()}) {
            prefs.saveEntity(privilege, false);
        }
    }

    /**
     * Where the stored protocols are read (ProtocolRepository; MyApplication sets it, so this
     * class needs nothing of the data layer).
     */
    public interface ProtocolSource {
        /** The register groups of the protocol's content, or null when it is not stored. */
        List<RegisterGroup> takeProtocolGroups(String protocolNumber);

        /** The protocol's list entry, or null when it is not stored. */
        Protocols takeProtocol(String protocolNumber);
    }

    private static ProtocolSource protocolSource;

    public static void setProtocolSource(ProtocolSource source) {
        protocolSource = source;
    }

    /** groupType of the registers that newer firmware adds (see ProtocolRepository.useNewRegister). */
    private static final int NEW_REGISTER_GROUP_TYPE = 11;

    /**
     * The register of protocol pId that holds the device model (read during a Modbus-id scan to
     * tell which device answers): the first register tagged or named "model". Null when the
     * protocol is not stored or has no such register.
     */
    public static RegisterBean getModelRegisterBean(Context context, int pId) {
        return findModelRegister(pId, false);
    }

    /** As getModelRegisterBean, but registers of the newer-firmware groups (type 11) come first. */
    public static RegisterBean getNewModelRegisterBean(Context context, int pId) {
        return findModelRegister(pId, true);
    }

    private static RegisterBean findModelRegister(int pId, boolean newFirst) {
        List<RegisterGroup> all = protocolSource == null ? null
                : protocolSource.takeProtocolGroups(String.valueOf(pId));
        if (all == null) {
            return null;
        }
        List<RegisterGroup> groups = new ArrayList<>();
        for (RegisterGroup g : all) {
            if (g != null && (!newFirst || g.getGroupType() == NEW_REGISTER_GROUP_TYPE)) groups.add(g);
        }
        if (newFirst) {
            for (RegisterGroup g : all) {
                if (g != null && g.getGroupType() != NEW_REGISTER_GROUP_TYPE) groups.add(g);
            }
        }
        // A tag names the register exactly; the name is the fallback.
        for (RegisterGroup g : groups) {
            if (g.getTemplateList() == null) continue;
            for (RegisterBean r : g.getTemplateList()) {
                if (r != null && r.getAppFieldTagName() != null
                        && r.getAppFieldTagName().toLowerCase(Locale.US).contains("model")) {
                    return r;
                }
            }
        }
        for (RegisterGroup g : groups) {
            if (g.getTemplateList() == null) continue;
            for (RegisterBean r : g.getTemplateList()) {
                if (r != null && r.getName() != null && r.getName().toLowerCase(Locale.US).contains("model")) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Device type of a stored protocol: 2 inverter, 5 sensor, 6 meter; 0 when the protocol is not
     * stored. The protocol list carries no type field, so the type is read from the protocol's
     * name and models (meters and sensors say so; everything else is an inverter protocol).
     */
    public static int getDeviceTypeByPid(Context context, String protocolNumber) {
        if (protocolNumber == null || protocolSource == null) {
            return 0;
        }
        Protocols protocol = protocolSource.takeProtocol(protocolNumber);
        if (protocol == null) {
            return 0;
        }
        String text = ((protocol.getProtocolName() == null ? "" : protocol.getProtocolName()) + " "
                + (protocol.getDisplayName() == null ? "" : protocol.getDisplayName()) + " "
                + (protocol.getSuitModels() == null ? "" : protocol.getSuitModels())).toLowerCase(Locale.US);
        if (text.contains("meter")) {
            return 6;
        }
        if (text.contains("sensor") || text.contains("irradiance") || text.contains("weather")) {
            return 5;
        }
        return 2;
    }

    /**
     * Keeps the profile (the cloud's user profile result) of the user who just logged in: the
     * user id for the screens and the role for the privilege checks. The profile is read by its
     * field names (userId, role), so any profile bean of the cloud clients fits.
     */
    public static void addUserInfoToDatabase(Context context, Object profile) {
        if (context == null || profile == null) {
            return;
        }
        JsonElement tree = new Gson().toJsonTree(profile);
        if (!tree.isJsonObject()) {
            return;
        }
        JsonObject json = tree.getAsJsonObject();
        String userId = string(json, "userId");
        String role = string(json, "role");
        SPUtils.put(context, Constant.USER_ID, userId == null ? "" : userId);
        if (role != null) {
            com.dordatia.operator.util.SharedPrefUtil.Companion.with(context)
                    .saveEntity(com.dordatia.operator.util.Constants.Companion.getROLE(), role);
        }
    }

    private static String string(JsonObject json, String name) {
        JsonElement e = json.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /**
     * A copy of the list whose elements share nothing with the original (they are copied through
     * Java serialization, so they must be Serializable). Null gives null; a failed copy gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> deepCopy(List<T> src) {
        if (src == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new ArrayList<>(src));
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return (List<T>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
