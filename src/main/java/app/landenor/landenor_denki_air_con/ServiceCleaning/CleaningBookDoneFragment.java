/*
 * Shows the last screen of the cleaning booking flow, which
 * CleaningMainFragment.showBookDoneFragment swaps into the content frame. onCreateView inflates
 * the layout and looks up the technician texts, image and done button. It points the done button
 * at DeviceManagement.selectPage(8) and retitles the shared header that CleaningMainFragment owns.
 */
package app.landenor.landenor_denki_air_con.ServiceCleaning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.landenor.libs.AirSystemInfo.Placeholder;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

@SuppressLint("ValidFragment")
public class CleaningBookDoneFragment extends Fragment {
    private Context appContext;
    private ServiceApiClient helper;
    private TextView techInfoText, telephoneText, techNameText;
    private ImageView techImage;
    private Button doneButton;
    private String tag = "CleaningBookDone_Fragment";
    private Placeholder selectedTech = null;
    private String defaultValue = new String("0");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.service_cleaning_book_done, container, false);
        appContext = getActivity().getApplicationContext();
        helper = new ServiceApiClient();

        // access GUI elements
        techInfoText = (TextView) rootView.findViewById(R.id.txtTechInfo);
        techNameText = (TextView) rootView.findViewById(R.id.txtTechName);
        telephoneText = (TextView) rootView.findViewById(R.id.txtTelephone);
        techImage = (ImageView) rootView.findViewById(R.id.imgTech);
        doneButton = (Button) rootView.findViewById(R.id.btnDone);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page switch is a static call on DeviceManagement, so no reference to the
                // hosting activity is needed here.
                DeviceManagement.selectPage(8);
            }
        });

        // change title text
        CleaningMainFragment.titleText.setTextSize(16);
        // CleaningMainFragment.titleText is static, set in that fragment's onCreateView and
        // cleared in its onDestroy. This screen must therefore be created while that parent view
        // exists, or these two calls throw a NullPointerException.
        CleaningMainFragment.titleText.setText(R.string.service_cleaning_booking);

        // A null container yields no view, although the header title has already been changed
        // above.
        if (container == null) {
            return null;
        } else {
            return rootView;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
