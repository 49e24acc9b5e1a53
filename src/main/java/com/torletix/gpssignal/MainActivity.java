/*
 * Shows the device's latest fused location fix (time, coordinates, altitude, accuracy, speed) in
 * text views and copies those views to the clipboard as labelled lines. onResume starts updates
 * unless locationUpdating is set, and onPause stops them. startLocationUpdates asks for location
 * permission instead when neither location permission is held. The result of that request either
 * starts updates or reveals the permission button. The two boolean flags carry state between these
 * paths: one gates restarts on resume, the other switches the button from asking again to opening
 * the app's settings page. A banner ad is loaded in onCreate and paused and resumed with the
 * activity.
 */
package com.torletix.gpssignal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * One callback instance is both registered and removed, so removeLocationUpdates only matches
     * the registration while this reference stays the same.
     */
    private LocationCallback mLocationCallback;
    /**
     * Set before the permission check in startLocationUpdates, so it reads true even when that
     * call only asked for permission. onResume then skips starting again until onPause clears it.
     */
    private boolean locationUpdating = false;
    /**
     * Set once a denial leaves no rationale to show, and never cleared here, so from then on the
     * button opens settings.
     */
    private boolean isNeverAskPermissionChecked = false;
    private String[] permissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Request code shared by the permission dialog and the settings screen. Returning from
     * settings passes through onPause, which clears locationUpdating, and then onResume, which
     * re-runs startLocationUpdates and its permission check.
     */
    private static final int GRANTED_PERMISSIONS = 123;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.permissionBtn).setOnClickListener(v -> {
           if (isNeverAskPermissionChecked) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);

                intent.setData(uri);

                startActivityForResult(intent, GRANTED_PERMISSIONS);
           } else {
               showRequestPermission();
           }
        });

        TextView datetimeView = findViewById(R.id.datetime);
        TextView latitudeView = findViewById(R.id.latitude);
        TextView longitudeView = findViewById(R.id.longitude);
        TextView altitudeView = findViewById(R.id.altitude);
        TextView accuracyView = findViewById(R.id.accuracy);
        TextView speedView = findViewById(R.id.speed);

        // Copies whatever the views show at that moment, so copying before the first fix copies
        // the layout's initial text.
        findViewById(R.id.copyBtn).setOnClickListener(v -> {
           StringBuilder sb = new StringBuilder();

           sb.append("Datetime: ").append(datetimeView.getText()).append("\n");
           sb.append("Latitude: ").append(latitudeView.getText()).append("\n");
           sb.append("Longitude: ").append(longitudeView.getText()).append("\n");
           sb.append("Altitude: ").append(altitudeView.getText()).append("\n");
           sb.append("Accuracy: ").append(accuracyView.getText()).append("\n");
           sb.append("Speed: ").append(speedView.getText()).append("\n");

           ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
           ClipData clip = ClipData.newPlainText("label", sb);

           clipboard.setPrimaryClip(clip);

           Toast.makeText(getApplicationContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
        });

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                System.out.println("location result");

                if (locationResult == null) {
                    return;
                }

                // Later locations in one result overwrite earlier ones, so the views end on the
                // last fix. A field the fix lacks keeps the value from an earlier fix.
                for (Location location : locationResult.getLocations()) {

                    datetimeView.setText(getTimeString(location.getTime()));
                    longitudeView.setText(locationToString(location.getLongitude()));
                    latitudeView.setText(locationToString(location.getLatitude()));

                    if (location.hasAltitude()) {
                        altitudeView.setText(formatAltitude(location.getAltitude()));
                    }

                    if (location.hasAccuracy()) {
                        accuracyView.setText(formatAccuracy(location.getAccuracy()));
                    }

                    if (location.hasSpeed()) {
                        speedView.setText(formatSpeed(location.getSpeed()));
                    }

                }
            }
        };

        MobileAds.initialize(getApplicationContext(), getString(R.string.banner_ad_unit_id));

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequest);
    }

    private void startLocationUpdates() {
        locationUpdating = true;

        // Asks for a fix about every 1000 ms at high accuracy, and accepts fixes as often as every
        // 500 ms.
        LocationRequest locationRequest = new LocationRequest();

        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Updates start when either fine or coarse permission is held; only when both are missing
        // does it ask instead.
        if (
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            System.out.println("Location should show permission");
            this.showRequestPermission();
            return;
        }

        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
    }

    private void showRequestPermission() {
        ActivityCompat.requestPermissions(this, permissions, GRANTED_PERMISSIONS);
    }

    private void stopLocationUpdates() {
        locationUpdating = false;
        // Clearing the flag first lets the next onResume start updates again.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopLocationUpdates();

        mAdView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        System.out.println("Location permission result");

        if (requestCode == GRANTED_PERMISSIONS)
        {
            // Walks permissions alongside grantResults by index. When both are denied, each one is
            // checked for a rationale in turn.
            for (int index = 0; index < permissions.length; index++)
            {
                String permission = permissions[index];
                boolean denied = grantResults[index] == PackageManager.PERMISSION_DENIED;

                if (denied) {
                    // Any single denial reveals the button; nothing here hides it again. The next
                    // resume doesn't ask again by itself: the button does.
                    findViewById(R.id.permissionBtn).setVisibility(View.VISIBLE);
                    locationUpdating = true;
                }

                // Below Android M there is no runtime rationale check, so this branch does
                // nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                } else if (denied) {
                    //This is called if user has denied the permission before
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        isNeverAskPermissionChecked = true;
                        System.out.println("User has checked never ask again");
                    } else {
                        if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                            System.out.println("User has not checked never ask again");
                        } else if (android.Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                            System.out.println("User has not checked never ask again");
                        } else {
                            startLocationUpdates();
                        }
                    }
                } else {
                    // Either permission granted is enough to start.
                    startLocationUpdates();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("App resume");

        if (!this.locationUpdating) {
            this.startLocationUpdates();
        }

        // Pairs with mAdView.pause() in onPause.
        mAdView.resume();
    }

    private String locationToString(double degrees) {
        // Up to seven decimals with trailing zeros dropped, e.g. 12.50000001 gives "12.5".
        return new DecimalFormat("#.#######").format(degrees);
    }

    private String formatAccuracy(float meters) {
        // Two decimals at most, e.g. 3.456 gives "3.46m".
        return new DecimalFormat("#.##").format(meters) + "m";
    }

    private String formatSpeed(float metersPerSecond) {
        // Converts m/s to km/h and truncates to a whole number, e.g. 5.5 m/s gives 19.8, and
        // intValue gives 19, so the result is "19 km/hr".
        return new DecimalFormat("#.##").format(Float.valueOf(3600 * metersPerSecond / 1000).intValue()) + " km/hr";
    }

    private String formatAltitude(double meters) {
        return new DecimalFormat("#.##").format(meters) + "m";
    }

    private String getTimeString(long millis) {
        Date date = new Date(millis);
        // Uses the default locale and builds a new formatter on each call, so no formatter state
        // is shared between fixes.
        return new SimpleDateFormat("d/M/y, HH:mm:ss", Locale.getDefault()).format(date);
    }
}
