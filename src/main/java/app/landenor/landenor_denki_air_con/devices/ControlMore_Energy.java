package app.landenor.landenor_denki_air_con.devices;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.landenor.landenor_denki_air_con.R;

/**
 * Energy screen: a pager of pages with an indicator image that follows the current page.
 */
public class ControlMore_Energy extends FragmentActivity {

    // Main container pager and
    // its adapter
    public static ViewPager pager;
    private ControlPagerAdapter2 pagerAdapter;

    // Energy status indicator
    private ImageView indicatorImage;

    // Close command button
    private ImageButton btnExit;

    /**
     * Only index 1 shows the second indicator; every other index shows the first.
     */
    private void updateIndicator(int index) {
        if (index == 1)
            indicatorImage.setImageResource(R.drawable.ic_energy_indicator_2);
        else
            indicatorImage.setImageResource(R.drawable.ic_energy_indicator_1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_more_energy);

        // Retrieve a reference to the
        // energy indicator image view
        indicatorImage = (ImageView) findViewById(R.id.imgEnergyIndicator);

        // Get reference to close/exit button
        // and bind a close activity handler
        btnExit = (ImageButton) findViewById(R.id.btnEnergyExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Instantiate a new ViewPager Adapter
        pagerAdapter = new ControlPagerAdapter2(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pagerEnergy);

        // Attach
        pager.setAdapter(pagerAdapter);

        // Attach a page change listener
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {
                // Reads the pager's current item instead of using the callback argument, and
                // captures it as final for the runnable. runOnUiThread runs at once when already
                // on the UI thread.
                final int current = pager.getCurrentItem();
                ControlMore_Energy.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateIndicator(current);
                    }
                });
            }

            @Override
            public void onPageSelected(int state) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drop the shared pager reference only if it still points at this activity's view
        if (pager == findViewById(R.id.pagerEnergy))
            pager = null;
        super.onDestroy();
    }
}
