/*
 * launch builds one harness per test. The constructor resets shared state first: the AsyncTask
 * executor, the current playlist and the LocalBroadcastManager. It then registers the AudioService
 * and AudioCacheService binders before the activity is created. pump plays the system's part: it
 * idles the main looper, takes the next started-service intent and delivers it, repeating until
 * the queue is empty. select and idleFor act on the app and then pump, so assertions see the
 * settled state. serverUp and serverDown manage one static server shared by all harnesses in a
 * test.
 */
package com.torvara.songs.zahrahits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Android's part for the app under Robolectric, as the system would: creates the bound
 * services and hands their binders over, launches Audio593322, and delivers each intent that the
 * app starts to its service until none is left. AsyncTasks run on the main thread, so a pump
 * finishes their work too.
 */
final class AppHarness {
    static final int PORT = 8765;
    private static StubServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    ActivityController<Audio593322> controller;
    Audio593322 activity;
    /**
     * Controllers are kept per service class, so later starts of a regular service reach the same
     * instance, as they would with a running service.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * Counts up across every service of this harness, so each onStartCommand gets a new start id.
     */
    private int startId;
    /**
     * The last intent taken from the queue, compared by identity in pump.
     */
    private Intent previous;

    AppHarness() {
        // doInBackground runs inline on the calling thread; its result is posted to the main
        // looper, which pump idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Prevents a playlist from an earlier test carrying over into this one.
        Audio593322_PlaylistManager.setCurrentPlaylist(null);
        newLocalBroadcastManager();
        // Registered before launch creates the activity, so the app's bindService calls during
        // setup already receive these binders.
        audioService = bind(AudioService.class, "com.torvara.songs.zahrahits.audio.action.START",
                "com.torvara.songs.zahrahits.audio.action.PLAY");
        // The cast makes actions an array holding one null action. Without it, the varargs array
        // itself would be null and the loop below would throw.
        cacheService = bind(AudioCacheService.class, (String) null);
    }

    /**
     * LocalBroadcastManager keeps its instance, with the receivers of earlier runs, in a static of
     * the support library: a run of the app gets a new one, as a new process would.
     */
    private static void newLocalBroadcastManager() {
        try {
            // If the field cannot be found or set, the harness stops with an AssertionError rather
            // than running with stale receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The stand-in web host and station of the track list, up until serverDown: a test that starts
     * it stops it after (the next test may run in another Robolectric sandbox).
     */
    static void serverUp() throws Exception {
        // Starts the server at most once until serverDown, so several harnesses in one test share
        // it.
        if (server == null) {
            server = StubServer.start(PORT);
        }
    }

    static void serverDown() {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    /** Starts the app as its launcher would and lets it settle. */
    static AppHarness launch() {
        AppHarness h = new AppHarness();
        // setup takes the activity through create, start, postCreate, resume and visible before
        // the first pump.
        h.controller = Robolectric.buildActivity(Audio593322.class).setup();
        h.activity = h.controller.get();
        h.pump();
        return h;
    }

    /** Hands the service's binder to the app's binds: the bind intent's action is one of these. */
    private <T extends Service> T bind(Class<T> type, String... actions) {
        // onCreate runs once here. This single instance answers every bind and every later start
        // of the class.
        ServiceController<T> c = Robolectric.buildService(type).create();
        running.put(type, c);
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            // Only a bind intent matching this action and component is handed the registered
            // binder.
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    c.get().onBind(intent));
        }
        return c.get();
    }

    /** Runs the main looper and delivers started services' intents until nothing is left. */
    void pump() {
        // The 200 rounds bound a loop in which services keep starting one another; passing that
        // limit fails the test instead of hanging it.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the intent removes it from the shadow's queue, so each queued intent is seen
            // once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists each bindService among the started services; playTrack binds with
            // the PLAY intent right after starting it.
            if (intent != previous) {
                deliver(intent);
            }
            previous = intent;
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** One of the app's binds: Robolectric lists them with the started services, the system starts nothing. */
    boolean isBind(Intent intent) {
        // filterEquals compares action, data, type, component and categories but ignores extras.
        return intent.filterEquals(new Intent("com.torvara.songs.zahrahits.audio.action.START", null, app, AudioService.class))
                || intent.filterEquals(new Intent(app, AudioCacheService.class));
    }

    /**
     * Delivers one started intent to its service. An IntentService handles it on this thread, in
     * an instance of its own, as its worker thread would.
     */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        if (isBind(intent)) {
            return;
        }
        Class<?> type;
        try {
            // Every delivered intent must name a component; an implicit one would throw here.
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            // Each request gets a fresh IntentService that is created, handles one intent and is
            // destroyed, so no state carries over between requests.
            Robolectric.buildIntentService((Class<IntentService>) type, intent).create()
                    .handleIntent().destroy();
            return;
        }
        ServiceController<?> c = running.get(type);
        if (c == null) {
            c = Robolectric.buildService((Class<Service>) type).create();
            running.put(type, c);
        }
        // Start flags are 0, and the start id keeps rising across all services.
        c.withIntent(intent).startCommand(0, ++startId);
    }

    /** Selects an item of a track's context menu, with its group id, and lets the app settle. */
    void select(int group, int position) {
        // The position is given as the menu item's id, and the group id is set separately.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        pump();
    }

    /** Runs the main looper for a while, as time passes. */
    void idleFor(long millis) {
        // Advances the paused looper's clock, running the delayed messages that come due, before
        // the usual pump.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }
}
