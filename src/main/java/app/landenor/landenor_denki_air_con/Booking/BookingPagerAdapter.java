/*
 * Supplies the two pages for one job: position 0 is a JobDetailFragment and position 1 is a
 * BookingStatusFragment. Both are built from the job id given to the constructor.
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class BookingPagerAdapter extends FragmentPagerAdapter {
    private final int pageCount = 2;
    private String jobId;

    // Constructor
    public BookingPagerAdapter(FragmentManager fm, String id){
        super(fm);
        this.jobId = id;
    }

    // Get Item
    @Override
    public Fragment getItem(int position){
        // Any position other than 0 or 1 yields null. getCount reports 2.
        if(position == 0)
            return JobDetailFragment.newInstance(jobId);
        else if (position == 1)
            return BookingStatusFragment.newInstance(jobId);
        else
            return null;
    }

    //get Page count
    @Override
    public int getCount() {
        return pageCount;
    }
}
