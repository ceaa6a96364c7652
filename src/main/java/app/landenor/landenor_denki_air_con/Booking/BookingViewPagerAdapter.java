/*
 * Supplies the two pages of a booking ViewPager: position 0 is the upcoming list and position 1
 * the history list, each a new fragment instance. As a state adapter, it may destroy off-screen
 * pages and call getItem again later.
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class BookingViewPagerAdapter extends FragmentStatePagerAdapter {

    private final int pageCount = 2;
    private String logTag = "BookingViewPagerAdapter";

    public BookingViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        if(position == 0){
            return ComingBookingFragment.newInstance();

        }else if(position == 1){
            return HistoryBookingFragment.newInstance();

        }else{
            // The pager only requests positions below getCount, which is 2.
            return null;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
