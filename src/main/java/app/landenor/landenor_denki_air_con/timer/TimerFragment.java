package app.landenor.landenor_denki_air_con.timer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.devices.ControlMore_Schedule;
import app.landenor.landenor_denki_air_con.devices.DeviceHolder;

/**
 * Drawer page "Timer": the units of the account; a tap opens that unit's timer list, where
 * timers are added, edited, switched and deleted.
 */
public class TimerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_unit_list, container, false);
        ListView unitList = (ListView) view.findViewById(R.id.listUnits);

        final ArrayList<PollingTimer> units = new ArrayList<PollingTimer>(UnitAirClient.airUnits);
        units.addAll(UnitAirClient.pendingUnits);
        ArrayList<String> names = new ArrayList<String>();
        for (PollingTimer unit : units) {
            names.add(unit.status.identity.name);
        }
        unitList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The screens opened from here work on the current unit.
                DeviceHolder.filterService = units.get(position);
                startActivity(new Intent(getActivity(), ControlMore_Schedule.class));
            }
        });
        return view;
    }
}
