/*
 * Displays the e-warranty terms layout with a single button that returns to the previous screen by
 * popping the back stack.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

/**
 * Shows the e-warranty terms. The button and onPause both pop the fragment manager's back stack;
 * onPause does so only when the back stack is not empty.
 */
public class EwarrantyTermsFragment extends Fragment
{
    private PollingTimer deviceStatus;
    private AirStatus settings;
    private Context context;
    private Button termsButton;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.control_more_ewarranty_terms, container, false);

        context = getActivity().getApplicationContext();

        deviceStatus = DeviceHolder.filterService;
        settings = DeviceHolder.filterService.status;

        termsButton = (Button) view.findViewById(R.id.btnEwarrantyTerms);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // popBackStack is asynchronous, so the pop takes effect when the manager runs its
                // pending transactions.
                getFragmentManager().popBackStack();
            }
        });

        // A null container returns no view, even though the button listener has already been set.
        if (container == null)
        {
            return null;
        }
        return view;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Popping here happens whenever the fragment pauses, including when the app goes to the
        // background, and not only when the button is tapped.
        if (getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStack();
        }
    }
}
