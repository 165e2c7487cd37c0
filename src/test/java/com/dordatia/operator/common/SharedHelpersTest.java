package com.dordatia.operator.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dordatia.operator.util.CommApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules other code rests on: one preference store for both SPUtils, MD5 hex, register hex. */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    @Test
    public void bothSpUtilsShareOneStore() {
        Context context = RuntimeEnvironment.getApplication();
        // BaseActivity writes the token through the operator SPUtils; g3 screens read it.
        SPUtils.put(context, Constant.USER_TOKEN, "t-1");
        assertEquals("t-1", com.dordatia.g3.common.SPUtils.get(context, com.dordatia.g3.common.Constant.USER_TOKEN, ""));
        // DownloadedFirmwareListFragment reads USER_ID straight from the file.
        com.dordatia.g3.common.SPUtils.put(context, Constant.USER_ID, "42");
        assertEquals("42", context.getSharedPreferences("share_data", Context.MODE_PRIVATE)
                .getString(Constant.USER_ID, "INSTALLER"));

        CommonUtil.myLogout(context);
        assertEquals("", SPUtils.get(context, Constant.USER_TOKEN, "x"));
        assertEquals("", com.dordatia.g3.common.SPUtils.get(context, com.dordatia.g3.common.Constant.PASSWORD, "x"));
    }

    @Test
    public void md5IsLowercaseHex() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Util.MD5("123456"));
    }

    @Test
    public void registerHexConversions() {
        assertEquals("07E803050E070900", CommApi.formatHexTimeNum("2024-03-05-14-07-09"));
        assertEquals("FFFFFFFF", CommApi.getHexFromInt(-1, 2));
        assertEquals(-1, CommApi.getIntByHexstr("FFFF"));
        assertEquals(65535, CommApi.getIntByHexstr("0000FFFF"));
    }
}
