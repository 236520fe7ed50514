/*
 * Robolectric tests that start Main with an intent carrying a reply Messenger, a "which" selector
 * and a "timeout", then drive the shadowed LocationManager and main looper and check what Main
 * sends back. Main's replies reach the answers list through a handler on the main looper, so a
 * test must idle that looper before reading them. setUp grants both location permissions and
 * enables the network provider before every test, and each test changes only the conditions it
 * needs before launching.
 */
package com.belledor.textaidelocation;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Replies from Main, each copied with Message.obtain because the looper recycles the original
     * message once handleMessage returns.
     */
    private final List<Message> answers = new ArrayList<>();
    /**
     * Bound to the main looper, so a reply is queued here and only recorded after the test idles
     * that looper.
     */
    private final Messenger caller = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            answers.add(Message.obtain(message));
        }
    });
    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so Main goes straight to fetching; the permission test revokes them to
        // reach the request path.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
        // Only the network provider is switched on here; tests that want a single provider disable
        // the other one before launching.
        shadowOf(locationManager).setProviderEnabled(NETWORK_PROVIDER, true);
    }

    private Intent request(int which) {
        // "which" 0 asks for a last known fix and 1 for a fresh one, judging by the arg1 echoed in
        // the replies; a timeout of 3 matches the three seconds idled in the GPS timeout test.
        return new Intent(app, Main.class).putExtra("messenger", caller).putExtra("which", which).putExtra("timeout", 3);
    }

    // As Android does: an activity that finishes in onCreate is not started
    private Main launch(Intent intent) {
        // Only create runs first, so a Main that finishes during onCreate never goes through start
        // or resume.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).create();
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible();
        // Flushes anything Main posted, including the reply to the caller Messenger.
        idle();
        return controller.get();
    }

    private Location answer() {
        // Exactly one reply is required, so a missing or duplicated send fails here.
        assertEquals(1, answers.size());
        return answers.get(0).getData().getParcelable("location");
    }

    private String dialogMessage(Main main) {
        // Reads Main's progressDialog field directly; its message tells which provider Main is
        // currently waiting on.
        return shadowOf(main.progressDialog).getMessage().toString();
    }

    private void simulate(Location location) {
        // Hands the fix to every listener Main registered for that provider; the idle then
        // delivers Main's resulting reply.
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lastKnownGpsFixIsSentBack() {
        Location gps = new Location(GPS_PROVIDER);
        shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, gps);
        shadowOf(locationManager).setLastKnownLocation(NETWORK_PROVIDER, new Location(NETWORK_PROVIDER));
        // With last known fixes from both providers, the GPS one wins and the reply carries arg1 0
        // for which 0.
        Main main = launch(request(0));
        assertEquals(gps, answer());
        assertEquals(0, answers.get(0).arg1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void lastKnownNetworkFixWhenGpsHasNone() {
        Location network = new Location(NETWORK_PROVIDER);
        shadowOf(locationManager).setLastKnownLocation(NETWORK_PROVIDER, network);
        launch(request(0));
        assertEquals(network, answer());
    }

    @Test
    public void freshFixComesFromTheOnlyEnabledProvider() {
        shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, new Location(GPS_PROVIDER));
        // With only GPS enabled, the stored GPS fix is ignored because which 1 waits for a fresh
        // one, so nothing is answered until a fix is simulated.
        shadowOf(locationManager).setProviderEnabled(NETWORK_PROVIDER, false);
        Main main = launch(request(1));
        assertEquals("Using GPS", dialogMessage(main));
        assertTrue(answers.isEmpty());
        Location gps = new Location(GPS_PROVIDER);
        simulate(gps);
        assertEquals(gps, answer());
        assertEquals(1, answers.get(0).arg1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void withNoLastFixTheNetworkProviderAloneIsAsked() {
        // Which 0 with no last known fix falls back to a live request, and with GPS off that
        // request goes to the network provider.
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false);
        Main main = launch(request(0));
        assertEquals("Using network provider", dialogMessage(main));
        Location network = new Location(NETWORK_PROVIDER);
        simulate(network);
        assertEquals(network, answer());
    }

    @Test
    public void gpsTimeoutSwitchesToTheNetworkProvider() {
        Main main = launch(request(1));
        assertEquals("Using GPS", dialogMessage(main));
        // Idling exactly the three-second timeout fires Main's GPS timer, which drops the GPS
        // listener and changes the dialog text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("GPS timed out\r\nSwitched to network provider", dialogMessage(main));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
        Location network = new Location(NETWORK_PROVIDER);
        simulate(network);
        assertEquals(network, answer());
    }

    @Test
    public void locationOffFinishesWithAToast() {
        // With location off, Main only shows a toast and finishes.
        shadowOf(locationManager).setLocationEnabled(false);
        Main main = launch(request(0));
        assertEquals("Location not enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void extrasWithoutMessengerFinishAndSendNothing() {
        // No messenger extra: Main finishes without replying to anyone.
        Main main = launch(new Intent(app, Main.class).putExtra("which", 0));
        assertTrue(main.isFinishing());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void permissionIsAskedForThenTheFetchStarts() {
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Location gps = new Location(GPS_PROVIDER);
        shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, gps);
        // setup runs the full lifecycle; with permissions denied Main asks for both with request
        // code 18.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, request(0)).setup();
        Main main = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(18, asked.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        // As on Android: the permission dialog pauses Main, its answer comes before Main resumes
        controller.pause();
        assertFalse(main.isFinishing());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The result is delivered by hand, after the permissions are granted so any check Main
        // makes on them passes.
        main.onRequestPermissionsResult(18, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        idle();
        assertEquals(gps, answer());
        // Only one dialog appears across the request and the resume, so resuming after the grant
        // does not open a second progress dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void dismissingTheDialogFinishesAndPausingStopsUpdates() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, request(1)).setup();
        idle();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // Dismissing the dialog finishes Main; the pause that follows must remove every listener,
        // so later fixes and the elapsed timeout produce no reply.
        controller.get().progressDialog.dismiss();
        idle();
        assertTrue(controller.get().isFinishing());
        controller.pause();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        simulate(new Location(GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        simulate(new Location(NETWORK_PROVIDER));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void aCallerThatIsGoneGetsAFailureToast() {
        shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, new Location(GPS_PROVIDER));
        // A binder whose every transaction throws DeadObjectException stands for a caller process
        // that has died.
        Messenger gone = new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        });
        Main main = launch(request(0).putExtra("messenger", gone));
        assertEquals("Failed to fetch", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void androidCreatesTheApplicationAndFindsMain() throws Exception {
        // The manifest must name LocationApplication as the application class and export Main so
        // that other apps can start it.
        assertTrue(app instanceof LocationApplication);
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, Main.class), 0).exported);
    }
}
