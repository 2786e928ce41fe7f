/* Stand-in (stubs/) for what Android does for the app and Robolectric does not: creates the
   content providers and the services that the app binds, runs onStartCommand of each service that
   the app starts, starts the activity that an activity launched, answers the VPN consent dialog
   with yes, and runs the main loop until the screen shows what it waits for. */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.rensavio.Services.DigitalResistanceService;
import com.rensavio.Services.ProxyVPNService;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class Host {
    private static final Class<?>[] BOUND_SERVICES = {
            ProxyVPNService.class, DigitalResistanceService.class, de.blinkt.openvpn.core.OpenVPNService.class,
            app.openconnect.core.OpenVpnService.class, org.strongswan.android.logic.VpnStateService.class };
    private static final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void boot() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        mServices.clear();
        mActivities.clear();
        for (Class<?> service : BOUND_SERVICES)
            service((Class<? extends Service>) service);
    }

    /** The service's one instance, created as BIND_AUTO_CREATE creates it. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = mServices.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) type).create();
            mServices.put(type.getName(), controller);
            bind(new Intent(app(), type), controller.get());
            // ConnectedActivity binds the OpenVPN engine with its start action
            if (type == de.blinkt.openvpn.core.OpenVPNService.class)
                bind(new Intent(app(), type).setAction("de.blinkt.openvpn.START_SERVICE"), controller.get());
        }
        return (T) controller.get();
    }

    private static void bind(Intent intent, Service service) {
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs onStartCommand for each service that the app started since the last call. */
    public static void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            mServices.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, 1);
        }
    }

    /** The user says yes to the VPN consent dialog that the activity asked for. */
    public static void consent(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /** Starts the activity that the given one launched, as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mActivities.add(controller);
        // Robolectric records each bindService as a started service too; binding starts nothing
        while (shadowOf(app()).getNextStartedService() != null) { }
        return controller.get();
    }

    /** Runs the main loop until the condition holds, for 10 seconds at most. Activities that
     *  finished are paused, stopped and destroyed on the way. */
    public static void loopUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // the clock moves on as on a device, so delayed work (Picasso's batches) comes due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (ActivityController<? extends Activity> controller : new ArrayList<>(mActivities)) {
                if (controller.get().isFinishing()) {
                    mActivities.remove(controller);
                    controller.pause().stop().destroy();
                }
            }
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
