/*
 * Shows up to six status updates for one job on a fixed grid of title and time rows. onCreateView
 * binds the six row layouts and their text views, hides every row, reads the job id from the
 * fragment arguments and calls loadStatus. loadStatus asks ServiceApiClient for the job's updates,
 * and on success showStatus reveals one row per update in list order. The device language, read
 * once per view creation, picks the Thai fields when it is "th" and the English fields otherwise.
 * The view fields must be bound before any update arrives, since showStatus writes into them
 * directly.
 */
package app.landenor.landenor_denki_air_con.Booking;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.landenor.libs.SettingsStore;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;

import java.util.List;

@SuppressLint("ValidFragment")
public class BookingStatusFragment extends android.support.v4.app.Fragment {

    /**
     * Row N of the grid is statusLayoutN wrapping statusTitleN and statusTextN. All eighteen
     * fields are set in onCreateView and are null before it runs.
     */
    private TextView statusTitle1;
    private TextView statusText1;
    private TextView statusTitle2;
    private TextView statusText2;
    private TextView statusTitle3;
    private TextView statusText3;
    private TextView statusTitle4;
    private TextView statusText4;
    private TextView statusTitle5;
    private TextView statusText5;
    private TextView statusTitle6;
    private TextView statusText6;
    private LinearLayout statusLayout1;
    private LinearLayout statusLayout2;
    private LinearLayout statusLayout3;
    private LinearLayout statusLayout4;
    private LinearLayout statusLayout5;
    private LinearLayout statusLayout6;

    private String bookingId;
    /**
     * Holds "en" until onCreateView replaces it with the locale language. Only the exact value
     * "th" selects Thai text.
     */
    private String language = "en";

    /**
     * No-argument constructor for the framework, which re-creates fragments this way and restores
     * the arguments Bundle set by the other constructor.
     */
    public BookingStatusFragment() {
    }

    @SuppressLint("ValidFragment")
    public BookingStatusFragment(String BookingId) {
        Bundle args = new Bundle();
        args.putString("JOB_ID", BookingId);
        setArguments(args);
    }

    public static BookingStatusFragment newInstance(String BookingId) {
        BookingStatusFragment fragment = new BookingStatusFragment(BookingId);
        return fragment;
    }

    /**
     * Item i of statusList fills row i+1: the title gets nameTh or nameEn, the text gets
     * updateDatetimeTh or updateDatetimeEn, and the row is made visible. Items past index 5 fall
     * to the default branch and are dropped, and rows with no item stay invisible. Example: a
     * 3-item list shows rows 1 to 3 and leaves rows 4 to 6 hidden; an empty list shows nothing.
     */
    private void showStatus(List<SettingsStore.TechStatusItem> statusList){
        int i;
        int loopSize = statusList.size();

        for (i = 0;i<loopSize;i++){

            switch(i){
                case 0:
                    statusLayout1.setVisibility(View.VISIBLE);
                    if(language != null && language.equals("th")){
                        statusTitle1.setText(statusList.get(i).nameTh);
                        statusText1.setText(statusList.get(i).updateDatetimeTh);
                    }else{
                        statusTitle1.setText(statusList.get(i).nameEn);
                        statusText1.setText(statusList.get(i).updateDatetimeEn);
                    }
                    break;
                case 1:
                    statusLayout2.setVisibility(View.VISIBLE);
                    if(language != null && language.equals("th")){
                        statusTitle2.setText(statusList.get(i).nameTh);
                        statusText2.setText(statusList.get(i).updateDatetimeTh);
                    }else{
                        statusTitle2.setText(statusList.get(i).nameEn);
                        statusText2.setText(statusList.get(i).updateDatetimeEn);
                    }
                    break;
                case 2:
                    statusLayout3.setVisibility(View.VISIBLE);
                    if(language != null && language.equals("th")){
                        statusTitle3.setText(statusList.get(i).nameTh);
                        statusText3.setText(statusList.get(i).updateDatetimeTh);
                    }else{
                        statusTitle3.setText(statusList.get(i).nameEn);
                        statusText3.setText(statusList.get(i).updateDatetimeEn);
                    }
                    break;
                case 3:
                    statusLayout4.setVisibility(View.VISIBLE);
                    if(language != null && language.equals("th")){
                        statusTitle4.setText(statusList.get(i).nameTh);
                        statusText4.setText(statusList.get(i).updateDatetimeTh);
                    }else{
                        statusTitle4.setText(statusList.get(i).nameEn);
                        statusText4.setText(statusList.get(i).updateDatetimeEn);
                    }
                    break;
                case 4:
                    statusLayout5.setVisibility(View.VISIBLE);
                    if(language != null && language.equals("th")){
                        statusTitle5.setText(statusList.get(i).nameTh);
                        statusText5.setText(statusList.get(i).updateDatetimeTh);
                    }else{
                        statusTitle5.setText(statusList.get(i).nameEn);
                        statusText5.setText(statusList.get(i).updateDatetimeEn);
                    }
                    break;
                case 5:
                    statusLayout6.setVisibility(View.VISIBLE);
                    if(language != null && language.equals("th")){
                        statusTitle6.setText(statusList.get(i).nameTh);
                        statusText6.setText(statusList.get(i).updateDatetimeTh);
                    }else{
                        statusTitle6.setText(statusList.get(i).nameEn);
                        statusText6.setText(statusList.get(i).updateDatetimeEn);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates a new ServiceApiClient for each call and hands the returned list to showStatus. On
     * error nothing changes, so all rows stay hidden.
     */
    private void loadStatus(String job_id){
        ServiceApiClient api = new ServiceApiClient();

        api.requestUpdates(job_id, new ServiceApiClient.UpdateListCallback() {
            @Override
            public void onSuccess(List<SettingsStore.TechStatusItem> updates) {
                showStatus(updates);
            }

            @Override
            public void onError(String error, String msg) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.core_2019_tech_info_dialog_page2, container, false);

        // Read before loadStatus is called, so the language check in showStatus already sees the
        // device language.
        language = getActivity().getResources().getConfiguration().locale.getLanguage();

        statusTitle1 = (TextView) rootView.findViewById(R.id.txtStatus1Title);
        statusText1 = (TextView) rootView.findViewById(R.id.txtStatus1);

        statusTitle2 = (TextView) rootView.findViewById(R.id.txtStatus2Title);
        statusText2 = (TextView) rootView.findViewById(R.id.txtStatus2);

        statusTitle3 = (TextView) rootView.findViewById(R.id.txtStatus3Title);
        statusText3 = (TextView) rootView.findViewById(R.id.txtStatus3);

        statusTitle4 = (TextView) rootView.findViewById(R.id.txtStatus4Title);
        statusText4 = (TextView) rootView.findViewById(R.id.txtStatus4);

        statusTitle5 = (TextView) rootView.findViewById(R.id.txtStatus5Title);
        statusText5 = (TextView) rootView.findViewById(R.id.txtStatus5);

        statusTitle6 = (TextView) rootView.findViewById(R.id.txtStatus6Title);
        statusText6 = (TextView) rootView.findViewById(R.id.txtStatus6);

        statusLayout1 = (LinearLayout) rootView.findViewById(R.id.layoutStatus1);
        statusLayout2 = (LinearLayout) rootView.findViewById(R.id.layoutStatus2);
        statusLayout3 = (LinearLayout) rootView.findViewById(R.id.layoutStatus3);
        statusLayout4 = (LinearLayout) rootView.findViewById(R.id.layoutStatus4);
        statusLayout5 = (LinearLayout) rootView.findViewById(R.id.layoutStatus5);
        statusLayout6 = (LinearLayout) rootView.findViewById(R.id.layoutStatus6);

        // INVISIBLE rather than GONE keeps each row's space in the layout, so the grid does not
        // shift as rows are revealed.
        statusLayout1.setVisibility(View.INVISIBLE);
        statusLayout2.setVisibility(View.INVISIBLE);
        statusLayout3.setVisibility(View.INVISIBLE);
        statusLayout4.setVisibility(View.INVISIBLE);
        statusLayout5.setVisibility(View.INVISIBLE);
        statusLayout6.setVisibility(View.INVISIBLE);

        // This must run after every view lookup above, because the callback writes straight into
        // those fields. The job id comes from the arguments, which survive the fragment's re-creation.
        bookingId = getArguments().getString("JOB_ID");
        loadStatus(bookingId);

        return rootView;
    }
}
