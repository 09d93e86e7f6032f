/*
 * Checks how runServices starts and stops services as the switches change. mRunning is carried
 * between calls, so each call sees which services the previous one started.
 */
package com.oppo.exserviceui;

import static com.oppo.exserviceui.ExServiceExample.SWITCHES;
import static com.oppo.exserviceui.ExServiceExample.host;
import static com.oppo.exserviceui.ExServiceExample.runServices;
import static com.oppo.exserviceui.ExServiceExample.setSwitch;
import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.os.SystemProperties;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OppoExServiceClientAppTest {
    private final Map<Class<?>, ServiceController<? extends Service>> mRunning = new LinkedHashMap<>();

    @Before
    public void startVolumeAndCamera() throws Exception {
        host();
        setSwitch(SWITCHES[0], 1);
        setSwitch(SWITCHES[2], 1);
        runServices(mRunning);
        // Turning on SWITCHES[0] and SWITCHES[2] starts exactly these two services.
        assertEquals(Set.of(OppoControlVolumeService.class, OppoStartCameraService.class),
                mRunning.keySet());
    }

    @Test
    public void switchOffStopsItsServiceAndKillMyselfTheRest() throws Exception {
        setSwitch(SWITCHES[2], 0);
        assertEquals(List.of(OppoStartCameraService.class, OppoControlVolumeService.class),
                runServices(mRunning));
    }

    @Test
    public void dragInProgressKeepsTheOtherServices() throws Exception {
        // With dragstate 2, only the camera service stops, and the volume service stays in
        // mRunning.
        SystemProperties.set("persist.sys.oppo.dragstate", "2");
        setSwitch(SWITCHES[2], 0);
        assertEquals(List.of(OppoStartCameraService.class), runServices(mRunning));
        assertEquals(Set.of(OppoControlVolumeService.class), mRunning.keySet());
    }
}
