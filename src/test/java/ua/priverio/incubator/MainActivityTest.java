/*
 * Robolectric tests of MainActivity on its own: the starting page and paging, autostart on boot,
 * the stored settings switches, the paging lock driven by the status word, the PIN dialog around
 * the calibration offsets, and the setup check boxes.
 */
package ua.priverio.incubator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheMainPageWithPagingOn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(0, activity.pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.mainFragment.getView().getVisibility());
        // Being able to scroll right means paging is enabled.
        assertTrue(activity.pager.canScrollHorizontally(1));
        assertTrue(activity.coolingFragment != null && activity.settingsFragment != null && activity.testFragment != null);
    }

    @Test
    public void bootStartsTheAppOnlyWithAutostart() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without s_autostart, the boot broadcast starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // commit writes the flag right away, so the next broadcast sees it.
        MyApplication.editor.putBoolean("s_autostart", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsSwitchesAreStoredAndScreenOnKeepsTheScreenOn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.settingsFragment.s100Switch.performClick();
        assertTrue(MyApplication.preferences.getBoolean("s_100", false));
        activity.settingsFragment.screenOnSwitch.performClick();
        assertTrue(MyApplication.preferences.getBoolean("s_screenon", false));
        assertTrue(keepsScreenOn(activity));

        // A new activity reads s_screenon in onCreate, so it keeps the screen on too.
        assertTrue(keepsScreenOn(Robolectric.setupActivity(MainActivity.class)));
        activity.settingsFragment.screenOnSwitch.performClick();
        // Turning the switch off again clears the flag on the running activity.
        assertFalse(keepsScreenOn(activity));
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void lockBitsOfAFlagsFrameStopPaging() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Status word 0x20 locks paging, 0x01 unlocks it and 0x02 locks it again.
        activity.mainFragment.updateState(flags(0x20));
        assertFalse(activity.pager.canScrollHorizontally(1));
        activity.mainFragment.updateState(flags(0x01));
        assertTrue(activity.pager.canScrollHorizontally(1));
        activity.mainFragment.updateState(flags(0x02));
        assertFalse(activity.pager.canScrollHorizontally(1));
    }

    static FlagsPacket flags(int statusWord) {
        FlagsPacket fp = new FlagsPacket();
        // A 13-byte frame in which only the status word is non-zero.
        byte[] frame = new byte[13];
        frame[0] = (byte) statusWord;
        frame[1] = (byte) (statusWord >> 8);
        fp.parse(frame);
        return fp;
    }

    @Test
    public void aWrongPinTakesTheFocusFromTheOffsets() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.pager.setCurrentItem(2);
        SettingsFragment settings = activity.settingsFragment;
        settings.getView().findViewById(R.id.gocalib).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.offsetT1Edit.requestFocus());
        // Cancelling the PIN dialog with Back must take the focus away from the offset field.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.offsetT1Edit.hasFocus());

        assertTrue(settings.offsetT1Edit.requestFocus());
        // A wrong PIN also takes the focus away.
        enterPin("1234");
        assertFalse(settings.offsetT1Edit.hasFocus());

        assertTrue(settings.offsetT2Edit.requestFocus());
        enterPin("7777");
        // The correct PIN keeps the focus. Moving to another offset field afterwards opens no new
        // dialog.
        assertTrue(settings.offsetT2Edit.hasFocus());
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        settings.offsetT1Edit.requestFocus();
        assertTrue(pinDialog == ShadowDialog.getLatestDialog());
    }

    private static void enterPin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        findEditText(dialog.getWindow().getDecorView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(View view) {
        // A depth-first search that returns the first EditText found, or null.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void setupCheckBoxesSetAndClearTheirBits() {
        SettingsFragment settings = Robolectric.setupActivity(MainActivity.class).settingsFragment;
        settings.setup4Check.setChecked(true);
        settings.setup1Check.setChecked(true);
        settings.setup128Check.setChecked(true);
        // The setup value is the sum of the ticked bits: 4 + 1 + 128 = 133. Clearing 4 leaves 129.
        assertEquals("133", settings.setupEdit.getText().toString());
        settings.setup4Check.setChecked(false);
        assertEquals("129", settings.setupEdit.getText().toString());
    }
}
