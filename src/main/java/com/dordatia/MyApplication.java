/*
 * Application object that starts the app's shared services in a fixed order and holds app-wide
 * state. onCreate sets up charts, locale, crash reporting, the shared Operator, flags read from
 * manifest meta-data, the static instance, Bluetooth, both CommonUtil parameter sets, the protocol
 * source and the stored token. Activities report opening and closing through the activity count,
 * which decides when the connectivity receiver is registered. The saved language choice is applied
 * at start and after every configuration change.
 */
package com.dordatia;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.blankj.utilcode.util.LanguageUtils;
import com.dordatia.operator.bean.LcdLessRegisterConfig;
import com.dordatia.operator.bean.protocol.RegisterGroup;
import com.dordatia.operator.bean.Operator;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.common.Constant;
import com.dordatia.operator.common.SPUtils;
import com.dordatia.operator.db.dao.Protocols;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.receiver.NetWorkStateReceiver;
import com.dordatia.operator.webview.WVJBWebView;
import com.github.mikephil.charting.utils.Utils;
import com.inuker.bluetooth.library.BluetoothContext;
import com.j1adong.library.ui.EmptyView.TEmptyView;
import com.j1adong.library.ui.EmptyView.TViewUtil;
import com.pgyersdk.crash.PgyCrashManager;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.List;
import java.util.Locale;

public class MyApplication extends MultiDexApplication {
    /**
     * Set only in onCreate, so getInstance returns null to any code that runs before that
     * assignment, including the start-up steps placed above it.
     */
    private static MyApplication _instance;

    private NetWorkStateReceiver netWorkStateReceiver;
    /**
     * Activities that called plusActivityCount without a matching minusActivityCount; never drops
     * below zero.
     */
    private int mActivityCount = 0;
    private boolean isSuperUser;
    private boolean testVersion;

    public static MyApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);

        // Built and destroyed at once, before updateLocale runs, so the locale is applied after
        // this construction.
        WVJBWebView webView = new WVJBWebView(this);
        webView.destroy();

        updateLocale();

        PgyCrashManager.register(this);

        operator = new Operator();

        getVersionType();

        _instance = this;
        BluetoothContext.set(this);
        getIsSuperUser();
        CommonUtil.initParams(this);
        com.dordatia.g3.common.CommonUtil.initParams(this);
        // The scan helpers of CommonUtil read the stored protocols through the repository.
        CommonUtil.setProtocolSource(new CommonUtil.ProtocolSource() {
            @Override
            public List<RegisterGroup> takeProtocolGroups(String protocolNumber) {
                LcdLessRegisterConfig content = ProtocolRepository.INSTANCE.takeProtocolContent(protocolNumber);
                return content == null ? null : content.getList();
            }

            @Override
            public Protocols takeProtocol(String protocolNumber) {
                return ProtocolRepository.INSTANCE.takeProtocol(protocolNumber);
            }
        });

        TEmptyView.init(TViewUtil.EmptyViewBuilder.
                getInstance(this).
                setShowText(true).
                setEmptyText("No Data").
                setShowButton(false).
                setShowIcon(true));

        // Restores the session token saved under USER_TOKEN, or the empty default when none is
        // saved.
        CommonUtil.setToken((String) SPUtils.get(this, Constant.USER_TOKEN, ""));

        // Undeliverable RxJava errors are dropped here; with no handler, RxJava hands them to the
        // thread's uncaught-exception handler, which ends the process.
        RxJavaPlugins.setErrorHandler(e -> {});
    }

    private void getIsSuperUser() {
        try {
            ApplicationInfo applicationInfo =
                    MyApplication.this.getPackageManager()
                            .getApplicationInfo(MyApplication.this.getPackageName(), PackageManager.GET_META_DATA);
            // If the package lookup fails, the flag keeps its default of false.
            isSuperUser = applicationInfo.metaData.getBoolean("IS_SUPERUSER");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private Operator operator;

    public Operator getOperator() {
        return operator;
    }

    private void getVersionType() {
        try {
            ApplicationInfo applicationInfo = MyApplication.this.getPackageManager()
                    .getApplicationInfo(MyApplication.this.getPackageName(), PackageManager.GET_META_DATA);
            // A true VERSION_TYPE value marks a test build for isTestVersion; a failed lookup
            // leaves it false.
            testVersion = applicationInfo.metaData.getBoolean("VERSION_TYPE");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public boolean isTestVersion() {
        return testVersion;
    }

    public boolean isSuperUser(){
        return isSuperUser;
    }

    public void unregisterStateReceiver() {
        // Exceptions from unregisterReceiver are swallowed, including the IllegalArgumentException
        // Android throws for a receiver that is not registered. The receiver object is kept for
        // the next registration.
        try {
            if (netWorkStateReceiver != null) {
                unregisterReceiver(netWorkStateReceiver);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 每打开一个activity调用
     */
    public void plusActivityCount() {
        // Only the step from zero to one registers the connectivity receiver, so two open
        // activities register it once. The receiver is created once and reused after later
        // unregistrations.
        if (mActivityCount == 0) {
            if (netWorkStateReceiver == null) {
                netWorkStateReceiver = new NetWorkStateReceiver();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(netWorkStateReceiver, filter);
        }
        mActivityCount++;
    }

    /**
     * 每退出一个activity调用
     */
    public void minusActivityCount() {
        mActivityCount--;
        // Example: counts 2, 1, 0 unregister only on the step to 0; an extra call at 0 stays at 0
        // and unregisters again harmlessly.
        if (mActivityCount < 0) mActivityCount = 0;
        if (mActivityCount == 0) {
            unregisterStateReceiver();
        }
    }

    /**
     * 返回前台界面被激活的数量
     */
    public int getActivityCount() {
        return mActivityCount;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI has left the screen; the stored
        // last_wifi value is then cleared.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            SPUtils.put(MyApplication.this, "last_wifi", "");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate, so classes outside the main dex can be
        // used during start-up.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLocale();
    }


    /**
     * 先取上一次用户手动设置的语言偏好，若没有设置，再取跟随系统语言
     */
    private void updateLocale() {
        // A manual choice under APP_LANGUAGE is converted once, saved as language$country under
        // KEY_LOCALE and removed. Example: en-US gives Locale(en, US), saved as en$US; the next
        // call finds no APP_LANGUAGE and uses LanguageUtils.getAppliedLanguage. An unknown value
        // such as fr-FR gives null, stays stored and changes nothing.
        Locale locale = null;
        String language = com.blankj.utilcode.util.SPUtils.getInstance("fomConnect").getString("APP_LANGUAGE", null);
        if (language == null) {
            locale = LanguageUtils.getAppliedLanguage();
            if (locale == null) {
                locale = null;//依然跟随系统
            }
        } else {
            switch (language) {
                case "zh-CN":
                    locale = new Locale("zh", "CN");
                    break;
                case "en-US":
                    locale = new Locale("en", "US");
                    break;
                case "pt-PT":
                    locale = new Locale("pt", "PT");
                    break;
                default: {
                    locale = null;
                }
            }

            if (locale != null) {
                String finalLanguage = locale.getLanguage();
                String country = locale.getCountry();
                com.blankj.utilcode.util.SPUtils.getInstance("Utils").put("KEY_LOCALE", finalLanguage + "$" + country);
                com.blankj.utilcode.util.SPUtils.getInstance("fomConnect").remove("APP_LANGUAGE");
            }
        }
        // A null locale leaves the app context unchanged, so it follows the system language.
        if (locale != null) {
            LanguageUtils.updateAppContextLanguage(locale, null);
        }
    }

}
