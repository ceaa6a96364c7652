package app.landenor.landenor_denki_air_con.Booking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Content of the booking tabs. The tabs only pick the page of BookingMainFragment's pager, which
 * shows the lists, so a tab's own content is empty.
 */
public class BookingListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }
}
