/*
 * Tests create it as a JUnit rule, then call start for the first intent and runUntil or await to
 * advance the app. The constructor registers one local receiver for every AudioCache broadcast
 * action, so received holds them in arrival order. Services are kept by class name, so repeated
 * start calls reuse one instance and only deliver another start command. runUntil pumps the main
 * looper and forwards every service start the code requests, last scans received from the newest
 * end, and await combines the two.
 */
package com.dramedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part under Robolectric: starts each service once and hands it every intent that
 * the code starts for it, runs the main looper, and records the AudioCache broadcasts. As a rule,
 * it destroys its services after each test, so that their receivers hear no later test.
 */
class Host extends ExternalResource
{
    /**
     * Broadcast suffixes that are recorded; an action missing from this list never reaches
     * received, so awaiting it would time out.
     */
    static final String[] EVENTS = {"ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<Intent>();
    /**
     * Keyed by component class name, so each service class is created only once per test.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    /**
     * Incremented on every start, so each start command gets a distinct, rising id.
     */
    private int startId;

    Host()
    {
        final IntentFilter filter = new IntentFilter();
        for (String event : EVENTS)
        {
            filter.addAction("com.dramedex.AudioCache.broadcast." + event);
        }
        // A filter must list every category an intent carries, so this lets broadcasts that carry
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Override
    protected void after()
    {
        for (ServiceController<? extends Service> controller : services.values())
        {
            // Destroying each service lets it drop any receivers it registered, so they do not
            // hear later tests.
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * An intent with com.dramedex.AudioCache.action.ACTION for AudioCacheService.
     */
    Intent action(String action)
    {
        return new Intent("com.dramedex.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    Service start(Intent intent)
    {
        // Requires an explicit component; action and the tests always build intents that way.
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null)
        {
            try
            {
                // Created once, with the first intent, and only on a service's first start.
                controller = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create();
            } catch (ClassNotFoundException exception)
            {
                throw new AssertionError(exception);
            }
            services.put(name, controller);
        }
        // Returns the live service so tests can call its methods directly.
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /**
     * Runs the main looper and starts the services that the code asks for until done is true.
     */
    void runUntil(BooleanSupplier done) throws InterruptedException
    {
        // Ten-second deadline, after which the wait fails with "timed out".
        final long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            // Runs tasks posted to the main thread; background threads may post more later, so the
            // loop repeats.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Each started service may post work or request further starts, so the looper is idled
            // after every one until none remain.
            while ((next = shadowOf(app).getNextStartedService()) != null)
            {
                start(next);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            // A short sleep gives background download threads time to progress between passes.
            Thread.sleep(5);
        }
    }

    /**
     * The last AudioCache broadcast of that event, or null.
     */
    Intent last(String event)
    {
        // Scans from the end so that the newest matching broadcast wins.
        for (int index = received.size() - 1; index >= 0; --index)
        {
            if (("com.dramedex.AudioCache.broadcast." + event).equals(received.get(index).getAction()))
            {
                return received.get(index);
            }
        }
        return null;
    }

    /**
     * Runs until an AudioCache broadcast of that event has come, and returns the last one.
     */
    Intent await(final String event) throws InterruptedException
    {
        runUntil(() -> last(event) != null);
        return last(event);
    }
}
