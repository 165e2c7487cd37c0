/*
 * Lets the user move a site's location on a Google map and save it. The site arrives as the "site"
 * intent extra, and the map opens on its stored coordinates with a red marker. Whenever the camera
 * moves, the marker jumps to the camera's centre and a reverse-geocoded address fills the edit
 * field, so the saved point is always the map centre. Buttons move the camera to the device
 * location, to a typed address, or back to the stored point. Saving from the toolbar goes through
 * a confirm dialog and hands the site id, address and marker coordinates to the presenter, whose
 * success callback sets result 2033 and closes the screen.
 */
package com.dordatia.operator.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.g3.bean.site.NewSiteListBean;
import com.dordatia.operator.R;
import com.dordatia.operator.presenter.MySiteGoogleMapsPresenter;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.view.MySiteGoogleMapsView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MySiteGoogleMapsActivity extends BaseActivity implements OnMapReadyCallback,
        MySiteGoogleMapsView, View.OnClickListener {
    private SupportMapFragment mapFragment;
    private MyToolBar mToolbar;
    private TextView pinMyLocationTV, gotoGpsTV,resetTV;
    private GoogleMap myGoogleMap;
    private Location myLocation;
    private Marker myGoogleMapMarker;
    private EditText addressContentET;
    private MySiteGoogleMapsPresenter presenter;
    private NewSiteListBean.SiteInformations bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_site_google_map);
        // bean is read by onMapReady and by reset, so it must be set before getMapAsync is called
        // in initView.
        bean = (NewSiteListBean.SiteInformations) getIntent().getSerializableExtra("site");
        initView();
    }

    private void initView() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        mToolbar = findViewById(com.zeninfor.operator.googleMapChint.R.id.toolbar);
        pinMyLocationTV = findViewById(R.id.pinMyLocationTV);
        gotoGpsTV = findViewById(R.id.gotoGpsTV);
        resetTV = findViewById(R.id.resetTV);
        addressContentET = findViewById(R.id.address_edit_view);
        initToolbar();
        //判断是否打开了Gps
        if (!isGpsOPen()) {
            showGpsOpenDialog();
        }
        pinMyLocationTV.setOnClickListener(this);
        gotoGpsTV.setOnClickListener(this);
        resetTV.setOnClickListener(this);
        mapFragment.getMapAsync(this);
        presenter = new MySiteGoogleMapsPresenter(this);
        // The presenter gets the view attached here and detached in onDestroy, so its callbacks
        // reach only a live activity.
        presenter.attachView(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pinMyLocationTV:
                //判断是否打开了Gps
                if (isGpsOPen()) {
                    // myLocation is filled only by the location-change listener set in onMapReady,
                    // so until the first fix arrives this tap does nothing.
                    if (myLocation == null) {
                        return;
                    }
                    LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                    myGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                    myGoogleMapMarker.setPosition(latLng);
                    myGoogleMapMarker.showInfoWindow();
                } else {
                    showGpsOpenDialog();
                }
                break;
            case R.id.gotoGpsTV:
                // Forward-geocodes the typed text, takes at most the first match, and centres the
                // map there at zoom 15.
                String addressName = addressContentET.getText().toString();
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> addressList = new ArrayList<>();
                try {
                    // An IOException leaves the list empty, so the size check below skips the
                    // camera move rather than failing.
                    addressList.addAll(geocoder.getFromLocationName(addressName, 1));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (addressList.size() > 0 && myGoogleMap != null) {
                    LatLng latLng = new LatLng(addressList.get(0).getLatitude(), addressList.get(0).getLongitude());
                    // Moving the camera fires the camera-change listener, which reverse-geocodes
                    // the new centre and may overwrite the text the user typed.
                    myGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                    myGoogleMapMarker.setPosition(latLng);
                    myGoogleMapMarker.showInfoWindow();
                }
                break;
            case R.id.resetTV:
                // Reset returns to the coordinates the site came with. Any exception, for example
                // a map that is not ready yet, is swallowed and the tap does nothing.
                try {
                    double longitude = bean.getLatitudeLongitude().getLongitude();
                    double latitude = bean.getLatitudeLongitude().getLatitude();
                    LatLng latLng = new LatLng(latitude, longitude);
                    myGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                    myGoogleMapMarker.setPosition(latLng);
                    myGoogleMapMarker.showInfoWindow();
                }catch (Exception e){
                }
                break;
        }
    }

    private void initToolbar() {
        mToolbar.setTvCenter(getString(R.string.sitemap_location));
        mToolbar.setLeftBackIcon();
        mToolbar.setRightText(getString(R.string.common_save));
        mToolbar.setOnPositionClickListener(new MyToolBar.OnPositionClickListener() {
            @Override
            public void onPositionClick(View v, int position) {
                // 0: left back icon, 2: right text
                if (position == 0) {
                    finish();
                } else if (2 == position) {
                    final LinkitDialog linkitDialog = new LinkitDialog(MySiteGoogleMapsActivity.this);
                    linkitDialog.setTitleIcon(getString(R.string.fa_warn));
                    linkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                        @Override
                        public void onClick() {
                            String addressContent=addressContentET.getText().toString();
                            // The marker exists only after onMapReady, so a confirm before the map
                            // loads saves nothing.
                            if (myGoogleMapMarker == null) {
                                return;
                            }
                            double latitude = myGoogleMapMarker.getPosition().latitude;
                            double Longitude = myGoogleMapMarker.getPosition().longitude;
                            // An empty address blocks the save with a toast. The coordinates alone
                            // are never sent.
                            if(TextUtils.isEmpty(addressContent)){
                                showToast(getString(R.string.enter_address_manually));
                            }else {
                                presenter.updateAddressInfo(bean.getId(),addressContent,latitude,Longitude);
                            }

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    linkitDialog.setContent(getString(R.string.sitemap_saveLocation));
                    linkitDialog.setOnCancelListener();
                    linkitDialog.showMyDialog();
                }
            }
        });
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        myGoogleMap = googleMap;
        // The stored point is read as longitude and latitude but passed to LatLng in latitude,
        // longitude order.
        double longitude = bean.getLatitudeLongitude().getLongitude();
        double latitude = bean.getLatitudeLongitude().getLatitude();
        LatLng latLng = new LatLng(latitude, longitude);
        myGoogleMapMarker = googleMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

        myGoogleMapMarker.showInfoWindow();
        // Turns on the map's own location layer, whose updates feed myLocation through the
        // listener below.
        myGoogleMap.setMyLocationEnabled(true);
        myGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                myLocation = location;
            }
        });
        // Every camera move, whether from a drag or from moveCamera, re-centres the marker and
        // refreshes the address, which keeps marker and text in step.
        myGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LatLng latLng = cameraPosition.target;
                myGoogleMapMarker.setPosition(latLng);
                myGoogleMapMarker.showInfoWindow();
                double latitude = myGoogleMapMarker.getPosition().latitude;
                double Longitude = myGoogleMapMarker.getPosition().longitude;
                Geocoder geocoder = new Geocoder(MySiteGoogleMapsActivity.this, Locale.getDefault());
                List<Address> addressList = new ArrayList<>();
                try {
                    addressList.addAll(geocoder.getFromLocation(latitude, Longitude, 1));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (addressList.size() > 0 && addressList.get(0).getMaxAddressLineIndex() >= 2) {
                    String addressStr = addressList.get(0).getAddressLine(1) + "," + addressList.get(0).getAddressLine(2);
                    addressContentET.setText(addressStr);
                }
            }
        });

    }

    @Override
    public void updateAddressInfo() {
        // Reached through the presenter once the address update succeeds, so the caller sees 2033
        // only after a save.
        setResult(2033);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled before the view is detached, so no response arrives for a
        // destroyed screen.
        presenter.cancleRequest();
        presenter.detachView();
    }

    /**
     * 判断GPS是否开启，GPS和网络定位(AGPS)都开启才认为是开启的
     *
     * @return true 表示开启
     */
    private boolean isGpsOPen() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络确定的位置（也称作AGPS，辅助GPS定位）
        boolean network = lm
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Both providers must be on. For example, GPS on with network location off counts as
        // closed and brings up the dialog.
        if (gps && network) {
            return true;
        }

        return false;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after any started activity returns, including the location settings opened with
        // request code 0, and prompts again while either provider is still off.
        if (!isGpsOPen()) {
            showGpsOpenDialog();
        }
    }


    private void showGpsOpenDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.gps_error))
                .setMessage(getString(R.string.gps_open_info))
                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 0);
                    }
                })
                .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .show();
    }

}
