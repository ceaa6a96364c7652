/*
 * Supplies the two pages of the control pager: page 0 is built from the PollingTimer given at
 * construction, and page 1 is the more-options page.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import app.landenor.libs.PollingTimer;

//ViewPager adapter for control screen.

public class ControlPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter
{
    /**
     * This must equal the number of non-null cases in getItem(int).
     */
    private final int pageCount = 2;
    private PollingTimer device;
    public ControlPagerAdapter(FragmentManager fm, PollingTimer Device) {
        super(fm);

        device = Device;
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (position) {
            case 0:
                return DeviceHolder.newInstance(device);

            case 1:
                return ControlMoreFragment.newInstance();

            default:
                // Not reached while getCount returns pageCount, since the pager only asks for
                // positions below the count.
                return null;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

}
