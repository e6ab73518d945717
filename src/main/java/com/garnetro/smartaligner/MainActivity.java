/*
 * Runs the app's home screen: it builds a list of runtime permissions that depends on the API
 * level, requests the missing ones, and hosts a fragment of navigation buttons. onCreate builds
 * the permission array, registers the result launcher and calls requestMissingPermissions. That
 * method either shows a rationale dialog whose OK relaunches the request, or launches the request
 * itself. handlePermissionResult receives the outcome and, on success, calls
 * requestMissingPermissions again to confirm. The permissionRequested flag is kept across
 * recreation through the saved state bundle, so the system dialog is not raised over and over.
 * onResume rebuilds the fragment when the device language has changed.
 */
package com.garnetro.smartaligner;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.navigation.AppNavigator;

import com.orhanobut.logger.Logger;

import com.garnetro.smartaligner.utils.AlignerProcessor;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so that the static nested MainFragment can read it when it builds the version label;
     * it stays null if the package lookup in onCreate throws.
     */
    private static String versionName;
    private int versionCode;
    private String language;
    /**
     * Set as soon as any launch happens, whether direct or from a rationale, and saved under
     * "perm_requested" so a recreated activity does not launch the request directly again.
     */
    private boolean permissionRequested = false;
    private ActivityResultLauncher<String[]> permissionRequester;
    private RequestMultiplePermissions permissionContract;
    private FirebaseAnalytics analytics;
    /**
     * Filled in onCreate before the first requestMissingPermissions call; each launch passes this
     * whole array, not just the denied entries.
     */
    private String[] permissions;

    /**
     * Returns true only if every entry in perms is granted; a null array counts as granted.
     */
    private boolean checkPermissionsGranted(String[] perms) {
        boolean permissionsGranted = true;
        if (perms != null) {
            for (String permission : perms) {
                boolean granted = (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
                permissionsGranted &= granted;
                // The first letter is the running AND so far, so a single 'F' marks the first
                // denial and every line after it.
                Logger.d("%c %s %s", permissionsGranted ? 'T' : 'F', granted ? "granted" : "DENIED>", permission);
            }
        }
        // The location provider state is only logged; the return value depends on the permission
        // checks alone.
        boolean locationEnabled = false;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Each provider query has its own try, so a failure on GPS still lets the network
            // provider set the flag.
            try {
                locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ignored) {
            }
            try {
                locationEnabled |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignored) {
            }
        }
        Logger.d("scanPermissionsGranted() => API:%d permissions granted:%b location enabled:%b", Build.VERSION.SDK_INT, permissionsGranted, locationEnabled);
        return permissionsGranted;
    }

    private void requestMissingPermissions() {
        boolean rationaleRequested = false;
        // Returning early here once all are granted, or skipping the launch below once it was
        // made, ends the loop with handlePermissionResult, which calls back into this method after
        // a grant.
        if (checkPermissionsGranted(permissions)) {
            return;
        }
        // Only the first matching rationale in this chain is shown per call, and the API bounds
        // match those used to build the permission list in onCreate.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            showPermissionRationale(R.string.permission_req_msg_location);
            rationaleRequested = true;
        } else if (Build.VERSION.SDK_INT <= 32 && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale(R.string.permission_req_msg_write_external_storage);
            rationaleRequested = true;
        } else if (Build.VERSION.SDK_INT <= 32 && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showPermissionRationale(R.string.permission_req_msg_read_external_storage);
            rationaleRequested = true;
        } else if (Build.VERSION.SDK_INT >= 31 && shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
            showPermissionRationale(R.string.permission_req_msg_blescan);
            rationaleRequested = true;
        } else if (Build.VERSION.SDK_INT >= 31 && shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
            showPermissionRationale(R.string.permission_req_msg_bleconn);
            rationaleRequested = true;
        } else if (Build.VERSION.SDK_INT >= 33 && shouldShowRequestPermissionRationale(Manifest.permission.NEARBY_WIFI_DEVICES)) {
            showPermissionRationale(R.string.permission_req_msg_nearby_wifi);
            rationaleRequested = true;
        }
        // The null check covers any call made before registerForActivityResult has assigned the
        // launcher. The request goes out directly only once, even across recreation; after that
        // only a rationale's OK launches it again, so a permanent denial ends the loop.
        if (!rationaleRequested && permissionRequester != null && !permissionRequested) {
            permissionRequested = true;
            permissionRequester.launch(permissions);
        }
    }

    /**
     * A non-empty map that contains a denial, or, below API 31, a map with no fine-location entry,
     * ends here with a toast and no retry.
     */
    private void handlePermissionResult(Map<String, Boolean> result) {
        Logger.d("Launcher result: %s", result.toString());
        boolean permissionsGranted = false;
        if (Build.VERSION.SDK_INT >= 31) {
            // From API 31 every requested entry must be true; an empty map, as when a request is
            // dismissed, also counts as granted, and the follow-up call then does not relaunch
            // because permissionRequested is already set.
            permissionsGranted = !result.containsValue(Boolean.FALSE);
        } else {
            // Pre Snow Cone only requires location permission
            for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                // Only the fine-location entry decides the outcome here. For example,
                // {COARSE:true, FINE:false, WRITE:true} yields false whatever order the entries
                // come in.
                if (entry.getKey().equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    permissionsGranted = entry.getValue();
                }
                Logger.d("%c %s %s", permissionsGranted ? 'T' : 'F', entry.getValue() ? "granted" : "DENIED>", entry.getKey());
            }
        }
        if (permissionsGranted) {
            Logger.d("ActivityResult: required permissions granted... proceeding.");
            // Checks again rather than assuming success, so anything still missing can bring up
            // its rationale dialog.
            requestMissingPermissions();
        } else {
            Logger.d("ActivityResult: at least one permission denied; aborting.");
            Toast.makeText(this, "Required permissions denied, operation of this app will be limited.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Launches even if permissionRequested is already true, which is the only path that requests a
     * second time.
     */
    private void onRationaleConfirmed(DialogInterface dialogInterface, int i) {
        if (permissionRequester != null) {
            permissionRequested = true;
            permissionRequester.launch(permissions);
        }
    }

    /**
     * The dialog has only a positive button, so dismissing it by other means sends no request.
     */
    private void showPermissionRationale(int resource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_required_title);
        builder.setMessage(resource);
        builder.setPositiveButton(android.R.string.ok, this::onRationaleConfirmed);
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Tears down the shared AlignerProcessor before the default back handling finishes the
        // activity.
        AlignerProcessor.getInstance(this).destroy(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main);
        // Passing true as readAgain makes the defaults from the preferences XML be applied on
        // every creation, not only the first.
        PreferenceManager.setDefaultValues(this,R.xml.preferences, true);
        analytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrashlytics.getInstance();
        try {
            PackageManager pkgManager = getPackageManager();
            PackageInfo packageInfo = pkgManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            sp.getString(getString(R.string.pref_key_contractor_info),"").isEmpty();
        } catch (Exception ex) {
        }
        // Creates or fetches the shared processor early, using this activity as context.
        AlignerProcessor.getInstance(this);
        language = Locale.getDefault().getLanguage();
        // The list changes with the API level. On 30 it holds four entries (both location and both
        // storage). On 31 and 32 it holds six (adding the two Bluetooth permissions). On 33 and up
        // it holds five (location, Bluetooth and nearby Wi-Fi, with no storage).
        List<String> permList = new ArrayList<>();
        permList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT <= 32) {
            permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT <= 32) {
            permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            permList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permList.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            permList.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }
        permissions = permList.toArray(new String[0]);

        if (savedInstanceState != null) {
            Logger.d("onCreate() perm_req:%b savedInstanceState:%s", permissionRequested, savedInstanceState.toString());
        } else {
            Logger.d("onCreate() perm_req:%b savedInstanceState:<null>", permissionRequested);
        }

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and only the saved flag is read back, so a pending request is not
        // launched again.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new MainFragment())
                    .commit();
        } else {
            // The key must match the one written in onSaveInstanceState.
            permissionRequested = savedInstanceState.getBoolean("perm_requested", false);
        }
        permissionContract = new RequestMultiplePermissions();
        // Must run during onCreate, since the launcher has to be registered before the activity is
        // started, and it must come before the next line, which may launch it.
        permissionRequester = registerForActivityResult(permissionContract, this::handlePermissionResult);
        requestMissingPermissions();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // Supplies the about item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

    @Override
    public View onCreateView(View parent, @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_about) {
            Intent intent = new Intent(this, AboutPageActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Locale.getDefault().getLanguage();
    }

    @Override
    public void onResume() {
        super.onResume();
        String newLanguage = Locale.getDefault().getLanguage();
        // language is captured in onCreate, so the first resume never rebuilds; a change made
        // while the activity was in the background replaces the fragment so that its views are
        // inflated again with the new locale's resources.
        if (!newLanguage.equalsIgnoreCase(language)) {
            language = newLanguage;
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, new MainFragment())
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate only when a saved state exists.
        outState.putBoolean("perm_requested", permissionRequested);
    }

    /**
     * Uses the platform Fragment with getFragmentManager, matching the transactions in the
     * activity; it is static, so it reads only the static versionName from the activity.
     */
    public static class MainFragment extends Fragment {

        private void openQuickMeasure() {
            // Passes null and 0 as the extra arguments to the navigator.
            AppNavigator.openQuickMeasure(getActivity(), null, 0);
        }

        private void openSettings() {
            AppNavigator.openSettings(getActivity());
        }

        private void openSiteSurvey() {
            Intent i = new Intent(getActivity(), SiteSurveyActivity.class);
            getActivity().startActivity(i);
        }

        public void triggerTestCrash() {
            throw new RuntimeException("This is a test of crashlytics");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_main, container, false);
            Button quickMeasureButton = view.findViewById(R.id.home_quick_measure_button);
            quickMeasureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openQuickMeasure();
                }
            });
            Button siteSurveyButton = view.findViewById(R.id.home_site_survey_button);
            siteSurveyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSiteSurvey();
                }
            });
            Button settingsButton = view.findViewById(R.id.home_settings_button);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSettings();
                }
            });

            Button crashButton = view.findViewById(R.id.btn_crashlytics_test);
            crashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerTestCrash();
                }
            });
            // The crash button is wired but hidden, so the test crash cannot be triggered from
            // this screen.
            crashButton.setVisibility(View.GONE);
            TextView tw = (TextView)view.findViewById(R.id.app_version);
            // Shows "vnull" if the package info lookup failed.
            tw.setText("v" + versionName);
            tw = (TextView)view.findViewById(R.id.os_version);
            tw.setText("Android:" + Build.VERSION.RELEASE);
            return view;
        }
    }
}
