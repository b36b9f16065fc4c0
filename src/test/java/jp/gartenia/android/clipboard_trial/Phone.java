/*
 * Stands in for the device under Robolectric. It keeps one ServiceController per declared service,
 * plays the starts, binds and stops the app queued in the order PhoneContext numbered them, opens
 * started activities of the app, and keeps every other intent in outside. run is the loop that
 * drives all of this, and launch, pass, rotate and waitFor all end in it. The created map is the
 * shared truth of which service instances are alive; service(), listRunning and
 * keepForegroundNotifications read it, and start and stop change it.
 */
package jp.gartenia.android.clipboard_trial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays the phone for the app under Robolectric: creates, starts, binds and stops the app's
 * services as it asks, opens the app's activities it starts and keeps the other intents it sends,
 * and grants what a user grants in the system settings.
 */
public class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, in manifest order. A stopped service's controller is replaced with a
     * fresh, uncreated one, so the next start builds a new instance.
     */
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * True from create until destroy. service(), listRunning, rotate and the self-stop check in
     * run depend on it.
     */
    final Map<String, Boolean> created = new LinkedHashMap<>();
    /** The intents for other apps and system screens, in order. */
    final List<Intent> outside = new ArrayList<>();
    final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Shared by all services, so each startCommand gets a new, increasing id.
     */
    private int startId = 0;

    public Phone() {
        // Android never calls onServiceDisconnected on unbindService; Robolectric does unless told.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        try {
            // Every service in the manifest gets a controller up front, so start and stop always
            // find a controller for the app's own services. Any lookup failure aborts the test.
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                prepare(info.name);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Grants the overlay and turns on the app's accessibility service, as a user does. */
    public void grantOverlayAndAccess() {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + Access.class.getName());
    }

    /** A returning user: the first-use explanation was confirmed on an earlier run. */
    public void explained() {
        app.getSharedPreferences("swipe", 0).edit().putBoolean("q_setsumeizumi", true).commit();
    }

    @SuppressWarnings("unchecked")
    private void prepare(String name) throws ClassNotFoundException {
        // Built but not created. get() returns an instance whose onCreate has not run.
        ServiceController<? extends Service> controller =
                Robolectric.buildService((Class<? extends Service>) Class.forName(name));
        Intent intent = new Intent(app, controller.get().getClass());
        try {
            // Registers the binder from onBind so that the app's bindService reaches this
            // controller's instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    controller.get().onBind(intent));
        } catch (RuntimeException e) {
            // Bound only by the system (the tile, the accessibility service).
        }
        // Replaces any earlier controller under the same name and marks it not created.
        services.put(name, controller);
        created.put(name, false);
    }

    /** Launches the activity as the launcher does, then runs what follows. */
    public <T extends android.app.Activity> T launch(Class<T> cls, Intent intent) {
        // setup runs the activity up to resumed. run then plays whatever its onCreate and onResume
        // started.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        run();
        return controller.get();
    }

    /** Until nothing is pending: services started, bound or stopped, and activities started. */
    public void run() {
        // At most 50 rounds, and a round with no work returns at once. For example, if a launch
        // starts BoardService2 in round 1 and it starts LayerService2, that start is handled in
        // round 2, and round 3 finds nothing and returns.
        for (int round = 0; round < 50; round++) {
            boolean busy = false;
            Intent intent;
            List<Intent> starts = new ArrayList<>();
            List<Intent> stops = new ArrayList<>();
            while ((intent = shadowOf(app).getNextStartedService()) != null) starts.add(intent);
            while ((intent = shadowOf(app).getNextStoppedService()) != null) stops.add(intent);
            List<Intent> calls = new ArrayList<>(starts);
            calls.addAll(stops);
            // Sorted by the number PhoneContext gave at call time. Intents it never saw go last.
            // For example, a stopService numbered 5 and a startService numbered 6 for the same
            // service play as stop then start, leaving it running.
            calls.sort(Comparator.comparing(call -> PhoneContext.order.getOrDefault(call, Long.MAX_VALUE)));
            for (Intent call : calls) {
                busy = true;
                // Dropped once played, so the map only holds pending calls.
                PhoneContext.order.remove(call);
                if (stops.contains(call)) stop(call.getComponent().getClassName());
                else start(call);
            }
            // Iterates a copy because stop rebuilds the entry for the name.
            for (String name : new ArrayList<>(services.keySet())) {
                // Only created services are checked. stop replaces the controller, so the
                // stopped-by-self flag does not carry over to the next instance.
                if (created.get(name) && shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    busy = true;
                    stop(name);
                }
            }
            // Each started activity is either opened as an app activity or recorded in outside.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                open(intent);
            }
            // Finishing activities are driven to destroyed and dropped, so activity() no longer
            // returns them.
            for (ActivityController<?> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing()) {
                    busy = true;
                    activities.remove(controller);
                    controller.pause().stop().destroy();
                }
            }
            // Runs posted work, which may queue new starts. That is why a busy round loops again.
            ShadowLooper.idleMainLooper();
            if (!busy) return;
        }
    }

    /** The open activity of the class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends android.app.Activity> ActivityController<T> activity(Class<T> cls) {
        // Returns the first match in opening order.
        for (ActivityController<?> controller : activities) {
            if (cls.isInstance(controller.get())) return (ActivityController<T>) controller;
        }
        return null;
    }

    /**
     * Lets time pass, on the main looper and for the app's threads, until the condition holds;
     * fails when it does not within 10 s.
     */
    public void waitFor(BooleanSupplier condition) {
        // Up to 200 tries. Each sleeps 20 ms of real time for the app's threads and moves the
        // looper 50 ms, so 200 × 50 ms gives the 10 s limit.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            pass(50);
        }
        // Checked once more so that a failure carries a message.
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    /** Lets the given time pass on the main looper, then runs what follows. */
    public void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        run();
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // Removing the mark both tells whether this was a bind and clears it, so the same intent
        // is never treated as a bind twice.
        boolean bind = PhoneContext.binds.remove(intent);
        // Created only once per life. The running list is refreshed so the app's own query of
        // running services sees the new one.
        if (!created.get(name)) {
            created.put(name, true);
            controller.create();
            listRunning();
        }
        // A bind creates the service without onStartCommand. A start passes flags 0 and the next
        // id.
        if (!bind) controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void stop(String name) {
        // Stopping a service that is not running does nothing.
        if (!created.get(name)) return;
        // Destroy, then a fresh uncreated controller, so a later start creates a new instance.
        services.get(name).destroy();
        try {
            prepare(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Runs after the destroy, once the stopped service's notification may have been cancelled.
        keepForegroundNotifications();
        listRunning();
    }

    /**
     * Rebuilt from the created flags, so ActivityManager lists exactly the live services, in
     * manifest order.
     */
    private void listRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            if (created.get(name)) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, name);
                running.add(info);
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * Android does not cancel a stopped service's notification while another running service of
     * the app is in the foreground under the same id; Robolectric does, so it is put back.
     */
    private void keepForegroundNotifications() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (String name : services.keySet()) {
            // Services that are not created are skipped. So is any shadow that is not a
            // ShadowService.
            Object shadow = created.get(name) ? Shadow.extract(services.get(name).get()) : null;
            if (!(shadow instanceof ShadowService)) continue;
            ShadowService service = (ShadowService) shadow;
            // Only a service that is still in the foreground gets its missing notification posted
            // again, under its own id.
            if (!service.isForegroundStopped() && service.getLastForegroundNotification() != null
                    && shadowOf(manager).getNotification(service.getLastForegroundNotificationId()) == null) {
                manager.notify(service.getLastForegroundNotificationId(), service.getLastForegroundNotification());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        // An implicit intent, such as a chooser or a settings action, or an intent for another
        // package, is kept in outside instead of opened.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        try {
            // Opened to resumed and tracked, so a later run tears it down when it finishes.
            activities.add(Robolectric.buildActivity(
                    (Class<? extends android.app.Activity>) Class.forName(component.getClassName()), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns the phone to the other orientation and tells the running services, as Android does. */
    public void rotate() {
        // Reads the current orientation and switches to the other one. The "+" qualifier keeps the
        // rest of the configuration.
        boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        for (String name : new ArrayList<>(services.keySet())) {
            // Only live instances are told about the new configuration.
            if (created.get(name)) services.get(name).get().onConfigurationChanged(app.getResources().getConfiguration());
        }
        run();
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // Null means the service is not alive now, either never created or stopped since.
        return created.get(cls.getName()) ? (T) services.get(cls.getName()).get() : null;
    }

    /** The views the app has added to the window manager, in order. */
    public List<View> windows() {
        // The windows added through WindowManager.addView, in the order they were added.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    public List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Draws a view into a PNG file. */
    public static void savePng(View view, File file) throws Exception {
        // A view that has not been laid out is measured within 1080 × 1920, so it takes its wanted
        // size up to that bound.
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // The size is clamped to at least 1, because a bitmap needs a positive size and a measured
        // size can still be 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates missing folders. The quality value has no effect for PNG.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
