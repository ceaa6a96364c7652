package app.landenor.landenor_denki_air_con.Booking;

import android.support.v4.app.n;
import android.support.v4.app.t;

public class BookingViewPagerAdapter extends t {

    private final int pageCount = 2;
    private String logTag = "BookingViewPagerAdapter";

    public BookingViewPagerAdapter(n fm) {
        super(fm);
    }

    /**
     * Position 0 gives ComingBookingFragment and 1 gives HistoryBookingFragment. pageCount must
     * match these branches; any other position returns null.
     */
    @Override
    public android.support.v4.app.j a(int position) {

        if(position == 0){
            return ComingBookingFragment.newInstance();

        }else if(position == 1){
            return HistoryBookingFragment.newInstance();

        }else{
            return null;
        }
    }

    @Override
    public int b() {
        return pageCount;
    }
}
