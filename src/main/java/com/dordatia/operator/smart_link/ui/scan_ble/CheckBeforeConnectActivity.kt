/*
 * Gates the move to ScanBleDevActivity behind two conditions: location services on with the fine
 * location permission granted, and Bluetooth on. Each condition has a row of text and icon that
 * turns red with a tap-to-fix action when unmet, or black with the primary tint when met. The
 * check methods write two Boolean flags and update those rows. The next menu item reads the flags
 * and either moves on, forwarding the FIRMWARE_ID extra, or vibrates and shakes the failing rows.
 * Checks re-run on create and resume, on system broadcasts while resumed, and when a settings
 * screen, enable request or permission dialog returns.
 */
package com.dordatia.operator.smart_link.ui.scan_ble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate

import pub.devrel.easypermissions.EasyPermissions

/**
 * Each code is distinct so that onActivityResult can tell which screen returned and re-run only
 * the matching check.
 */
private const val RC_COARSE_LOCATION = 21040
private const val OPEN_LOCATION_REQUEST_CODE = 21041
private const val OPEN_DETAILS_SETTINGS_REQUEST_CODE = 21042
private const val OPEN_BLUETOOTH_REQUEST_CODE = 21043

class CheckBeforeConnectActivity : BaseActivity(), EasyPermissions.PermissionCallbacks, Tips by TipsDelegate() {

    /**
     * Written only by the check methods and read by the next menu item. Both must be true before
     * the scan screen opens.
     */
    private var fineLocationGranted: Boolean = false
    private var bluetoothEnable: Boolean = false
    /**
     * Fires on location provider changes, such as the user toggling location in quick settings.
     * The row then updates while the screen is visible.
     */
    private val locationStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkLocationStatus()
        }
    }

    private val bluetoothStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkBluetoothStatus()
        }
    }

    /**
     * The checks look up views by id, so startCheck has to run after setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.check_before_connect)

        setSupportActionBar(findViewById<TitleBar>(R.id.toolbar))

        startCheck()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }

            R.id.next -> {
                // Proceeds only when both flags are set. The FIRMWARE_ID extra this activity
                // received is copied onto the next intent, and this screen finishes so back does
                // not return to it.
                if (fineLocationGranted && bluetoothEnable) {
                    val intent = Intent(this@CheckBeforeConnectActivity, ScanBleDevActivity::class.java)
                    intent.putExtra("FIRMWARE_ID", this.intent.getStringExtra("FIRMWARE_ID"))
                    startActivity(intent)
                    finish()
                } else {
                    // Each unmet condition is handled separately. With both unmet, the phone
                    // vibrates twice and both rows shake at once.
                    if (!fineLocationGranted) {
                        vibrator()

                        findViewById<AppCompatTextView>(R.id.locationStatusTv).also {
                            startShakeByView(it, 1f, 1f, 1f, 100L)
                        }
                    }

                    if (!bluetoothEnable) {
                        vibrator()

                        findViewById<AppCompatTextView>(R.id.bluetoothStatusTv).also {
                            startShakeByView(it, 1f, 1f, 1f, 100L)
                        }
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * On API 26 and later it uses a 200 ms one-shot effect at default amplitude, and on older
     * versions the plain 200 ms call. If no Vibrator service is returned, nothing happens.
     */
    private fun vibrator() {
        val vibrator: Vibrator? = ContextCompat.getSystemService(this, Vibrator::class.java)
        vibrator?.let {
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(200L, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(200)
            }
        }
    }

    /**
     * Example with the arguments used here (1, 1, 1, 100 ms): the scale runs from 1 to 1 over 100
     * ms, leaving size unchanged. The rotation lasts 100 / 10 = 10 ms per pass, and with 10
     * repeats it runs 11 passes, about 110 ms in all. Reverse mode swings the view between -1 and
     * +1 degrees around its centre.
     */
    private fun startShakeByView(shakeView: View, scaleSmall: Float, scaleLarge: Float, shakeDegrees: Float, duration: Long) {
        val scaleAnimation: Animation = ScaleAnimation(scaleSmall, scaleLarge, scaleSmall, scaleLarge)
        val rotateAnimation: Animation = RotateAnimation(-shakeDegrees, shakeDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnimation.duration = duration
        rotateAnimation.duration = duration / 10
        rotateAnimation.repeatMode = Animation.REVERSE
        rotateAnimation.repeatCount = 10
        //组合动画
        val animationSet = AnimationSet(false)
        animationSet.addAnimation(scaleAnimation) //缩放动画
        animationSet.addAnimation(rotateAnimation) //摇摆动画
        shakeView.startAnimation(animationSet)
    }

    override fun onResume() {
        super.onResume()
        // Receivers are registered here and removed in onPause, so broadcasts only update the rows
        // while the screen is resumed. startCheck then picks up changes made while paused, for
        // example in a settings screen.
        registerReceiver(locationStatusReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        registerReceiver(bluetoothStatusReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        startCheck()
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws if a receiver is not registered. runCatching keeps that
        // exception from escaping onPause.
        runCatching {
            unregisterReceiver(locationStatusReceiver)
            unregisterReceiver(bluetoothStatusReceiver)
        }
    }

    private fun startCheck() {
        checkLocationStatus()
        checkBluetoothStatus()
    }

    /**
     * Permission is only examined once location services are on. While they are off, the flag is
     * forced false and tapping the text opens the location source settings.
     */
    private fun checkLocationStatus() {
        if (isLocationEnabled()) {
            checkLocationPermission()
        } else {
            fineLocationGranted = false
            findViewById<AppCompatTextView>(R.id.locationStatusTv).text =
                "${getString(R.string.sl_location_switch_off)}\n${getString(R.string.sl_go_to_configuration)}"

            findViewById<AppCompatTextView>(R.id.locationStatusTv).setTextColor(Color.RED)
            findViewById<AppCompatImageView>(R.id.icLocationIv).imageTintList = ColorStateList.valueOf(Color.RED)
            findViewById<AppCompatTextView>(R.id.locationStatusTv).setOnClickListener {
                startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), OPEN_LOCATION_REQUEST_CODE)
            }
        }
    }

    /**
     * On API 28 and later it asks LocationManager directly. Earlier versions read the secure
     * LOCATION_MODE setting, and a missing setting counts as off. If the service is not a
     * LocationManager, the result is false.
     */
    private fun isLocationEnabled(): Boolean {
        var locationMode = 0
        val systemService = getSystemService(Context.LOCATION_SERVICE)
        when (systemService) {
            is LocationManager -> {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    systemService.isLocationEnabled
                } else {
                    try {
                        locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE)
                    } catch (e: Settings.SettingNotFoundException) {
                        e.printStackTrace()
                        return false
                    }
                    locationMode != Settings.Secure.LOCATION_MODE_OFF
                }
            }
            else -> {
                // Do nothing
            }
        }

        return false
    }

    private fun checkLocationPermission() {
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // Removes the open-settings listener that checkLocationStatus may have attached. Once
        // location is on, tapping the text no longer jumps to location settings.
        findViewById<AppCompatTextView>(R.id.locationStatusTv).setOnClickListener(null)
        findViewById<AppCompatTextView>(R.id.locationStatusTv).isClickable = false
        if (EasyPermissions.hasPermissions(this, *perms)) {
            fineLocationGranted = true
            findViewById<View>(R.id.locationView).isClickable = false
            findViewById<AppCompatTextView>(R.id.locationStatusTv).text = getString(R.string.sl_location_permission_granted)

            findViewById<AppCompatTextView>(R.id.locationStatusTv).setTextColor(Color.BLACK)
            findViewById<AppCompatImageView>(R.id.icLocationIv).imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary))

        } else {
            fineLocationGranted = false
            findViewById<AppCompatTextView>(R.id.locationStatusTv).text =
                "${getString(R.string.sl_location_permission_not_granted)}\n${getString(R.string.sl_go_to_configuration)}"
            findViewById<AppCompatTextView>(R.id.locationStatusTv).setTextColor(Color.RED)
            findViewById<AppCompatImageView>(R.id.icLocationIv).imageTintList = ColorStateList.valueOf(Color.RED)
            // When EasyPermissions reports the permission as permanently denied, the system dialog
            // would not appear, so the tap opens this app's details settings instead. Otherwise it
            // requests the permission directly. The answer comes back through
            // onRequestPermissionsResult.
            findViewById<View>(R.id.locationView).setOnClickListener {
                val permanentlyDenied = EasyPermissions.somePermissionPermanentlyDenied(this, perms.toMutableList())
                if (permanentlyDenied) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", packageName, null))
                    startActivityForResult(intent, OPEN_DETAILS_SETTINGS_REQUEST_CODE)
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        RC_COARSE_LOCATION
                    )
                }
            }
        }
    }

    private fun checkBluetoothStatus() {
        val systemService = getSystemService(Context.BLUETOOTH_SERVICE)
        when (systemService) {
            is BluetoothManager -> {
                // A null adapter, as on a device without Bluetooth, compares unequal to true, so
                // the flag becomes false. If the service is not a BluetoothManager, the flag and
                // the row keep their previous state.
                bluetoothEnable = systemService.adapter?.isEnabled == true
                if (bluetoothEnable) {
                    findViewById<AppCompatTextView>(R.id.bluetoothStatusTv).text = "${getString(R.string.sl_bluetooth_enable)}"
                    findViewById<View>(R.id.bluetoothView).isClickable = false
                    findViewById<AppCompatTextView>(R.id.bluetoothStatusTv).setTextColor(Color.BLACK)
                    findViewById<AppCompatImageView>(R.id.icBluetoothIv).imageTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary))
                } else {
                    findViewById<AppCompatTextView>(R.id.bluetoothStatusTv).text =
                        "${getString(R.string.sl_bluetooth_disabled)}\n${getString(R.string.sl_go_to_configuration)}"
                    findViewById<AppCompatTextView>(R.id.bluetoothStatusTv).setTextColor(Color.RED)
                    findViewById<AppCompatImageView>(R.id.icBluetoothIv).imageTintList = ColorStateList.valueOf(Color.RED)
                    findViewById<View>(R.id.bluetoothView).setOnClickListener {
                        // Returns through onActivityResult with OPEN_BLUETOOTH_REQUEST_CODE, which
                        // re-reads the adapter state whatever the user chose.
                        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), OPEN_BLUETOOTH_REQUEST_CODE)
                    }
                }
            }
            else -> {
                // Do nothing
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.smart_link_check_before_connect_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both granted and denied outcomes re-run the same check, which redraws the row and resets the
     * flag from the actual permission state.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        checkLocationPermission()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        checkLocationPermission()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passing the result to EasyPermissions with this activity as callbacks routes it to
        // onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Returning from location settings re-runs both checks. Returning from app details
            // only re-checks the permission, and returning from the Bluetooth request only
            // re-checks Bluetooth.
            OPEN_LOCATION_REQUEST_CODE -> startCheck()
            OPEN_DETAILS_SETTINGS_REQUEST_CODE -> checkLocationPermission()
            OPEN_BLUETOOTH_REQUEST_CODE -> checkBluetoothStatus()
        }
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, firmwareId: String?) {
            val intent = Intent(activity, CheckBeforeConnectActivity::class.java)
            intent.putExtra("FIRMWARE_ID", firmwareId)
            activity.startActivity(intent)
        }
    }
}
