package ua.priverio.incubator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The phone-to-incubator half: commands go out as tones and the stand-in hears them. */
@RunWith(RobolectricTestRunner.class)
public class TalkToIncubatorTest extends AppOnTheLine {

    int heard(String command) {
        synchronized (incubator) {
            int count = 0;
            for (byte[] bytes : incubator.heard)
                if (new String(bytes, StandardCharsets.US_ASCII).equals(command)) count++;
            return count;
        }
    }

    /**
     * Pumps the main looper every 20 ms for the given real time, so delayed repeat steps posted by
     * a long press can run.
     */
    void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void setpointButtonsReachTheIncubatorAndALongPressRepeatsWhileHeld() throws Exception {
        activity.mainFragment.tempPlusButton.performClick();
        incubator.awaitHeard(1);
        assertEquals(1, heard("T+"));

        Button minus = activity.mainFragment.humMinusButton;
        // The button is pressed before the long click so the repeat keeps going while it stays
        // pressed.
        minus.setPressed(true);
        minus.performLongClick();
        runFor(800);
        minus.setPressed(false);
        // After release, the wait lets the last queued burst be heard. The unchanged count 600 ms
        // later shows that the repeat has stopped.
        runFor(600);
        int whileHeld = heard("H-");
        assertTrue("H- sent " + whileHeld + " times", whileHeld >= 2);
        runFor(600);
        assertEquals(whileHeld, heard("H-"));

        MainFragment main = activity.mainFragment;
        holdAndDetach(main, main.tempPlusButton, main.tempMinusButton, main.humPlusButton, minus);
    }

    /** Steps posted by held buttons just before their page detaches are dropped, not a crash. */
    void holdAndDetach(android.support.v4.app.Fragment page, Button... buttons) throws InterruptedException {
        for (Button button : buttons) {
            button.setPressed(true);
            button.performLongClick();
        }
        // Gives the held buttons time to post their repeat steps before the page is removed.
        Thread.sleep(250);
        // commitNow removes the page synchronously, so the idle that follows runs steps posted for
        // a page that is already gone.
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        for (Button button : buttons) button.setPressed(false);
    }

    @Test
    public void aCoolingStepReachesTheIncubator() throws Exception {
        activity.coolingFragment.minusButton.performClick();
        incubator.awaitHeard(1);
        assertEquals(1, heard("T-"));

        CoolingFragment cooling = activity.coolingFragment;
        holdAndDetach(cooling, cooling.plusButton, cooling.minusButton);
    }

    @Test
    public void readFillsTheFieldsAndWriteSendsTheEditedImage() throws Exception {
        incubator.memory.offsetT1 = 0.25f;
        incubator.memory.alarmHumMin = 60;
        incubator.memory.setup = 5;
        SettingsFragment settings = activity.settingsFragment;
        settings.getView().findViewById(R.id.memRead).performClick();
        incubator.awaitHeard(1);
        assertEquals(1, heard("R"));
        incubator.awaitPlayed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.25", settings.offsetT1Edit.getText().toString());
        assertEquals("60", settings.alarmHumMinEdit.getText().toString());
        assertTrue(settings.setup4Check.isChecked());

        settings.offsetHumEdit.setText("-2.5");
        settings.alarmHumMaxEdit.setText("80");
        // setup was 5 (4 + 1); adding bit 8 makes 13.
        settings.setup8Check.setChecked(true);
        settings.getView().findViewById(R.id.memWrite).performClick();
        incubator.awaitHeard(2);
        byte[] image = incubator.heard.get(1);
        assertEquals(28, image.length);
        // The CRC sits in bytes 26–27, low byte first, and covers the first 26 bytes.
        int crc = (image[26] & 0xFF) | (image[27] & 0xFF) << 8;
        assertEquals(new Crc16().crc16(image, 26), crc);
        StatusPacket memory = incubator.memory;
        assertEquals(0.25f, memory.offsetT1, 0);
        assertEquals(-2.5f, memory.offsetHum, 0);
        assertEquals(60, memory.alarmHumMin);
        assertEquals(80, memory.alarmHumMax);
        assertEquals(13, memory.setup);
    }

    @Test
    public void testSwitchesAndStartStopReachTheIncubator() throws Exception {
        IncubatorTestFragment test = activity.testFragment;
        test.heaterSwitch.setChecked(true);
        test.rotate1Switch.setChecked(true);
        test.startButton.performClick();
        assertEquals(View.GONE, test.startButton.getVisibility());
        assertEquals(View.VISIBLE, test.stopButton.getVisibility());
        test.stopButton.performClick();
        assertEquals(View.VISIBLE, test.startButton.getVisibility());
        assertEquals(View.GONE, test.stopButton.getVisibility());
        incubator.awaitHeard(4);
        // Every switch change sends the current relay word. The heater gives 0x0008, rotate1 adds
        // 0x0200, Start repeats 0x0208, and Stop sends 0x4000.
        assertArrayEquals(new byte[]{'S', 0x08, 0x00}, incubator.heard.get(0));
        assertArrayEquals(new byte[]{'S', 0x08, 0x02}, incubator.heard.get(1));
        assertArrayEquals(new byte[]{'S', 0x08, 0x02}, incubator.heard.get(2));
        assertArrayEquals(new byte[]{'S', 0x00, 0x40}, incubator.heard.get(3));
    }

    @Test
    public void crc16IsModbus() {
        // 0x4B37 is the published CRC-16/MODBUS check value for the ASCII string "123456789".
        assertEquals(0x4B37, new Crc16().crc16("123456789".getBytes(StandardCharsets.US_ASCII), 9));
    }
}
