/*
 * Drives AudioCacheService inside a JVM test. The service under test is created once and started
 * through its controller. Every other service it starts is picked up from Robolectric's
 * started-service list, given a parcelled copy of its intent, and started on a controller kept per
 * class name. runUntil advances everything: it idles the main looper, starts pending services,
 * destroys the ones that stopped themselves, and repeats until a condition holds or nothing
 * happens. takeBroadcasts returns only the broadcasts sent since its previous call.
 */
package com.zalvovo.gentel.man;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part under Robolectric: the app that starts and binds AudioCacheService, and
 * Android, which runs the services it starts in turn and destroys one that stopped itself.
 */
class AudioCacheHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service = controller.get();

    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by every start this host makes, so each start gets a new, increasing start id.
     */
    private int startId;
    /**
     * Index into the app's cumulative broadcast list, pointing at the first broadcast not yet
     * taken.
     */
    private int broadcastsTaken;

    /**
     * Starts AudioCacheService with the intent and runs until nothing is left to do.
     */
    void send(Intent intent)
    {
        controller.withIntent(intent).startCommand(0, ++startId);
        settle();
    }

    ServiceBinder bind()
    {
        // Calls onBind directly rather than through bindService, so no connection callback is
        // involved.
        return (ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class));
    }

    void destroy()
    {
        controller.destroy();
        // Settling after destroy lets any services that destroy starts, such as a final save, run
        // and broadcast.
        settle();
    }

    void settle()
    {
        runUntil(() -> false);
    }

    /**
     * Runs the main looper and the started services until done is true or nothing has happened
     * for a while; gives up after about half a minute.
     */
    boolean runUntil(BooleanSupplier done)
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        // Example: 3000 rounds with a 10 ms sleep each give the half-minute limit, and ten quiet
        // rounds in a row, about 100 ms, count as done.
        for (int round = 0; round < 3000 && quiet < 10; round++)
        {
            looper.idle();
            if (done.getAsBoolean())
                return true;
            boolean busy = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
            {
                start(started);
                busy = true;
            }
            busy |= !running.isEmpty();
            for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); )
            {
                ServiceController<? extends Service> other = it.next();
                // An IntentService stops itself once its queue is empty; destroying it frees the
                // class name, so the next start gets a fresh instance.
                if (shadowOf(other.get()).isStoppedBySelf())
                {
                    other.destroy();
                    it.remove();
                }
            }
            // Any activity, including a service that is still running, resets the quiet count, so
            // only consecutive idle rounds add up.
            quiet = busy || !looper.isIdle() ? 0 : quiet + 1;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return done.getAsBoolean();
    }

    /**
     * As Android does, the service gets a parcelled copy of the intent, and one instance of each
     * service class takes every start until it is destroyed.
     */
    private void start(Intent intent)
    {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Extras such as AudioCacheMap are rebuilt here through their CREATOR, so the started
        // service never shares an object with the sender.
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> other = running.get(name);
        if (other == null)
        {
            try
            {
                other = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), delivered).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            running.put(name, other);
        }
        other.withIntent(delivered).startCommand(0, ++startId);
    }

    /**
     * The broadcasts sent since the last call, in order.
     */
    List<Intent> takeBroadcasts()
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        List<Intent> taken = new ArrayList<>();
        // The list is read under its own lock, and only the entries added since the last call are
        // copied.
        synchronized (sent)
        {
            for (; broadcastsTaken < sent.size(); broadcastsTaken++)
                taken.add(sent.get(broadcastsTaken));
        }
        return taken;
    }
}
