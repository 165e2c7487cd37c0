package com.dordatia.operator.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dordatia.operator.StaticCache;
import com.dordatia.operator.bean.CountryTimeDataBean;
import com.dordatia.operator.bean.NewTimeZoneListBean;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.mvp.data.model.CountryAndTimezoneInfo;
import com.dordatia.operator.mvp.data.model.CountryData;
import com.dordatia.operator.mvp.data.model.TimeZoneData;

import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Small view and text helpers of the gateway screens, and the country / time-zone lists of the sites. */
public final class AppUtils {
    /** Optional scheme, then a dotted host name or IPv4 address, optional port and path. */
    private static final Pattern URL = Pattern.compile(
            "^([a-zA-Z][a-zA-Z0-9+.-]*://)?([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+"
                    + "[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?(:\\d{1,5})?(/\\S*)?$");

    private AppUtils() {
    }

    /** Device reply bytes as text (UTF-8); null gives "". */
    public static String onChangeString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /** Hides the soft keyboard shown for the view's window; a null view does nothing. */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Server address check, e.g. "mqtt.example.com", "tcp://10.0.0.2:1883". */
    public static boolean isURL(String s) {
        return s != null && URL.matcher(s.trim()).matches();
    }

    /**
     * The countries and time zones synchronised from the cloud (StaticCache), in the cloud's
     * order; empty lists before the first sync. The context is not needed (kept for the callers).
     */
    public static CountryTimeDataBean getCountryTimeDataInfo(Context context) {
        CountryTimeDataBean bean = new CountryTimeDataBean();
        CountryAndTimezoneInfo info = StaticCache.INSTANCE.getCountryAndTimezone();
        if (info == null) {
            return bean;
        }
        if (info.getCountryData() != null) {
            for (CountryData c : info.getCountryData()) {
                if (c != null) {
                    bean.getCountryData().add(new CountryTimeDataBean.CountryDataBean(
                            c.getCountryCN(), c.getCountryEN(), c.getCountryValue() == null ? null : String.valueOf(c.getCountryValue()), c.getRateName()));
                }
            }
        }
        if (info.getTimeZoneData() != null) {
            for (TimeZoneData z : info.getTimeZoneData()) {
                if (z != null) {
                    bean.getTimeZoneData().add(new NewTimeZoneListBean(z.getKeyCN(), z.getKeyEN(), z.getValue()));
                }
            }
        }
        return bean;
    }

    /** As getCountryTimeDataInfo, with the countries sorted by their name in the app's language. */
    public static CountryTimeDataBean getOrderedCountryInfo() {
        CountryTimeDataBean bean = getCountryTimeDataInfo(null);
        final boolean chinese = CommonUtil.languageIsChinese();
        final Collator collator = Collator.getInstance(chinese ? Locale.CHINESE : Locale.ENGLISH);
        Collections.sort(bean.getCountryData(), (a, b) -> collator.compare(
                nonNull(chinese ? a.getCountryCN() : a.getCountryEN()),
                nonNull(chinese ? b.getCountryCN() : b.getCountryEN())));
        return bean;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** The country stored on a site as countryValue, or a plain one (rate "1") when it is unknown. */
    public static CountryTimeDataBean.CountryDataBean onCheckCountryInfo(Context context,
            List<CountryTimeDataBean.CountryDataBean> list, String countryValue) {
        if (list != null && countryValue != null) {
            for (CountryTimeDataBean.CountryDataBean c : list) {
                if (countryValue.equals(c.getCountryValue())) {
                    return c;
                }
            }
        }
        return new CountryTimeDataBean.CountryDataBean(countryValue, countryValue, countryValue, "");
    }

    /** Name (in the app's language) of the country stored as countryValue; the value itself when unknown. */
    public static String onCheckCountry(Context context, List<CountryTimeDataBean.CountryDataBean> list, String countryValue) {
        if (list != null && countryValue != null) {
            for (CountryTimeDataBean.CountryDataBean c : list) {
                if (countryValue.equals(c.getCountryValue())) {
                    return CommonUtil.languageIsChinese() ? c.getCountryCN() : c.getCountryEN();
                }
            }
        }
        return countryValue == null ? "" : countryValue;
    }

    /** Label (in the app's language) of the time zone stored as value; the value itself when unknown. */
    public static String onCheckTimeZone(Context context, List<NewTimeZoneListBean> list, String value) {
        if (list != null && value != null) {
            for (NewTimeZoneListBean z : list) {
                if (value.equals(z.getValue())) {
                    return CommonUtil.languageIsChinese() ? z.getKey_CN() : z.getKey_EN();
                }
            }
        }
        return value == null ? "" : value;
    }

    /** The time-zone labels in the app's language, in the order of getCountryTimeDataInfo's zones. */
    public static List<String> onCheckTimeZoneList(Context context) {
        boolean chinese = CommonUtil.languageIsChinese();
        List<String> labels = new ArrayList<>();
        for (NewTimeZoneListBean z : getCountryTimeDataInfo(context).getTimeZoneData()) {
            labels.add(chinese ? z.getKey_CN() : z.getKey_EN());
        }
        return labels;
    }
}
