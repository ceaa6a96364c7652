/*
 * Supplies two energy pages to a view pager: position 0 creates the day fragment and position 1
 * the month fragment.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class ControlPagerAdapter2 extends android.support.v4.app.FragmentPagerAdapter {
    private final int pageCount = 2;

    public ControlPagerAdapter2(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Returning the current tabs
        switch (position) {
            case 0:
                return EnergyDayFragment.newInstance();
            case 1:
                return EnergyMonthFragment.newInstance();
        }
        // Returns null for any position other than 0 or 1. The pager only asks for positions below
        // getCount.
        return null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
