package app.landenor.landenor_denki_air_con.mode;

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
import app.landenor.landenor_denki_air_con.devices.ControlMore_Control;
import app.landenor.landenor_denki_air_con.devices.DeviceHolder;

/**
 * Drawer page "Mode": the units reachable now; a tap opens that unit's mode, fan and
 * swing screen.
 */
public class ModeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_unit_list, container, false);
        ListView unitList = (ListView) view.findViewById(R.id.listUnits);

        final ArrayList<PollingTimer> units = new ArrayList<PollingTimer>(UnitAirClient.airUnits);
        ArrayList<String> names = new ArrayList<String>();
        for (PollingTimer unit : units) {
            names.add(unit.status.identity.name);
        }
        unitList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The screens opened from here work on the current unit. Leaving the home page
                // stopped every unit, so a stopped one restarts, as DeviceHolder does on screen on.
                DeviceHolder.filterService = units.get(position);
                if (DeviceHolder.filterService.enabled)
                    DeviceHolder.filterService.refresh();
                startActivity(new Intent(getActivity(), ControlMore_Control.class));
            }
        });
        return view;
    }
}
