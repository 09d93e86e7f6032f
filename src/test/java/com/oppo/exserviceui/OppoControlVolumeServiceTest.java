/*
 * Runs the volume service in a simulated host and checks what two-finger drags do. The setup
 * registers the host, sets music and ring to 5 with music playing, and turns on the volume switch.
 * It then starts the service and reads its panel view by reflection. Each test sends touches
 * through Fingers and checks the volume, the panel's visibility and icon, and the panel's text and
 * progress.
 */
package com.oppo.exserviceui;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_RING;
import static com.oppo.exserviceui.ExServiceExample.SWITCHES;
import static com.oppo.exserviceui.ExServiceExample.host;
import static com.oppo.exserviceui.ExServiceExample.runServices;
import static com.oppo.exserviceui.ExServiceExample.setSwitch;
import static com.oppo.exserviceui.Fingers.idle;
import static com.oppo.exserviceui.Fingers.swipe;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.media.AudioManager;
import android.os.Looper;
import android.os.OPPOExService;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OppoControlVolumeServiceTest {
    // two fingers; 470 px of screen make volume steps of 23 px
    private static final float[] TWO = {100, 300, 200, 300};
    private OPPOExService mEx;
    private AudioManager mAudio;
    private View mPanel;

    @Before
    public void start() throws Exception {
        mEx = host();
        mAudio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        mAudio.setStreamVolume(STREAM_MUSIC, 5, 0);
        mAudio.setStreamVolume(STREAM_RING, 5, 0);
        // Music playing makes the service adjust STREAM_MUSIC.
        shadowOf(mAudio).setIsMusicActive(true);
        setSwitch(SWITCHES[0], 1);
        Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
        runServices(running);
        mPanel = ReflectionHelpers.getField(running.get(OppoControlVolumeService.class).get(),
                "mVolumeView");
    }

    private int icon() {
        ImageView type = mPanel.findViewById(R.id.volumeType);
        return shadowOf(type.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void twoFingersUpRaiseMusicAndShowThePanel() throws Exception {
        Fingers.down(mEx, TWO);
        // 50 px up with 23 px steps is two steps, raising music from 5 to 7; 4 px carry over and
        // do nothing.
        float[] at = Fingers.move(mEx, 0, -50, 5, TWO);
        idle();
        assertEquals(7, mAudio.getStreamVolume(STREAM_MUSIC));
        assertEquals(View.VISIBLE, mPanel.getVisibility());
        assertEquals(R.drawable.volume_media, icon());
        assertEquals(mPanel.getContext().getString(R.string.oppo_volume_media),
                ((TextView) mPanel.findViewById(R.id.volumeText)).getText().toString());
        // The progress view holds the percentage that the service computed from the new volume.
        assertEquals(7 * 100 / mAudio.getStreamMaxVolume(STREAM_MUSIC),
                (int) ReflectionHelpers.getField(mPanel.findViewById(R.id.volumeProgress), "mProgress"));
        Fingers.lift(mEx, at);
        idle();
        // The hide was posted 1000 ms after the last finger lifted, so idling the main looper for
        // a second runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, mPanel.getVisibility());
    }

    @Test
    public void downLowersAndOneFingerChangesNothing() throws Exception {
        // 50 px down is two steps, lowering music from 5 to 3.
        swipe(mEx, 0, 50, 5, TWO);
        assertEquals(3, mAudio.getStreamVolume(STREAM_MUSIC));
        // One finger sends no pointer down, so tracking stays off and the volume stays at 3.
        swipe(mEx, 0, -100, 5, 100, 300);
        assertEquals(3, mAudio.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void ringerWithoutMusicShowsSilentIcon() throws Exception {
        shadowOf(mAudio).setIsMusicActive(false);
        mAudio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // One 25 px move is one whole step, so the ring volume drops from 5 to 4. With no call and
        // no music playing, the ring stream is adjusted, and the silent ringer mode picks the
        // silent icon.
        swipe(mEx, 0, 25, 1, TWO);
        assertEquals(4, mAudio.getStreamVolume(STREAM_RING));
        assertEquals(5, mAudio.getStreamVolume(STREAM_MUSIC));
        assertEquals(R.drawable.volume_silent, icon());
    }
}
