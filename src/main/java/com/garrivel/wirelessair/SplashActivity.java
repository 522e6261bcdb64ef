/*
 * Lets the app reach MainActivity only after Bluetooth is on, a location permission is granted and
 * a reconnect to the last saved device has been tried. onCreate builds the view binding and either
 * asks to enable Bluetooth or moves straight to requestLocationPermission. onActivityResult
 * continues the chain after each system screen. EasyPermissions routes permission results to
 * onPermissionsGranted or onPermissionsDenied, and the request code chooses how a denial is
 * handled. connectToLastDevice ends the chain, and startMainActivity then replaces this screen.
 */
package com.garrivel.wirelessair;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import core.wireless.control.data.DeviceRepository;
import core.wireless.control.databinding.SplashActivityBinding;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.helper.PermissionHelper;

import shared.support.app.util.AppUtils;
import shared.support.app.util.ConnectSuccessHandler;

public class SplashActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    public SplashActivityBinding binding;

    /**
     * Set in requestLocationPermission. The denial and settings branches test this same value, so
     * it must be chosen first.
     */
    public String permission;
    public BroadcastReceiver receiver;

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Every grant, real or reported after the delayed check, leads to the connection attempt.
        connectToLastDevice();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Code 2 means no rationale would have been shown before asking, 3 means one would, and 4
        // means the user came back from settings still without permission. Example: a first
        // request gets 2; after one denial the system offers a rationale, so the request is
        // repeated, now with 3; a second denial then finishes the activity.
        switch(requestCode) {
            case 2:
                // No rationale now means further requests would be refused without a prompt, so
                // only the system app settings can grant the permission; the holder activity
                // reports back to onActivityResult with DEFAULT_SETTINGS_REQ_CODE.
                if (!PermissionHelper.newInstance(this).shouldShowRequestPermissionRationale(permission)) {
                    // Send the user to the app settings screen
                    String rationale = getString(R.string.permission_rationale_strong);
                    // An empty custom rationale falls back to the library's default ask-again
                    // text.
                    String rationaleText = TextUtils.isEmpty(rationale) ? getString(pub.devrel.easypermissions.R.string.rationale_ask_again) : rationale;
                    String title = getString(pub.devrel.easypermissions.R.string.title_settings_dialog);
                    String positiveButton = getString(android.R.string.ok);
                    String negativeButton = getString(android.R.string.cancel);
                    AppSettingsDialog settingsDialog = new AppSettingsDialog.Builder(this).setRationale(rationaleText).setTitle(title).setPositiveButton(positiveButton).setNegativeButton(negativeButton).setRequestCode(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE).build();
                    Intent intent = AppSettingsDialogHolderActivity.createShowDialogIntent(this, settingsDialog);
                    Object host = this;
                    if (host instanceof Activity) {
                        ((Activity) host).startActivityForResult(intent, AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE);
                    } else if (host instanceof Fragment) {
                        Fragment fragment = (Fragment) host;
                        if (fragment.getHost() == null) {
                            throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
                        }
                        fragment.startActivityForResult(intent, AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE);
                    }
                } else {
                    // A rationale is available again, so the request is simply repeated.
                    requestLocationPermission();
                }
                break;
            case 3:
                finish();
                break;
            case 4: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.permission_close_title);
                builder.setMessage(R.string.permission_close_message);
                // The dialog cannot be dismissed and its only button closes the activity; links in
                // the message are made clickable below.
                builder.setPositiveButton(R.string.permission_close_quit, (dialog, which) -> finish());
                builder.setCancelable(false);
                AlertDialog closeDialog = builder.show();
                ((TextView)closeDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only codes 2 and 3 come from requestLocationPermission; EasyPermissions sorts the
        // results and calls back into this activity.
        switch(requestCode) {
            case 2:
            case 3:
                EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, new Object[]{this});
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    public final void requestLocationPermission() {
        // Fine location is used when both the device and the app's target SDK are at Q or higher;
        // otherwise coarse location is requested.
        permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && this.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
        if (EasyPermissions.hasPermissions(this, new String[]{permission})) {
            connectToLastDevice();
        } else {
            // The request code records whether a rationale would be shown, which selects the
            // denial branch in onPermissionsDenied.
            int perm = ActivityCompat.shouldShowRequestPermissionRationale(this, permission) ? 3 : 2;
            // Ask for the permission after a short delay
            Completable.complete().delay(100L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread(), false).subscribe(AppUtils.completionObserver(() -> {
                String[] perms = {permission};
                PermissionHelper helper = PermissionHelper.newInstance(this);
                String rationale = helper.getContext().getString(R.string.permission_rationale);
                // Falls back to the library's default rationale when the string is null.
                String rationaleText = rationale == null ? helper.getContext().getString(pub.devrel.easypermissions.R.string.rationale_ask) : rationale;
                String positiveButton = helper.getContext().getString(android.R.string.ok);
                String negativeButton = helper.getContext().getString(android.R.string.cancel);
                // Checked again because the permission may have been granted during the delay.
                if (!EasyPermissions.hasPermissions(helper.getContext(), perms)) {
                    boolean showRationale = false;
                    for (String candidate : perms) {
                        if (helper.shouldShowRequestPermissionRationale(candidate)) {
                            showRationale = true;
                            break;
                        }
                    }
                    if (showRationale) {
                        // When a rationale is due, the library's dialog comes before the system
                        // request; otherwise the system prompt is raised directly. Both carry the
                        // code chosen above.
                        helper.showRequestPermissionRationale(rationaleText, positiveButton, negativeButton, -1, perm, perms);
                        return;
                    }
                    helper.directRequestPermissions(perm, perms);
                    return;
                }
                // Already granted: report every permission as granted
                Object host = helper.getHost();
                int[] grantResults = new int[perms.length];
                for (int index = 0; index < perms.length; index++) {
                    grantResults[index] = PackageManager.PERMISSION_GRANTED;
                }
                // Passing all-granted results through EasyPermissions makes it call
                // onPermissionsGranted, just as a real grant would.
                EasyPermissions.onRequestPermissionsResult(perm, perms, grantResults, new Object[]{host});
            }));
        }

    }

    public final void connectToLastDevice() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String lastDevice = preferences.getString("key_last_connected_manifold_address", null);
        // A null or empty address means there is nothing to reconnect to, so
        // AppUtils.noSavedDevice is set and MainActivity opens after 3000 ms.
        if (TextUtils.isEmpty(lastDevice)) {
            AppUtils.noSavedDevice = true;
            (new Handler()).postDelayed(this::startMainActivity, 3000L);
        } else {
            binding.splashProgress.setVisibility(View.VISIBLE);
            binding.splashConnecting.setVisibility(View.VISIBLE);
            binding.splashSkip.setVisibility(View.VISIBLE);
            // Skip disconnects the address being connected and does not navigate by itself.
            binding.splashSkip.setOnClickListener(v -> DeviceRepository.disconnect(lastDevice));
            Runnable startMainActivity = this::startMainActivity;
            // The connect call is wrapped by DeviceRepository.schedule. Success goes to
            // ConnectSuccessHandler and failure to AppUtils.handleConnectionError, and both
            // receive startMainActivity to move on.
            DeviceRepository.schedule(DeviceRepository.instance.connect(lastDevice)).subscribe(AppUtils.completionObserver(new ConnectSuccessHandler(this, lastDevice, startMainActivity), error -> AppUtils.handleConnectionError(this, startMainActivity, error)));
        }
    }

    public final void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the splash off the back stack, so back from MainActivity does not return
        // here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = LayoutInflater.from(this).inflate(R.layout.activity_splash, null, false);
        TextView splashConnecting = (TextView) root.findViewById(R.id.splash_connecting);
        String missingId;
        if (splashConnecting != null) {
            ProgressBar splashProgress = (ProgressBar) root.findViewById(R.id.splash_progress);
            if (splashProgress != null) {
                Button splashSkip = (Button) root.findViewById(R.id.splash_skip);
                if (splashSkip != null) {
                    binding = new SplashActivityBinding((ConstraintLayout) root, splashConnecting, splashProgress, splashSkip);
                    setContentView(binding.rootView);
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // Without a Bluetooth adapter the screen stays as it is and nothing further is
                    // started.
                    if (adapter == null) {
                        return;
                    }
                    if (!adapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // Request code 1 brings the user's answer back to onActivityResult.
                        this.startActivityForResult(enableIntent, 1);
                    } else {
                        this.requestLocationPermission();
                    }
                    return;
                }
                missingId = "splashSkip";
            } else {
                missingId = "splashProgress";
            }
        } else {
            missingId = "splashConnecting";
        }
        // Reached only when a view was missing; the message names the first one missing, in the
        // order splashConnecting, splashProgress, splashSkip.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so each registration is undone before the
        // next one.
        receiver = AppUtils.registerStatusReceiver(this);
    }

    @Override
    public void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    requestLocationPermission();
                } else {
                    // A refusal asks again, so the permission step is reached only once Bluetooth
                    // is on.
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                }
                break;
            case AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE: {
                // Back from the settings screen, the chain continues if the permission was granted
                // there; otherwise the quit dialog is shown through code 4.
                if (EasyPermissions.hasPermissions(this, new String[]{permission})) {
                    connectToLastDevice();
                } else {
                    onPermissionsDenied(4, new ArrayList<>());
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
