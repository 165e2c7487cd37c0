/*
 * Shows a two-tab home screen: an installation grid of device tools that open with no network or
 * token check, and an operation-and-service grid that needs a network connection and a user token.
 * initView wires the tab listener, both grids and the pager. Selecting a tab recolors its custom
 * view and guards the service tab: the user is sent to Wi-Fi settings (request 2001) or to the
 * login screen (request 2002), and the first tab is selected again. onActivityResult resumes those
 * two flows. The logout button and the logout bus event both return to the first tab before
 * signing out.
 */
package com.dordatia.operator.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.operator.Event.LogoutEventBus;
import com.dordatia.operator.R;
import com.dordatia.operator.adapter.ModuleListAdapter;
import com.dordatia.operator.adapter.MyPagerAdapter;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.dialog.LoginErrorHintDialog;
import com.dordatia.operator.management_toolbox.ManagementActivity;
import com.dordatia.operator.mvp.dongle_gateway.DongleGatewayBleListActivity;
import com.dordatia.operator.mvp.download_upgrade_firmware.FirmwareActivity;
import com.dordatia.operator.mvp.installer_upgrade_firmware.InstallerFirmwareActivity;
import com.dordatia.operator.smart_link.ui.scan_ble.CheckBeforeConnectActivity;
import com.dordatia.operator.ui.activity.linkit.LinkitMainActivity;
import com.dordatia.operator.util.Constants;
import com.dordatia.operator.util.SharedPrefUtil;
import com.google.android.material.tabs.TabLayout;
import com.hwangjr.rxbus.annotation.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class InstallerMainActivity extends   BaseActivity{
  /**
   * Kind of tab passed to makeTabView, not a tab index; the installation tab sits at index 0.
   */
  private static final int INSTALLER = 1;
  private TextView logoutTV;
  /**
   * Logout bar, shown only while the operation-and-service tab stays selected; every path that
   * falls back to tab 0 hides it.
   */
  private LinearLayout logOutLL;
  /**
   * Kind of tab for the operation-and-service tab, which sits at pager index 1.
   */
  private static final int MAINTENANCE = 2;

  @BindView(R.id.type_tab_layout)
  TabLayout mTabLayout;
  @BindView(R.id.view_pager)
  ViewPager mViewPaper;
  private  MyPagerAdapter myPagerAdapter;
  /**
   * Cached tab icons, created once in makeTabView; the tab listener tints the same instances, so
   * the cast to VectorDrawableCompat there depends on makeTabView having set these.
   */
  VectorDrawableCompat installerVectorDrawableCompat;
  VectorDrawableCompat maintainVectorDrawableCompat;

  private TextView selectBaseUrlTV;
  private TextView selectLangTV;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_installer);
    // Stores the check-update value under the app-setting key on every launch of this screen.
    SharedPrefUtil.Companion.with(InstallerMainActivity.this).saveEntity(Constants.Companion.getAPP_SETTING(), Constants.Companion.getCHECK_UPDATE());
    // Must run before initView, which uses mTabLayout and mViewPaper right away; without binding
    // those fields are still null.
    ButterKnife.bind(this);
    initView();
  }

  private void initView() {
    logOutLL = findViewById(R.id.logOutLL);
    logoutTV = findViewById(R.id.logoutTV);
    selectBaseUrlTV = findViewById(R.id.selectBaseUrlTV);
    selectLangTV = findViewById(R.id.selectLangTV);

    selectLangTV.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(InstallerMainActivity.this,AppIndexSettingActivity.class));
      }
    });

  logoutTV.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Selecting tab 0 first fires onTabSelected for the installation tab, which also hides the
      // logout bar; the explicit hide covers the case where tab 0 was already selected.
      mTabLayout.getTabAt(0).select();
      logOutLL.setVisibility(View.GONE);
      CommonUtil.myLogout( InstallerMainActivity.this);
    }
  });
    mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // Tabs get their custom views only at the end of initView, so a selection event that comes
        // before that has nothing to recolor.
        if (tab.getCustomView()==null){
          return;
        }
        View view = tab.getCustomView();
        ImageView imageView = view.findViewById(R.id.tab_imageview);
        VectorDrawableCompat drawableCompat = (VectorDrawableCompat) imageView.getDrawable();
        drawableCompat.setTint(getResources().getColor(R.color.colorPrimary));
        TextView textView =view.findViewById(R.id.tab_textview);
        textView.setTextColor(getResources().getColor(R.color.colorPrimary));

        // The service tab is recognised by comparing its label with the main_om_service string, so
        // that label and makeTabView must stay in step.
        if (textView.getText().toString().equals(getString(R.string.main_om_service))){
          logOutLL.setVisibility(View.VISIBLE);
          // Offline: shows the internet hint, whose confirm button opens Wi-Fi settings under
          // request 2001, and then moves back to the installation tab.
          if (!CommonUtil.isNetworkConnected(InstallerMainActivity.this)){
            String errorMsg = getString(R.string.error_msg_need_internet);

            boolean isHaveSureBtn = true;
            new LoginErrorHintDialog(new LoginErrorHintDialog.LoginErrorHintDialogBuilder(
                    InstallerMainActivity.this,
                    errorMsg,
                    isHaveSureBtn,
                    new LoginErrorHintDialog.OnClick() {
                      @Override
                      public void onSure() {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 2001);
                      }
                      @Override
                      public void onCancel() {
                      }
                    }));
            mTabLayout.getTabAt(0).select();
            logOutLL.setVisibility(View.GONE);
          }else {
            // Online but no token: opens the login screen for request 2002 and falls back to tab
            // 0; onActivityResult selects tab 1 again once a token exists, and this check then
            // passes.
            if (TextUtils.isEmpty(getUserToken())) {
              Intent intent = new Intent(InstallerMainActivity.this, MainActivity.class);
              startActivityForResult(intent, 2002);
              mTabLayout.getTabAt(0).select();
              logOutLL.setVisibility(View.GONE);
            }
          }
        }else {
          logOutLL.setVisibility(View.GONE);
        }
      }
      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        if (tab.getCustomView()==null){
          return;
        }
        View view = tab.getCustomView();
        ImageView imageView = view.findViewById(R.id.tab_imageview);
        VectorDrawableCompat drawableCompat = (VectorDrawableCompat) imageView.getDrawable();
        // Unselected tabs go back to black, the same color makeTabView gives the service tab at
        // first.
        drawableCompat.setTint(getResources().getColor(R.color.black));
        TextView textView =view.findViewById(R.id.tab_textview);
        textView.setTextColor(getResources().getColor(R.color.black));
      }
      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    });

    //module
    GridView gridview_1 = (GridView) LayoutInflater.from(this).inflate(R.layout.module_grid, null).findViewById(R.id.gridview);
    // Positions follow the order of arr and of the icon array below, so adding or moving an item
    // means changing all three together.
    gridview_1.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


        switch (position){

          case 0:
            // Positions 0, 2 and 5 all open the same pre-connection check screen with a null
            // second argument.
            CheckBeforeConnectActivity.start(InstallerMainActivity.this,null);

            break;
          case 1:
            connectWifiGateway();

            break;
          case 2:
            CheckBeforeConnectActivity.start(InstallerMainActivity.this,null);

            break;
          case 3:
            connectRename();

            break;
          case 4:
            // Position 4 is the scan-devices item and opens ScanDevicesActivity directly.
            startActivity(new Intent(InstallerMainActivity.this, ScanDevicesActivity.class));
            break;

          case 5:
            CheckBeforeConnectActivity.start(InstallerMainActivity.this,null);
            break;
          case 6:
            startActivity(new Intent(InstallerMainActivity.this, InstallerFirmwareActivity.class));
            break;

        }

      }

    });

    // The label order here gives the click positions above: 0 flex card Ethernet, 1 Wi-Fi gateway,
    // 2 no-LCD inverter, 3 rename dongle, 4 scan devices, 5 Smart Link, 6 firmware.
    String[] arr = {
            getString(R.string.main_flex_card_ethernet),
            getString(R.string.main_wifi_gateway),
            getString(R.string.main_no_lcd_inverter), getString(R.string.main_rename_wifi_dongle), getString(R.string.main_scan_devices), "Smart Link", getString(R.string.common_firmware)};
    // The icon array must have the same length and order as arr: seven entries, one for each
    // label.
    gridview_1.setAdapter(new ModuleListAdapter(this, arr,
            new int[]{
                    R.drawable.ic_flexgateway_2,
                    R.drawable.ic_donglegateway_2,

                    R.drawable.ic_no_lcd_inverter,
                    R.drawable.ic_linkit,
                    R.drawable.ic_scangateway_2,
                    R.drawable.ic_smartlinkicon,
                    R.drawable.ic_dvr_black_24dp,}));

    //module
    GridView gridview_2 = (GridView) LayoutInflater.from(this).inflate(R.layout.module_grid, null).findViewById(R.id.gridview);
    gridview_2.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // Each tap checks the network first and then the token. Unlike the tab guard, it does not
        // change the selected tab; it only shows the hint or opens the login screen.
        if (!CommonUtil.isNetworkConnected(InstallerMainActivity.this)){
          String errorMsg = getString(R.string.error_msg_need_internet);
          boolean isHaveSureBtn = true;
          new LoginErrorHintDialog(new LoginErrorHintDialog.LoginErrorHintDialogBuilder(
                  InstallerMainActivity.this,
                  errorMsg,
                  isHaveSureBtn,
                  new LoginErrorHintDialog.OnClick() {
                    @Override
                    public void onSure() {
                      startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 2001);
                    }
                    @Override
                    public void onCancel() {
                    }
                  }));

        }else {
          if (TextUtils.isEmpty(getUserToken())) {
            Intent intent = new Intent(InstallerMainActivity.this, MainActivity.class);
            startActivityForResult(intent, 2002);

          }else {
            // Position 0 is the portfolio item and opens ManagementActivity; position 1 is the
            // firmware item and opens FirmwareActivity, matching arr_2.
            switch (position) {

              case 0:
                Intent intent = new Intent(InstallerMainActivity.this, ManagementActivity.class);
                startActivity(intent);

                break;
              case 1:
                startActivity(new Intent(InstallerMainActivity.this, FirmwareActivity.class));
                break;

            }
          }
        }

      }

    });

    String[] arr_2 = {
            getString(R.string.ess_my_portfolio),
            getString(R.string.common_firmware)
    };
    gridview_2.setAdapter(new ModuleListAdapter(this, arr_2,
            new int[]{
             R.drawable.ic_work_outline_black_24dp,
            R.drawable.ic_developer_board_black_24dp}));


    // View order sets the pager pages: index 0 is the installation grid and index 1 is the service
    // grid, matching INSTALLER and MAINTENANCE in the custom tabs below.
    List<View> views = new ArrayList<>();
    views.add(gridview_1);
    views.add(gridview_2);
    // The adapter is created only once per activity instance; a repeat call to initView would
    // reuse it together with its first list of views.
    if (myPagerAdapter==null) {
      myPagerAdapter = new MyPagerAdapter(views);
    }
    // The tabs are built from the pager adapter, so getTabAt(0) and getTabAt(1) return tabs only
    // after setAdapter has run.
    mTabLayout.setupWithViewPager(mViewPaper);
    mViewPaper.setAdapter(myPagerAdapter);

    // Custom views are applied last; they supply the icon and label that the tab listener reads
    // and recolors.
    mTabLayout.getTabAt(0).setCustomView(makeTabView(INSTALLER));
    mTabLayout.getTabAt(1).setCustomView(makeTabView(MAINTENANCE));
  }



  private String getConnectWifiSsid() {
    WifiManager wifiManager = (WifiManager) getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    return wifiManager.getConnectionInfo().toString();
  }
  private int[] getIconArray(int array) {
    TypedArray a = getResources().obtainTypedArray(array);
    int[] icon = new int[a.length()];
    for (int i = 0; i < a.length(); i++) {
      icon[i] = a.getResourceId(i, R.drawable.ic_fg4e);
    }
    a.recycle();
    return icon;
  }

  /**
   * Builds a tab view from tab_item. The installation tab starts in the primary color because
   * index 0 is selected first; the service tab starts black. Any other value returns the view with
   * no text or icon set.
   */
  private View makeTabView(int position) {
    View view = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
    TextView tab_textview = view.findViewById(R.id.tab_textview);
    ImageView tab_imageview = view.findViewById(R.id.tab_imageview);

    if (position==INSTALLER) {
      tab_textview.setText(getString(R.string.main_installation));
      tab_textview.setTextColor(getResources().getColor(R.color.colorPrimary));
      // The drawable is created lazily and kept, so later calls reuse and retint the same
      // instance.
      if (installerVectorDrawableCompat == null) {
        installerVectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_installation,getTheme());
      }
      installerVectorDrawableCompat.setTint(getResources().getColor(R.color.colorPrimary));
      tab_imageview.setImageDrawable(installerVectorDrawableCompat);

    } else if (position==MAINTENANCE){
      tab_textview.setText(getString(R.string.main_om_service));
      tab_textview.setTextColor(getResources().getColor(R.color.black));

      if (maintainVectorDrawableCompat == null) {
        maintainVectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_maintain,getTheme());
      }
      maintainVectorDrawableCompat.setTint(getResources().getColor(R.color.black));
      tab_imageview.setImageDrawable(maintainVectorDrawableCompat);
    }
    return view;
  }

  private void connectInverter () {
    Intent intent = new Intent(this, LinkitMainActivity.class);
    intent.putExtra("type", "ONLY_LCDLESS_TYPE");
    intent.putExtra("roleType", 0);
    startActivity(intent);
  }

  private void connectFlexGateway () {
    Intent intent = new Intent(this, LinkitMainActivity.class);
    intent.putExtra("type", "ONLY_B4E_TYPE");
    intent.putExtra("roleType", 0);
    startActivity(intent);
  }

  /**
   * Opens the Bluetooth device list for the Wi-Fi dongle gateway; used by grid position 1.
   */
  private void connectWifiGateway () {
    startActivity(new Intent(this, DongleGatewayBleListActivity.class));
  }

  /**
   * Opens the Linkit screen limited to Linkit-type devices with role type 0; used by grid position
   * 3 (rename dongle).
   */
  private void connectRename() {


    Intent intent = new Intent(this, LinkitMainActivity.class);
    intent.putExtra("type", "ONLY_LINKIT_TYPE");
    intent.putExtra("roleType", 0);
    startActivity(intent);
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Back from Wi-Fi settings: if the device is still offline, the hint is built again and its
    // confirm button reopens settings under 2001. This repeats until a connection exists or the
    // user cancels.
    if (requestCode==2001){
      if (!CommonUtil.isNetworkConnected(InstallerMainActivity.this)){
        String errorMsg = getString(R.string.error_msg_need_internet);

        boolean isHaveSureBtn = true;
        new LoginErrorHintDialog(new LoginErrorHintDialog.LoginErrorHintDialogBuilder(
                InstallerMainActivity.this,
                errorMsg,
                isHaveSureBtn,
                new LoginErrorHintDialog.OnClick() {
                  @Override
                  public void onSure() {
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 2001);
                  }
                  @Override
                  public void onCancel() {

                  }
                }));
      }
    }
    // Only the request code is checked, not the result code; a non-empty token after returning
    // from login is enough to reselect the service tab, and selecting it runs the network and
    // token checks again.
    if (requestCode==2002){
      if (!TextUtils.isEmpty(getUserToken())) {
          mTabLayout.getTabAt(1).select();
      }
    }
  }

  // ----------------------------------LogoutEventBus------------------------------------
  @Subscribe
  public void onEventMainThread(LogoutEventBus event) {
    // Same steps in the same order as the logout button: return to tab 0, hide the logout bar,
    // then sign out.
    mTabLayout.getTabAt(0).select();
    logOutLL.setVisibility(View.GONE);
    CommonUtil.myLogout( InstallerMainActivity.this);
  }
  // ----------------------------------OnEvent-------------------------------------------

  // ----------------------------------AddMethod/Override--------------------------------
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

}
