/*
 * The start: plays the host around the app under Robolectric. It registers the OPPOExService
 * stand-in, adds the vendor resources and the screen-hovering feature as the device would,
 * turns gesture switches on as the settings app would (those named in -Dswitches, else all
 * four), creates each service that the app asked Android to start, then turns them off.
 * Run it with the README's start command; the normal test run leaves it out.
 */
package com.oppo.exserviceui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IOppoExService;
import android.os.Looper;
import android.os.OPPOExService;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class ExServiceExample {
    static final String[] SWITCHES = {
        "oppo_double_finger_control_volume_enabled",
        "oppo_smart_apperceive_screen_capture",
        "oppo_blank_screen_multi_touch_camera_enabled",
        "oppo_gesture_screen_hovering"
    };

    /** The device's part: the vendor input service, vendor resources and features. */
    static OPPOExService host() {
        OPPOExService exService = new OPPOExService();
        ShadowServiceManager.addBinderService("OPPOExService", IOppoExService.class, exService);
        Application app = RuntimeEnvironment.getApplication();
        app.getAssets().addAssetPath("target/vendor-res.ap_");
        shadowOf(app.getPackageManager()).setSystemFeature("oppo.screen.hovering.support", true);
        Settings.Secure.putInt(app.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_DISPLAY_MAGNIFICATION_ENABLED, 0);
        return exService;
    }

    /** Sets a switch as the settings app would and lets the app hear of it. */
    static void setSwitch(String name, int value) {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), name, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android's part: creates each service that the app asked to start and destroys each
     * running one that it asked to stop; returns the classes of those destroyed.
     */
    static List<Class<?>> runServices(Map<Class<?>, ServiceController<? extends Service>> running)
            throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Class<?>> stopped = new ArrayList<>();
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            if (!running.containsKey(cls)) {
                running.put(cls, Robolectric.buildService(cls, intent).create());
            }
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = running.remove(cls);
            if (service != null) {
                service.destroy();
                stopped.add(cls);
            }
        }
        return stopped;
    }

    @Test
    public void start() throws Exception {
        host();
        String named = System.getProperty("switches", "");
        String[] switches = named.isEmpty() ? SWITCHES : named.split(",");
        Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
        for (String name : switches) {
            setSwitch(name, 1);
        }
        runServices(running);
        for (Class<?> cls : running.keySet()) {
            System.out.println("started: " + cls.getSimpleName());
        }
        for (String name : switches) {
            setSwitch(name, 0);
        }
        for (Class<?> cls : runServices(running)) {
            System.out.println("stopped: " + cls.getSimpleName());
        }
    }
}
