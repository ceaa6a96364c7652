/*
 * Plays the third tutorial clip and follows page changes on the static AddAirVideoTutorial.pager.
 * When its view is built, the clip starts only if page 2 is current. A page-change listener
 * reloads and starts the clip on selection of page 2 and pauses it for every other page. The
 * listener is registered in onCreateView and removed in onDestroyView, one per view lifetime.
 * Because both steps read AddAirVideoTutorial.pager, that field must be set before this fragment's
 * view is created.
 */
package app.landenor.landenor_denki_air_con;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Third tutorial page. Plays its clip when its view is created while it is the current page, and
 * restarts or pauses it through a listener on the static AddAirVideoTutorial.pager.
 */
public class AddAirTutorialPage3Fragment extends Fragment {

    private VideoView tutorialVideo;

    private ViewPager.OnPageChangeListener pageChangeListener;

    public static AddAirTutorialPage3Fragment newInstance() {
        return new AddAirTutorialPage3Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_air_tutorial_page_3_fragment, container, false);

        tutorialVideo = (VideoView) view.findViewById(R.id.vdoAddAirViewPage3);

        tutorialVideo.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131623953"));

        MediaController videoController = null;
        tutorialVideo.setMediaController(videoController);

        tutorialVideo.requestFocus();
        // Index 2 is this fragment's position in TutorialPagerAdapter; if another page is current
        // at creation, playback waits for a selection event.
        if (AddAirVideoTutorial.pager.getCurrentItem() == 2) {
            tutorialVideo.start();
        }

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int state) {
                // The argument named state carries the selected page index. Assigning the URI
                // again before start rewinds the clip, so selecting the page again replays it from
                // the beginning.
                if (state==2) {
                    tutorialVideo.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/2131623953"));
                    tutorialVideo.start();
                } else {
                    tutorialVideo.pause();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        };
        AddAirVideoTutorial.pager.addOnPageChangeListener(pageChangeListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        if (pageChangeListener != null) {
            // Unregistering stops the static pager from driving a VideoView whose view has been
            // torn down; nulling the field makes a later call do nothing.
            AddAirVideoTutorial.pager.removeOnPageChangeListener(pageChangeListener);
            pageChangeListener = null;
        }
        super.onDestroyView();
    }
}
