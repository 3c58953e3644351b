package ua.priverio.incubator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

/**
 * Hosts the main, cooling, settings and test pages in a DeactivatedViewPager and keeps each page
 * that attaches, so the incubator link can reach its views.
 */
public class MainActivity extends AppCompatActivity implements MainFragment.OnFragmentInteractionListener,
        CoolingFragment.OnCoolingActionListener, SettingsFragment.SettingsCallback,
        IncubatorTestFragment.TestListener {

    DeactivatedViewPager pager;
    MainFragment mainFragment;
    CoolingFragment coolingFragment;
    SettingsFragment settingsFragment;
    IncubatorTestFragment testFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.preferences.getBoolean("s_screenon", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        pager = (DeactivatedViewPager) findViewById(R.id.pager);
        // All four pages stay alive, so frames can reach any of them.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new MainFragment();
                    case 1: return new CoolingFragment();
                    case 2: return new SettingsFragment();
                    default: return new IncubatorTestFragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Settings changed on another page apply when the main page comes back.
                if (position == 0 && mainFragment != null) mainFragment.refreshSettings();
            }
        });
        pager.setPagingEnabled(true);
    }

    @Override
    public void onFragmentAttached(MainFragment fragment) {
        mainFragment = fragment;
    }

    @Override
    public void onFragmentAttached(CoolingFragment fragment) {
        coolingFragment = fragment;
    }

    @Override
    public void onFragmentAttached(IncubatorTestFragment fragment) {
        testFragment = fragment;
    }

    @Override
    public void register(SettingsFragment set) {
        settingsFragment = set;
    }

    @Override
    public void setControlsLocked(boolean value) {
        pager.setPagingEnabled(!value);
    }

    @Override
    public void onButtonPressed(String btn) {
    }

    @Override
    public void onTempStep(String direction) {
    }

    @Override
    public void setValue(int what, float val) {
    }

    @Override
    public void readMemory() {
    }

    @Override
    public void writeMemory() {
    }

    @Override
    public void onTestCommand(int relayState) {
    }
}
