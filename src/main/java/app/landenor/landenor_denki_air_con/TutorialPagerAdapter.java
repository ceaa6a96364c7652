/*
 * Supplies the three add-air tutorial pages to a ViewPager, creating a new fragment for each of
 * positions 0 to 2. getCount limits positions to that range, and any other position would get
 * null.
 */
package app.landenor.landenor_denki_air_con;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class TutorialPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private final int pageCount = 3;


    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            return AddAirTutorialPage1Fragment.newInstance();
        } else if (position == 1) {
            return AddAirTutorialPage2Fragment.newInstance();
        } else if (position == 2) {
            return AddAirTutorialPage3Fragment.newInstance();
        }

        return null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
