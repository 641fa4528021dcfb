/*
 * Holds eight FragmentThermostatDay pages in a swipeable pager with dot tabs, letting the user
 * edit the focused device's schedule page by page. The fragments are made once and kept in an
 * array, so a calendar update from the device reaches every page through refreshDeviceCalendar.
 * The activity is the device's refresh listener only between onResume and onPause. A shared
 * please-wait overlay blocks back navigation while it shows.
 */
package ba.bsmart.mbs.Activity.Thermostat;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import ba.bsmart.mbs.Devices.IDeviceRefresh;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

public class ActivityThermostatCalendar extends FragmentActivity implements IDeviceRefresh {
    private static final int NUM_PAGES = 8;
    public PopupWindow pleaseWaitPopup;
    View rootView;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * The adapter hands out these same instances, so the activity can call into pages that exist
     * in this array.
     */
    private FragmentThermostatDay fragments[] = new FragmentThermostatDay[NUM_PAGES];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thermostat_calendar);

        for (int i = 0; i < NUM_PAGES; i++) {
            fragments[i] = FragmentThermostatDay.newInstance(i);
        }

        mPager = findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOffscreenPageLimit(NUM_PAGES - 1);

        TabLayout tabLayout = findViewById(R.id.tabDotsThermotec);
        tabLayout.setupWithViewPager(mPager, true);

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);

        pleaseWaitPopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);

        rootView = findViewById(R.id.activity_therm_calendar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needs deviceInFocus to be set before this activity resumes.
        BocaStatic.deviceInFocus.setiDeviceRefresh(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BocaStatic.deviceInFocus.setiDeviceRefresh(null);
    }

    @Override
    public void onBackPressed() {
        if (pleaseWaitPopup.isShowing())
            return;

        // Back moves one page left and leaves the activity only from page 0.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    /**
     * Its View parameter fits a click-handler signature; it honours the overlay and then runs the
     * normal back logic.
     */
    public void onBackPressed(View view) {
        if (pleaseWaitPopup.isShowing())
            return;

        onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void refreshDeviceCalendar() {
        // Passes a device calendar update to all eight pages.
        for (int i = 0; i < NUM_PAGES; i++) fragments[i].refreshHours();
    }

    @Override
    public void refreshDeviceInfo() {
    }

    public void resetAllDaysToNoChange() {
        // Resets pages 0 to 6; page 7 is left as it is.
        for (int i = 0; i < 7; i++) {
            fragments[i].resetToNoChange();
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the array entry for the page, not a new fragment.
            return fragments[position];
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
