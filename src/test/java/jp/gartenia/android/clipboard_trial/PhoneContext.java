package jp.gartenia.android.clipboard_trial;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric lists a bind among the started services; this marks the intents of binds so that
 * Phone creates a bound service without starting it, as Android does.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class PhoneContext extends ShadowContextImpl {
    static final Set<Intent> binds = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        binds.add(service);
        return super.bindService(service, conn, flags);
    }
}
