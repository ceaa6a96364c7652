/*
 * Shows two buttons that each set DevicesFragment.addPending to true and then launch an activity:
 * the QR code button opens Ewarranty_Activate with its stateAddAir extra, and the serial button
 * opens Core2019_Ewarranty_Enter_Serial. Both buttons use the typeface loaded from
 * AppState.fontPath. The lifecycle overrides only call through to the superclass.
 */
package app.landenor.landenor_denki_air_con.Ewarranty;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.devices.DevicesFragment;

public class EwarrantyMenuFragment extends Fragment {
	
	private Context context;
	private Button qrCodeButton;
	private Button serialButton;

    /**
     * Builds the intent on the host activity and starts it there, so getActivity() must be
     * non-null; the click handlers only call this while the fragment's view is shown.
     */
    private void openActivate() {

		android.content.Intent activate = new android.content.Intent(
                getActivity(), Ewarranty_Activate.class);

		activate.putExtra(Ewarranty_Activate.stateAddAir, Ewarranty_Activate.stateAddAir);

		getActivity().startActivity(activate);
	}

    private void openEnterSerial() {

        // The intent is built on the application context, but startActivity is called on the
        // fragment, so the launch still goes through the host activity.
        android.content.Intent enterSerial = new android.content.Intent(
                getActivity().getApplicationContext(),
                Core2019_Ewarranty_Enter_Serial.class);

        startActivity(enterSerial);

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.core_2019_warranty_fragment, container, false);
        
        // Used only for the asset lookup of the typeface below.
        context = this.getActivity().getApplicationContext();
        
        //controls
        this.qrCodeButton = (Button) view.findViewById(R.id.btnQRCode);
        this.serialButton = (Button) view.findViewById(R.id.btnSerial);
        
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);

        this.qrCodeButton.setTypeface(typeface);
        this.serialButton.setTypeface(typeface);
        
        this.qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set before the launch, so the flag is already true when the opened activity
                // starts; the serial button sets it the same way.
                DevicesFragment.addPending = true;
                openActivate();

            }
            
        }); 
        
        this.serialButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DevicesFragment.addPending = true;
                openEnterSerial();
            }
            
        });

        // The listeners are wired before this check, but with no container the inflated view is
        // dropped and null is returned.
        if (container == null) {
            return null;
        }

        return view;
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
