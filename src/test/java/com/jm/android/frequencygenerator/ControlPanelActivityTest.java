/*
 * Robolectric tests drive ControlPanelActivity through its lifecycle and the main looper's clock.
 * They check its tiles, menu, status ticker, version check, consent reset, pro-screen prompt and
 * saved preferences. setUp resets the state that outlives an activity: the static
 * newVersionAvailable flag and the recorded analytics events, which tests inspect through logged.
 * Preferences are written before an activity is built so that the activity reads them at start.
 * Started activities are read back from the activity's shadow, one per call.
 */
package com.jm.android.frequencygenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

import com.google.android.gms.internal.consent_sdk.c7_2;
import com.google.android.gms.internal.consent_sdk.d;
import com.google.android.gms.internal.consent_sdk.h_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.audio.FetchTextTask;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivityTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The preferences file the activity loads at start. Values seeded here before
        // buildActivity become its starting state.
        prefs = context.getSharedPreferences("FrequencyGeneratorPreferences", Context.MODE_PRIVATE);
        // This static flag survives between tests, so it must be cleared before each one.
        ControlPanelActivity.newVersionAvailable = false;
        FirebaseAnalytics.getInstance(context).events.clear();
    }

    private static void idle(long ms) {
        // Advances the looper clock and runs every delayed message that falls due, which is how
        // the ticker's timed steps are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(ControlPanelActivity a) {
        return a.wikiTextView.getText().toString();
    }

    private boolean logged(String event) {
        // Each recorded event is an array whose first element is the event name.
        for (Object[] e : FirebaseAnalytics.getInstance(context).events) if (event.equals(e[0])) return true;
        return false;
    }

    /** The activity's options menu as it builds it. */
    private static Menu optionsMenu(Activity a) {
        // A PopupMenu's Menu collects the items that onCreateOptionsMenu adds, without needing an
        // action bar.
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Picks an item of the window's options panel, as a tap in the overflow menu does. */
    private static boolean select(Activity a, int itemId) {
        // Routes the item through the window to the activity's item handler. The return value
        // tells whether the item was handled.
        return a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
    }

    @Test
    public void opensWithTilesGraphsBannerAndChannel() {
        ControlPanelActivity a = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        int[] graphs = {R.id.toneGraph, R.id.multitoneGraph, R.id.noiseGraph, R.id.programmerGraph};
        // Expected series per graph, in the order of the graphs array: only the multitone graph
        // has two.
        int[] series = {1, 2, 1, 1};
        for (int i = 0; i < graphs.length; i++) {
            assertEquals(series[i], ((GraphView) a.findViewById(graphs[i])).getSeries().size());
        }
        List<DataPoint> tonePoints = new ArrayList<>();
        a.toneSeries.getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY).forEachRemaining(tonePoints::add);
        assertEquals(200, tonePoints.size());
        assertEquals(View.VISIBLE, a.proVersionLayout.getVisibility());
        assertEquals(context.getString(R.string.app_name_small), a.getTitle().toString());
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(context.getString(R.string.notificationChannelID)));
    }

    @Test
    public void proUserSeesProTitleAndRateButNoBanner() {
        prefs.edit().putBoolean("userIsPro", true).commit();
        ControlPanelActivity a = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        assertEquals(View.GONE, a.proVersionLayout.getVisibility());
        assertEquals(context.getString(R.string.app_name_small_pro), a.getTitle().toString());
        assertTrue(optionsMenu(a).findItem(R.id.menuRate).isVisible());
    }

    @Test
    public void tilesAreBlockedWhileExpired() {
        ControlPanelActivity a = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        // In the test environment the activity starts as expired, so the tile clicks below start
        // nothing.
        assertTrue(a.appHasExpired);
        int[] tiles = {R.id.toneLayout, R.id.multitoneLayout, R.id.noiseLayout, R.id.programmerLayout};
        for (int tile : tiles) {
            a.findViewById(tile).performClick();
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        String warning = context.getString(R.string.thisAppVersionIsVeryOld, 1);
        assertEquals(warning, text(a));
        assertTrue(logged("AppHasExpiredMessage"));
        // tapping the warning opens the store page
        a.wikiTextView.performClick();
        assertEquals("market://details?id=com.jm.android.frequencygenerator",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void tilesOpenTheGeneratorsOncePerLaunch() {
        ActivityController<ControlPanelActivity> c = Robolectric.buildActivity(ControlPanelActivity.class).setup();
        ControlPanelActivity a = c.get();
        // Cleared by hand so the tiles start their screens.
        a.appHasExpired = false;
        int[] tiles = {R.id.toneLayout, R.id.multitoneLayout, R.id.noiseLayout, R.id.programmerLayout};
        Class<?>[] screens = {ToneActivity.class, MultiToneActivity.class, NoiseActivity.class, ProgrammerActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            a.findViewById(tiles[i]).performClick();
            IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            // Tiles use request codes 2 to 5, in tile order.
            assertEquals(i + 2, started.requestCode);
            // a second tap before the screen returns does nothing
            a.findViewById(tiles[i]).performClick();
            assertNull(shadowOf(a).getNextStartedActivityForResult());
            // The second tap is ignored until the activity has paused and resumed, which is why
            // each tile is followed by this cycle.
            c.pause().resume();
        }
    }

    @Test
    public void menuItemsOpenWhatTheyName() {
        ControlPanelActivity a = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        assertFalse(optionsMenu(a).findItem(R.id.menuRate).isVisible());
        int[] items = {R.id.menuProVersion, R.id.menuSettings, R.id.menuFileList, R.id.menuFaq};
        Class<?>[] screens = {ProVersionActivity.class, SoundConfigurationActivity.class, FileListActivity.class, FaqActivity.class};
        // Request codes expected for the four menu screens, in item order.
        int[] codes = {1, 7, 8, 9};
        for (int i = 0; i < items.length; i++) {
            assertTrue(select(a, items[i]));
            IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(codes[i], started.requestCode);
        }
        select(a, R.id.menuMyApps);
        Intent myApps = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, myApps.getAction());
        assertEquals(context.getString(R.string.storeLink), myApps.getDataString());
        select(a, R.id.menuRate);
        assertEquals("market://details?id=com.jm.android.frequencygenerator", shadowOf(a).getNextStartedActivity().getDataString());
        select(a, R.id.menuShare);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context.getString(R.string.appLink), share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(logged("ControlPanelMenu"));
    }

    @Test
    public void statusTickerStepsThroughItsMessages() {
        ControlPanelActivity a = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        // The ticker shows powerOn after 200 ms and moves on every 2 s. After the sample-rate
        // message, steps wait statusDelay each, ending at step 6.
        idle(200);
        assertEquals(context.getString(R.string.powerOn), text(a));
        idle(2000);
        assertEquals(context.getString(R.string.keepTheVolumeLow), text(a));
        idle(2000);
        assertTrue(text(a).startsWith("Native DAC sample rate: "));
        idle(a.statusDelay);
        assertEquals(context.getString(R.string.writeReview), text(a));
        assertTrue(logged("WriteReviewMessage"));
        idle(a.statusDelay);
        assertEquals(context.getString(R.string.readTheFAQ), text(a));
        idle(a.statusDelay);
        assertEquals(context.getString(R.string.chooseTheModule), text(a));
        assertEquals(6, a.statusStep);
    }

    @Test
    public void statusTickerStopsAtTheNewVersionMessageAfterAKilledPlay() {
        // A stored isPlaying flag at launch makes the ticker open with appWasKilled.
        prefs.edit().putBoolean("isPlaying", true).commit();
        ControlPanelActivity a = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        // Set after setup, so the ticker reaches the new-version message instead of its usual
        // sequence.
        ControlPanelActivity.newVersionAvailable = true;
        idle(200);
        assertEquals(context.getString(R.string.appWasKilled), text(a));
        // appWasKilled stays on screen for 10 s before the usual messages resume.
        idle(10000);
        assertEquals(context.getString(R.string.keepTheVolumeLow), text(a));
        idle(2000);
        idle(a.statusDelay);
        assertEquals(context.getString(R.string.newVersionAvailable), text(a));
        assertEquals(100, a.statusStep);
        // Once at step 100 the ticker no longer advances, even after a further minute.
        idle(60000);
        assertEquals(context.getString(R.string.newVersionAvailable), text(a));
        a.wikiTextView.performClick();
        assertEquals("market://details?id=com.jm.android.frequencygenerator",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void versionCheckReadsTheServedNumber() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.txt", exchange -> {
            byte[] body = "299\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ActivityController<ControlPanelActivity> c = Robolectric.buildActivity(ControlPanelActivity.class).setup();
            ControlPanelActivity a = c.get();
            FetchTextTask task = new FetchTextTask();
            task.execute(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt"});
            // get waits for the background fetch to finish. The idle that follows runs its result
            // on the main thread.
            task.get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ControlPanelActivity.newVersionAvailable);
            // After a restart, the ticker shows the new-version message set by the fetch.
            c.pause().stop().restart();
            assertEquals(context.getString(R.string.newVersionAvailable), text(a));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void restartShowsChooseTheModuleWithoutNewVersion() {
        ActivityController<ControlPanelActivity> c = Robolectric.buildActivity(ControlPanelActivity.class).setup();
        c.pause().stop().restart();
        assertEquals(context.getString(R.string.chooseTheModule), text(c.get()));
    }

    @Test
    public void consentIsAskedAndAResetClearsTheStoredConsent() {
        ActivityController<ControlPanelActivity> c = Robolectric.buildActivity(ControlPanelActivity.class).setup();
        ControlPanelActivity a = c.get();
        // Runs the queued consent callbacks so the ad flags are set before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.consentInformation.canRequestAds());
        assertTrue(a.canShowAds);
        assertTrue(a.adsInitialized);

        h_2 store = ((c7_2) d.s(context).h).d().a;
        // Seeds a stored entry so the test can see the reset remove it.
        store.b.edit().putString("stored_info", "x").commit();
        prefs.edit().putBoolean("resetConsent", true).commit();
        // The resume reads resetConsent, clears the stored consent and clears the flag itself.
        c.pause().resume();
        assertFalse(store.b.contains("stored_info"));
        assertFalse(store.b.contains("consent_status"));
        assertFalse(prefs.getBoolean("resetConsent", true));
        // Right after the reset ads cannot be requested, and they can again once the looper has
        // run the new consent request.
        assertFalse(a.consentInformation.canRequestAds());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.consentInformation.canRequestAds());
    }

    @Test
    public void returningFromAGeneratorSometimesOpensTheProScreen() {
        ControlPanelActivity a = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        // Returns with request code 8 never open the pro screen, even after 400 of them.
        for (int i = 0; i < 400; i++) a.onActivityResult(8, Activity.RESULT_OK, null);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Returns with code 2 open it only now and then, so the loop stops at the first started
        // activity, after at most 400 tries.
        for (int i = 0; i < 400 && shadowOf(a).peekNextStartedActivity() == null; i++) {
            a.onActivityResult(2, Activity.RESULT_OK, null);
        }
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ProVersionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        // back from the pro screen as a pro user: banner hidden
        prefs.edit().putBoolean("userIsPro", true).commit();
        // Returning from the pro screen re-reads userIsPro and hides the banner.
        a.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(View.GONE, a.proVersionLayout.getVisibility());
    }

    @Test
    public void pauseAndStopSaveThePreferences() {
        prefs.edit().putInt("sessionPlayCount", 7).putBoolean("isPlaying", true).commit();
        ActivityController<ControlPanelActivity> c = Robolectric.buildActivity(ControlPanelActivity.class).setup();
        ControlPanelActivity a = c.get();
        a.adClickedTotalCount = 3;
        c.pause().stop();
        // Pausing and stopping resets the session count and clears isPlaying. It also stores the
        // ad count and install date, and writes the last pro-screen time to the activity's own
        // preferences rather than the shared file.
        assertEquals(0, prefs.getInt("sessionPlayCount", -1));
        assertFalse(prefs.getBoolean("isPlaying", true));
        assertEquals(3, prefs.getInt("adClickedTotalCount", 0));
        assertEquals(a.installDate, prefs.getLong("installDate", 0));
        assertEquals(a.lastProVersionScreenShown, a.getPreferences(Context.MODE_PRIVATE).getLong("lastProversionScreenShown", -1));
        a.adClickedTotalCount = 0;
        // Reading the preferences back restores the ad count that was saved on stop.
        a.loadPreferences();
        assertEquals(3, a.adClickedTotalCount);
    }
}
