/*
 * Shows a vertical list of cards on the more-controls page, where each card is a layout resource
 * id chosen from the device status held by DeviceHolder.filterService. onCreateView sets up the
 * RecyclerView and builds the list once, and onResume rebuilds it through refreshCards so that a
 * changed status or function list takes effect on return. buildCardList decides which cards appear
 * and in what order, and hands each named function to layoutForCard. The adapter and fragment
 * manager live in static fields, and onDestroyView clears them only while they still belong to
 * this instance.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;

public class ControlMoreFragment extends Fragment
{
    String tag = "ControlMore_Fragment";
    public static boolean initialized = false;

    private PollingTimer filterService;
    private AirStatus deviceConfig;
    private ImageButton mainButton;
    private RecyclerView cardList;

    /**
     * Public and static. It is replaced on every build and set to null in onDestroyView only when
     * it is the adapter on this fragment's list.
     */
    public static ControlMoreAdapter cardAdapter;
    private Context context;
    /**
     * Static fragment manager handed to every ControlMoreAdapter built here. It is assigned in
     * onCreateView before the first build.
     */
    private static FragmentManager fragmentManager;

    /**
     * Maps one function name from the device's comma-separated function list to its card layout.
     * It returns 0 for "Service", for an empty name and for any name not listed, and callers skip
     * 0, so such names add no card.
     */
    private int layoutForCard(String func)
    {
        int res = 0;
        // Bit 1 of slot 81 picks the Mode card. For example, slot81 = 0x02 gives (2 >> 1) & 1 = 1
        // and the full mode card, while 0x05 gives (5 >> 1) & 1 = 0 and the cool-only card.
        int modeEnable = (deviceConfig.modeSettings.getSlot81() >> 1) & 0x01;
        if(func.equals("Control"))
        {
            res = R.layout.control_more_card_control;
        }
        else if(func.equals("Mode"))
        {
            if(modeEnable == 0)
            {
                res = R.layout.control_more_card_mode_cool_only;
            }
            else {
                res = R.layout.control_more_card_mode;
            }
        }
        else if (func.equals("Fan"))
        {
            // Slot 79 equal to 6 selects the _ap fan layout, the same value buildCardList uses to
            // choose the air-purification card set.
            if(deviceConfig.modeSettings.getSlot79() == 6)
            {
                res = R.layout.control_more_card_fan_ap;
            }
            else{
                res = R.layout.control_more_card_fan;
            }
        }
        else if (func.equals("Swing"))
        {
            res = R.layout.control_more_card_swing;
        }
        else if (func.equals("Schedule"))
        {
            res = R.layout.control_more_card_schedule;
        }
        else if (func.equals("Engineer"))
        {
            res = R.layout.control_more_card_engineer;
        }
        else if (func.equals("APS"))
        {
            res = R.layout.control_more_card_airpurification;
        }
        else if (func.equals("GPS"))
        {
            res = R.layout.control_more_card_gpsinverter_mapview;
        }
        else if (func.equals("Energy"))
        {
            res = R.layout.control_more_card_energy;
        }
        else if (func.equals("Service"))
        {
            res = 0;
        }
        else if (func.equals("HC"))
        {
            res = R.layout.control_more_card_humidity;
        }
        else if (func.equals("SM"))
        {
            res = R.layout.control_more_card_ap_sleep;
        }
        return res;
    }

    public static ControlMoreFragment newInstance()
    {
        return new ControlMoreFragment();
    }

    /**
     * Builds the ordered list of card layout ids for the adapter. In the foreground (AppState.bg
     * false) it starts with one of the two warranty cards, and adds device cards plus a trailing
     * edit card only when indConf is "1". In the background it never adds warranty or edit cards,
     * and its default sets leave out schedule, energy and GPS.
     */
    private ArrayList<Integer> buildCardList()
    {
        ArrayList<Integer> cards = new ArrayList<Integer>();
        // Splitting an empty string yields one empty element, so func is never empty. The test for
        // length 1 with an empty first element is how a device with no listed functions is
        // detected.
        String func[] = deviceConfig.identity.functions.split(",");
        int modeEnable = (deviceConfig.modeSettings.getSlot81() >> 1) & 0x01;

        if(AppState.bg == false)
        {
            if(deviceConfig.warrantyActive == true)
            {
                cards.add(R.layout.control_more_card_ewarranty_detail);
            }
            else
            {
                cards.add(R.layout.control_more_card_ewarranty);
            }

                 // Without indConf "1", the foreground list holds only the warranty card.
                 if (deviceConfig.identity.indConf.equals("1"))
            {
                // Slot 79 equal to 6 chooses the air-purification card set; any other value
                // chooses the control, swing, mode and fan set.
                if (deviceConfig.modeSettings.getSlot79() == 6)
                {

                    // An empty function list falls back to a fixed default set. The loop below
                    // still runs over the single empty name, which maps to 0 and adds nothing.
                    if(func.length == 1 && func[0].equals(""))
                    {
                        cards.add(R.layout.control_more_card_airpurification);
                        cards.add(R.layout.control_more_card_fan_ap);
                        cards.add(R.layout.control_more_card_ap_sleep);
                        cards.add(R.layout.control_more_card_schedule);
                        cards.add(R.layout.control_more_card_engineer);
                        cards.add(R.layout.control_more_card_gpsinverter_mapview);
                    }
                    // Each listed function adds its card in list order. For example,
                    // "Fan,Schedule" with slot 79 at 6 adds the _ap fan card and then the schedule
                    // card, and no defaults.
                    int index = 0;
                    for(index = 0; index < func.length; index++)
                    {
                        int layout = layoutForCard(new String(func[index]));
                        if(layout != 0)
                        {
                            cards.add(layout);
                        }
                    }
                }

                     //No AirPurification
                else {

                    Log.w(tag, "func = " + deviceConfig.identity.functions);
                    Log.w(tag, "func.length = " + func.length);

                    // Same empty-list fallback as above, with the mode card chosen by bit 1 of
                    // slot 81.
                    if (func.length == 1 && func[0].equals("")) {
                        cards.add(R.layout.control_more_card_control);
                        cards.add(R.layout.control_more_card_swing);

                        if (modeEnable == 1) {
                            cards.add(R.layout.control_more_card_mode);
                        } else {
                            cards.add(R.layout.control_more_card_mode_cool_only);
                        }

                        cards.add(R.layout.control_more_card_fan);
                        cards.add(R.layout.control_more_card_schedule);
                        cards.add(R.layout.control_more_card_energy);
                        cards.add(R.layout.control_more_card_engineer);
                        cards.add(R.layout.control_more_card_gpsinverter_mapview);
                        cards.add(R.layout.control_more_card_airpurification);
                    }

                    int index = 0;
                    for (index = 0; index < func.length; index++) {
                        int layout = layoutForCard(new String(func[index]));
                        if (layout != 0) {
                            cards.add(layout);
                        }
                    }
                }
                // In the foreground with indConf "1", the edit card always comes last.
                cards.add(R.layout.control_more_card_edit);
            }
        }
        else
        {
            // The background lists follow the same slot 79 split as the foreground ones but use
            // shorter default sets.
            if(deviceConfig.modeSettings.getSlot79() == 6) {
                if (func.length == 1 && func[0].equals("")) {
                    cards.add(R.layout.control_more_card_airpurification);
                    cards.add(R.layout.control_more_card_fan_ap);
                    cards.add(R.layout.control_more_card_ap_sleep);
                    cards.add(R.layout.control_more_card_engineer);
                }
                int index = 0;
                for (index = 0; index < func.length; index++) {
                    int layout = layoutForCard(new String(func[index]));
                    if (layout != 0) {
                        cards.add(layout);
                    }
                }
            }
            else
            {
                if(func.length == 1 && func[0].equals("")) {
                    cards.add(R.layout.control_more_card_control);
                    cards.add(R.layout.control_more_card_swing);
                    if(modeEnable == 1)
                    {
                        cards.add(R.layout.control_more_card_mode);
                    }
                    else{
                        cards.add(R.layout.control_more_card_mode_cool_only);
                    }
                    cards.add(R.layout.control_more_card_fan);
                    cards.add(R.layout.control_more_card_engineer);
                    cards.add(R.layout.control_more_card_airpurification);
                }
                int index = 0;
                for(index = 0; index < func.length; index++)
                {
                    int layout = layoutForCard(new String(func[index]));
                    if(layout != 0)
                    {
                        cards.add(layout);
                    }
                }
            }
        }

        return cards;
    }

    /**
     * Rebuilds the cards from the current status and installs a new adapter. It uses cardList, so
     * it only works after onCreateView has run.
     */
    private void refreshCards()
    {
        ArrayList<Integer> cards = buildCardList();
        cardAdapter = new ControlMoreAdapter(cards, fragmentManager);
        cardList.setAdapter(cardAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.control_more_recyclerview, container, false);

        context = getActivity().getApplicationContext();
        fragmentManager = getFragmentManager();
        filterService = DeviceHolder.filterService;
        // The status object is read once here. Later rebuilds see changes made to that same
        // object, but not a replacement assigned to filterService.status.
        deviceConfig = DeviceHolder.filterService.status;

        mainButton = (ImageButton) view.findViewById(R.id.imBtnMain);
        cardList = (RecyclerView) view.findViewById(R.id.recyclerList);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        cardList.setLayoutManager(llm);
        // Nested scrolling is turned off, so the list does not pass nested scroll events to a
        // scrolling parent.
        cardList.setNestedScrollingEnabled(false);

        ArrayList<Integer> cards = buildCardList();
        cardAdapter = new ControlMoreAdapter(cards, fragmentManager);
        cardList.setAdapter(cardAdapter);

        mainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Returns to the first page of the control pager.
                ControlPagerFragment.pager.setCurrentItem(0);
            }
        });

        // With no container the view is thrown away after setup, even though the static adapter
        // and fragment manager are already set.
        if (container == null)
            return null;

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.w(tag, "onResume");

        // Rebuilding on every resume picks up status or function changes made while the fragment
        // was not in front.
        refreshCards();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.w(tag, "onStop");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.w(tag, "onDestroy");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Log.w(tag, "onDestroyView");
        // The static adapter is cleared only if it is the one on this list, so an adapter
        // installed by a newer instance is left in place.
        if (cardList != null)
        {
            if (cardAdapter == cardList.getAdapter())
                cardAdapter = null;
            cardList.setAdapter(null);
        }
        // Likewise, the static fragment manager is cleared only while it is still this fragment's
        // own.
        if (fragmentManager == getFragmentManager())
            fragmentManager = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.w(tag, "onPause");
    }
}
