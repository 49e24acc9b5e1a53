/*
 * Robolectric tests that start MainActivity with chosen location permissions and check its
 * prompts, shown values, clipboard copy and ad banner. Fixes are fed in through the shadow
 * LocationManager. The stubbed fused client turns the activity's request into a GPS-provider
 * request, so a simulated GPS fix reaches the activity's callback. The helper start grants
 * permissions before setup, so the activity's first checks already see them. The helper simulate
 * posts a fix and then runs the main looper, and only after that are the views read.
 */
package com.torletix.gpssignal;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.StringJoiner;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String FINE = android.Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = android.Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * The order matters because the prompt test compares the requested array element by element,
     * fine location first.
     */
    private static final String[] BOTH = {FINE, COARSE};
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);

    /**
     * With no arguments nothing is granted. setup then runs create, start and resume.
     */
    private ActivityController<MainActivity> start(String... granted) {
        shadowOf(app).grantPermissions(granted);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The cast also works for the ad banner, because the stubbed AdView is a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The six value views, joined by "|". */
    private static String shown(Activity activity) {
        StringJoiner values = new StringJoiner("|");
        for (int id : new int[]{R.id.datetime, R.id.latitude, R.id.longitude, R.id.altitude, R.id.accuracy, R.id.speed}) {
            values.add(text(activity, id));
        }
        return values.toString();
    }

    /**
     * Only latitude is set. Longitude and time stay 0 and there is no altitude, accuracy or speed,
     * which gives "40|0|-|-|-" and 1/1/1970 in UTC.
     */
    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        return location;
    }

    /** Then a second passes, so that the next fix is not dropped as too soon. */
    private void simulate(Location location) {
        // Each fix carries the clock's current elapsed time. Idling a second then moves that clock
        // on, so consecutive fixes are 1000 ms apart, above the 500 ms minimum the request asks
        // for.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Idling also runs the tasks the stub posted to the main looper's Handler, which delivers
        // the fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void launcherStartsMainActivityOnItsLayout() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(activity.getSupportActionBar());
        assertEquals("-|-|-|-|-|-", shown(activity));
        // No permission is granted here, yet the button stays hidden while the first prompt is
        // pending.
        assertEquals(View.GONE, activity.findViewById(R.id.permissionBtn).getVisibility());
    }

    @Test
    public void asksForBothPermissionsOnlyWhenNeitherIsHeld() {
        PermissionsRequest request = shadowOf(start().get()).getLastRequestedPermission();
        // 123 is the activity's request code, and the tests pass it back to
        // onRequestPermissionsResult.
        assertEquals(123, request.requestCode);
        assertArrayEquals(BOTH, request.requestedPermissions);

        assertNull(shadowOf(start(COARSE).get()).getLastRequestedPermission());
        // A count of 1 after both starts shows that the first activity, which held no permission,
        // registered nothing. Coarse alone is enough for a GPS request.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void denialShowsButtonThatAsksAgainOrOpensSettings() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        View button = activity.findViewById(R.id.permissionBtn);
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        var packageManager = shadowOf(app.getPackageManager());

        // A true rationale means the user may still be asked, so the button prompts again instead
        // of opening settings.
        packageManager.setShouldShowRequestPermissionRationale(FINE, true);
        packageManager.setShouldShowRequestPermissionRationale(COARSE, true);
        // Pausing and resuming around the result mimics the dialog covering the activity. The next
        // assertion shows that resuming does not prompt again.
        controller.pause();
        activity.onRequestPermissionsResult(123, BOTH, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        controller.resume();
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        // This clears started activities, so the next read is the settings intent from this click.
        shadowOf(activity).clearNextStartedActivities();
        // Only the fine rationale is cleared, and that alone makes the click open settings.
        packageManager.setShouldShowRequestPermissionRationale(FINE, false);
        activity.onRequestPermissionsResult(123, BOTH, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        button.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package URI is built from the application's package name.
        assertEquals("package:com.torletix.gpssignal", settings.getDataString());
    }

    @Test
    public void showsEachFixFormattedAndKeepsMissingOptionalFields() {
        // The default zone is process-wide. Fixing it to UTC makes time 0 format as midnight on
        // any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        MainActivity activity = start(FINE).get();
        // The stub passes the activity's interval, fastest interval and priority straight through
        // as the platform request.
        LocationRequest request = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(1000, request.getIntervalMillis());
        assertEquals(500, request.getMinUpdateIntervalMillis());
        assertEquals(LocationRequest.QUALITY_HIGH_ACCURACY, request.getQuality());

        simulate(fix(40));
        // A fix without altitude, accuracy or speed leaves those views as they were.
        assertEquals("1/1/1970, 00:00:00|40|0|-|-|-", shown(activity));

        Location location = fix(12.345678912);
        location.setTime(90061000);
        location.setLongitude(-1.5);
        location.setAltitude(10.456);
        location.setAccuracy(3.14159f);
        location.setSpeed(5.5f);
        simulate(location);

        // 90061000 ms is one day plus 3661 s, so 2/1/1970, 01:01:01 (day first). The values show
        // latitude to 7 decimals and altitude and accuracy to 2. Speed 5.5 m/s is 19.8 km/hr,
        // shown as 19, so it is cut rather than rounded.
        assertEquals("2/1/1970, 01:01:01|12.3456789|-1.5|10.46m|3.14m|19 km/hr", shown(activity));
    }

    @Test
    public void grantedPromptStartsUpdates() {
        MainActivity activity = start().get();
        // The shadow application must hold the permissions too, as it would after a real accept.
        // The result alone is not the grant.
        shadowOf(app).grantPermissions(BOTH);
        activity.onRequestPermissionsResult(123, BOTH, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        simulate(fix(1));
        assertEquals("1", text(activity, R.id.latitude));
    }

    @Test
    public void pauseStopsUpdatesAndAdAndResumeRestartsThem() {
        ActivityController<MainActivity> controller = start(FINE);
        MainActivity activity = controller.get();
        View ad = activity.findViewById(R.id.adView);
        controller.pause();
        // While paused the updates are removed, so this fix leaves latitude at "-". The stub's
        // pause disables the banner.
        simulate(fix(1));
        assertEquals("-", text(activity, R.id.latitude));
        assertFalse(ad.isEnabled());

        controller.resume();
        simulate(fix(2));
        assertEquals("2", text(activity, R.id.latitude));
        assertTrue(ad.isEnabled());
    }

    @Test
    public void copyPutsLabelledLinesOnClipboard() {
        MainActivity activity = start(FINE).get();
        activity.findViewById(R.id.copyBtn).performClick();
        // Every label line ends in a newline, the last one included.
        assertEquals("Datetime: -\nLatitude: -\nLongitude: -\nAltitude: -\nAccuracy: -\nSpeed: -\n",
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerLoadsAnAd() {
        // Only the stub's loadAd sets "Ad", so this shows the activity loaded a request.
        assertEquals("Ad", text(start(FINE).get(), R.id.adView));
    }
}
