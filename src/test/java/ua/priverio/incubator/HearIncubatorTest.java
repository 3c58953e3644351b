package ua.priverio.incubator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.jjoe64.graphview.series.DataPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The incubator-to-phone half: frames played as tones by the stand-in reach the pages. */
@RunWith(RobolectricTestRunner.class)
public class HearIncubatorTest extends AppOnTheLine {
    static byte[] flagsFrame(int statusWord, int tempTarget, int tempCurrent, int humTarget, int humCurrent, int byte11, int byte12) {
        // Layout of the 13 bytes: status word and the two temperatures low byte first, then a
        // fixed 0x0e42 at bytes 6–7, then humidity target and current, a zero, byte 11 and byte
        // 12. The fixed value is 3650, which the main page shows as 36.5.
        return new byte[]{(byte) statusWord, (byte) (statusWord >> 8), (byte) tempTarget, (byte) (tempTarget >> 8),
                (byte) tempCurrent, (byte) (tempCurrent >> 8), (byte) 0x42, (byte) 0x0e, (byte) humTarget, (byte) humCurrent,
                0, (byte) byte11, (byte) byte12};
    }

    static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aFlagsFrameShowsOnTheMainAndCoolingPages() throws Exception {
        // cooler flag set, heaterMode 1, coolerMode 2 (red), 15 minutes of cooling
        show(flagsFrame(0x04, 3780, 3742, 55, 53, 0x24, 15));
        MainFragment main = activity.mainFragment;
        // The current temperature 3742 shows with one decimal by default.
        assertEquals("37.4", main.tempValueText.getText().toString());
        assertEquals("36.5", main.tempSecondaryText.getText().toString());
        assertEquals("37.8", main.tempSetpointText.getText().toString());
        assertEquals("53", main.humValueText.getText().toString());
        assertEquals("55", main.humSetpointText.getText().toString());
        assertEquals(R.drawable.ic_main_heat, drawable(main.heaterIcon));
        assertEquals(View.GONE, main.coolerLed.getVisibility());
        assertEquals(View.VISIBLE, main.heaterLed.getVisibility());
        assertEquals(R.drawable.ic_main_cool_red, drawable(activity.coolingFragment.coolerImage));
        assertEquals("15 мин", activity.coolingFragment.coolTimeView.getText().toString());

        // s_100 set on the settings page applies when the main page comes back
        activity.settingsFragment.s100Switch.performClick();
        // Leaving for page 2 and coming back makes onPageSelected(0) run refreshSettings.
        // Selecting page 0 while already on it would not.
        activity.pager.setCurrentItem(2);
        activity.pager.setCurrentItem(0);
        show(flagsFrame(0x01, 3780, 3742, 55, 53, 0x08, 0));
        // After s_100 is on, the same 3742 shows with two decimals.
        assertEquals("37.42", main.tempValueText.getText().toString());
        assertEquals("37.80", main.tempSetpointText.getText().toString());
        assertEquals(R.drawable.ic_main_heat_red, drawable(main.heaterIcon));
        assertEquals(View.VISIBLE, main.coolerLed.getVisibility());
        show(flagsFrame(0x01, 3780, 3742, 55, 53, 0x00, 0));
        // With byte 11 at zero, both the heater icon and the cooler icon turn dark.
        assertEquals(R.drawable.ic_main_heat_dark, drawable(main.heaterIcon));
        assertEquals(R.drawable.ic_main_cool_dark, drawable(activity.coolingFragment.coolerImage));
    }

    @Test
    public void aReadingFrameShowsOnTheTestPage() throws Exception {
        // Bytes 4–5 are 0x04d2 (1234) and bytes 6–7 are 0x2710 (10000), both low byte first, and
        // bytes 12–13 give vent_adc 3.
        show(new byte[]{0, 0, 0x01, 0, (byte) 0xd2, 0x04, 0x10, 0x27, 1, 0, 2, 0, 3, 0});
        IncubatorTestFragment test = activity.testFragment;
        assertFalse(test.ventSensEmuRadio.isChecked());
        assertTrue(test.someKeyRadio.isChecked());
        assertEquals("T1ref: 1234", test.t1RefText.getText().toString());
        assertEquals("T1r: 10000", test.t1Text.getText().toString());
        assertEquals("vent_adc: 3", test.ventAdcText.getText().toString());
    }

    @Test
    public void aStatusFrameFillsTheCalibrationFields() throws Exception {
        StatusPacket memory = new StatusPacket();
        memory.offsetT1 = 0.5f;
        memory.deltaT = -1.25f;
        memory.deltaHum = 3;
        memory.realDeltaHum = 7;
        memory.setup = 133;
        show(memory.toBytes());
        SettingsFragment settings = activity.settingsFragment;
        assertEquals("0.5", settings.offsetT1Edit.getText().toString());
        assertEquals("-1.25", settings.deltaTEdit.getText().toString());
        assertEquals("3", settings.deltaHumEdit.getText().toString());
        assertEquals("7", settings.realDeltaHumEdit.getText().toString());
        assertEquals("133", settings.setupEdit.getText().toString());
        assertTrue(settings.setup1Check.isChecked() && settings.setup4Check.isChecked() && settings.setup128Check.isChecked());
        assertFalse(settings.setup2Check.isChecked());
    }

    @Test
    public void silenceShowsNoSignalAndAFrameHidesIt() throws Exception {
        incubator.awaitPlayed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.mainFragment.messageText.getVisibility());
        assertEquals("Нет сигнала", activity.coolingFragment.messageView.getText().toString());
        assertEquals(View.VISIBLE, activity.coolingFragment.messageView.getVisibility());

        incubator.play(flagsFrame(0x01, 3780, 3742, 55, 53, 0, 0));
        incubator.awaitPlayed();
        // Only one posted task runs here, so the message must already be hidden after the first
        // callback that follows the frame.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.GONE, activity.mainFragment.messageText.getVisibility());
        assertEquals(View.GONE, activity.coolingFragment.messageView.getVisibility());
    }

    @Test
    public void historyReplaysIntoARecreatedActivity() throws Exception {
        show(flagsFrame(0x01, 3700, 3601, 50, 40, 0, 0));
        show(flagsFrame(0x01, 3700, 3602, 50, 41, 0, 0));
        // history is static, so the re-created main page gets both frames replayed into its graph.
        activity = controller.recreate().get();
        List<DataPoint> temps = points(activity.mainFragment.tempSeries);
        assertEquals(300, temps.size());
        // Temperatures are plotted in hundredths divided by 100, so 3601 becomes 36.01.
        assertEquals(36.01, temps.get(298).getY(), 0.001);
        assertEquals(36.02, temps.get(299).getY(), 0.001);
        assertEquals(304, temps.get(299).getX(), 0);
        assertEquals(41, points(activity.mainFragment.humSeries).get(299).getY(), 0.001);
    }

    static List<DataPoint> points(com.jjoe64.graphview.series.LineGraphSeries<DataPoint> series) {
        // Copies every point between the series' lowest and highest X into a list, in the order
        // the series returns them.
        List<DataPoint> points = new ArrayList<>();
        Iterator<DataPoint> values = series.getValues(series.getLowestValueX(), series.getHighestValueX());
        while (values.hasNext()) points.add(values.next());
        return points;
    }
}
