/*
 * Records, for every context the app calls through, which service intents come from bindService,
 * together with one running number for each start, bind and stop. Phone.run reads both maps, sorts
 * the pending calls by number, and removes each entry as it plays it.
 */
package jp.gartenia.android.clipboard_trial;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric lists a bind among the started services, and keeps starts and stops apart; this
 * marks the intents of binds, so that Phone creates a bound service without starting it, as
 * Android does, and numbers starts and stops, so that Phone plays them in the order they came.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class PhoneContext extends ShadowContextImpl {
    /**
     * Both maps compare by identity, because Phone looks up the very intent objects the queues
     * return, and two equal-looking intents from separate calls must stay apart. Both are
     * synchronized because the app's threads may also call.
     */
    static final Set<Intent> binds = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    static final Map<Intent, Long> order = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * One sequence for every kind of call and never reset. Only the relative order within a run
     * matters.
     */
    private static final AtomicLong count = new AtomicLong();

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Marked before super queues the intent, so the mark is already there when Phone reads the
        // queue.
        binds.add(service);
        order.put(service, count.incrementAndGet());
        return super.bindService(service, conn, flags);
    }

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        order.put(service, count.incrementAndGet());
        return super.startService(service);
    }

    @Override
    @Implementation
    protected ComponentName startForegroundService(Intent service) {
        order.put(service, count.incrementAndGet());
        return super.startForegroundService(service);
    }

    @Override
    @Implementation
    protected boolean stopService(Intent name) {
        // Numbered from the same sequence as the starts, so a stop and a start can be put in order
        // against each other.
        order.put(name, count.incrementAndGet());
        return super.stopService(name);
    }
}
