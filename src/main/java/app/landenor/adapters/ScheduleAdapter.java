package app.landenor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.landenor.libs.ScheduleData;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.ManagementClient;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.devices.ControlMore_Schedule;
import app.landenor.landenor_denki_air_con.devices.ScheduleSettingOnFragment;
import app.landenor.landenor_denki_air_con.devices.TimerSettingFragment;
import app.landenor.landenor_denki_air_con.devices.TimerSettingOffFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lists ScheduleData rows. Each row can toggle, delete or open an edit screen for its schedule
 * through ManagementClient.
 */
public class ScheduleAdapter extends BaseAdapter {
    Context context;
    private ArrayList items = new ArrayList();

    public ScheduleAdapter(Context context, ArrayList data) {
        super();
        this.context = context;
        this.items = data;
    }


    @Override
    public int getCount() {

        return items.size();
    }

    /**
     * Every row returns null here and 0 from getItemId, so callers must read items directly.
     */
    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {


        LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View vw;

        if (view == null) {
            vw = vi.inflate(R.layout.control_more_schedule_listview_row, parent, false);
        }
        else{
            vw=view;
        }

        TextView txtTimerValue = (TextView) vw.findViewById(R.id.txtTimerValue);
        TextView txtAction = (TextView) vw.findViewById(R.id.txtAction);
        TextView txtWeekday = (TextView) vw.findViewById(R.id.txtWeekday);
        ImageButton imBtnEdit = (ImageButton) vw.findViewById(R.id.imBtnSelectEdit);
        ImageButton imBtnDelete = (ImageButton) vw.findViewById(R.id.imBtnDelete);
        final CheckBox chkEnableTimer = (CheckBox) vw.findViewById(R.id.chkTimerActive);
        final ProgressBar pbWait = (ProgressBar) vw.findViewById(R.id.pgbWait);

        imBtnDelete.setVisibility(View.INVISIBLE);
        imBtnEdit.setVisibility(View.INVISIBLE);
        chkEnableTimer.setVisibility(View.VISIBLE);
        pbWait.setVisibility(View.INVISIBLE);

        final ScheduleData data = (ScheduleData) items.get(position);
        final View rowRef = vw;

        //この部分はスケジュールを編集できるかどうかを判断してUIを変えるものです。
        ManagementClient mm = new ManagementClient(context);
        if (mm.isTimeEdit()) {
            imBtnDelete.setVisibility(View.VISIBLE);
            imBtnEdit.setVisibility(View.VISIBLE);
            chkEnableTimer.setVisibility(View.INVISIBLE);
        } else {
            imBtnDelete.setVisibility(View.INVISIBLE);
            imBtnEdit.setVisibility(View.INVISIBLE);
            chkEnableTimer.setVisibility(View.VISIBLE);
        }

        //Time
        int hour = Integer.parseInt(data.time.substring(11, 13));
        // The hour is parsed from characters 11-12 of dateTime and the ":mm" part from 13-15. A
        // shorter string throws. "14:05" shows "2:05 PM", "00:30" shows "12:30 AM" and "12:00"
        // shows "12:00 PM".
        if (hour < 12)
            if (hour != 0)
                txtTimerValue.setText(hour + data.time.substring(13, 16) + " AM");
            else
                txtTimerValue.setText("12" + data.time.substring(13, 16) + " AM");
        else if (hour != 12)
            txtTimerValue.setText((hour - 12) + data.time.substring(13, 16) + " PM");
        else
            txtTimerValue.setText("12" + data.time.substring(13, 16) + " PM");

        //Action
        String strAction="";
        // ON and any power value other than OFF keep this default drawable. Text colour is set
        // only for ON and OFF.
        int imgResId=R.drawable.radio_btn_slide_switch;
        if (data.powerEvent.equals("ON"))
        {
            strAction=context.getString(R.string.management_timer_text_turn_on);
            txtAction.setTextColor(Color.rgb(0,139,241));
        }
        else if (data.powerEvent.equals("OFF")) {
            strAction=context.getString(R.string.management_timer_text_turn_off);
            txtAction.setTextColor(Color.rgb(243,67,54));
            imgResId=R.drawable.radio_btn_slide_switch_off;
        }
        else{
            strAction=data.powerEvent;
        }
        chkEnableTimer.setBackgroundResource(imgResId);


        // Priority is power (anything but "-"), then energy mode (neither "-" nor "OFF"), then
        // temperature. Only the first match sets the text.
        if(!data.powerEvent.equals("-")){//ONとOFFの場合
            txtAction.setText(context.getString(R.string.management_timer_text_turn)+" "+strAction);
        }
        else if(!data.energyEvent.equals("-")&&!data.energyEvent.equals("OFF")){//en_modeの場合
            txtAction.setText(context.getString(R.string.management_timer_text_energy_saving_mode));
            txtAction.setTextColor(Color.rgb(0,231,180));
            imgResId=R.drawable.radio_btn_slide_switch_en;
            chkEnableTimer.setBackgroundResource(imgResId);
        }
        else if(!data.setTempEvent.equals("-")){//温度設定の場合
            txtAction.setText(context.getString(R.string.management_timer_text_set_temp)+" "+data.setTempEvent+"°c");
            txtAction.setTextColor(Color.rgb(0,223,255));
            imgResId=R.drawable.radio_btn_slide_switch_set;
            chkEnableTimer.setBackgroundResource(imgResId);
        }

        //Weekday


        int weekdayInt = Integer.parseInt(data.weekday);
        // weekdays is a decimal string holding a bitmask: 0x01 is Sunday, and each higher bit is
        // the next day through 0x40 Saturday.
        String strWeekday = "";
        if ((weekdayInt & 0x01) == 0x01)
            strWeekday += context.getString(R.string.management_timer_text_sun) + " ";
        if ((weekdayInt & 0x02) == 0x02)
            strWeekday += context.getString(R.string.management_timer_text_mon) + " ";
        if ((weekdayInt & 0x04) == 0x04)
            strWeekday += context.getString(R.string.management_timer_text_tue) + " ";
        if ((weekdayInt & 0x08) == 0x08)
            strWeekday += context.getString(R.string.management_timer_text_wed) + " ";
        if ((weekdayInt & 0x10) == 0x10)
            strWeekday += context.getString(R.string.management_timer_text_thu) + " ";
        if ((weekdayInt & 0x20) == 0x20)
            strWeekday += context.getString(R.string.management_timer_text_fri) + " ";
        if ((weekdayInt & 0x40) == 0x40)
            strWeekday += context.getString(R.string.management_timer_text_sat);
        // If bit 0x80 is clear the whole list is blanked. So "62" (0x3E) shows nothing, while
        // "190" (0x80|0x3E) shows Monday to Friday.
        if ((weekdayInt & 0x80) == 0x0)
            strWeekday = "";

        txtWeekday.setText(strWeekday);

        //Enable
        // Detach the listener of a recycled row so setChecked does not trigger it
        chkEnableTimer.setOnCheckedChangeListener(null);
        // Only the exact string "1" counts as enabled.
        if(data.enableEvent.equals("1"))
        {
            chkEnableTimer.setChecked(true);
        }else{
            chkEnableTimer.setChecked(false);
        }

        chkEnableTimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                // data.enableEvent is updated before the request is sent. A failure restores the
                // previous value; both outcomes then hide the spinner and redraw from data.
                final String prevEnable=data.enableEvent;
                data.enableEvent=(check)?"1":"0";

                pbWait.setVisibility(View.VISIBLE);

                new ManagementClient(context,data, new ManagementClient.AddCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // post runs the UI changes on the UI thread, whichever thread delivers the
                        // callback.
                        rowRef.post(new Runnable() {
                            @Override
                            public void run() {
                                pbWait.setVisibility(View.INVISIBLE);
                                notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onFailure(String err) {
                        rowRef.post(new Runnable() {
                            @Override
                            public void run() {
                                data.enableEvent=prevEnable;
                                pbWait.setVisibility(View.INVISIBLE);
                                notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        });

        imBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final View vwRef=view;
                // Reads the item at the position captured when the row was drawn.
                final ScheduleData data=(ScheduleData) items.get(position);
                pbWait.setVisibility(View.VISIBLE);
                new ManagementClient(context,data, new ManagementClient.DeleteCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        vwRef.post(new Runnable() {
                            @Override
                            public void run() {
                                pbWait.setVisibility(View.INVISIBLE);
                                // Only a successful delete removes the item. A failure just
                                // redraws the list unchanged.
                                items.remove(data);
                                notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onFailure(String err) {
                        vwRef.post(new Runnable() {
                            @Override
                            public void run() {
                                pbWait.setVisibility(View.INVISIBLE);
                                notifyDataSetChanged();
                            }
                        });
                    }
                });


            }
        });

        imBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Power "ON" opens ScheduleSettingOnFragment. Power not "OFF" with energy mode "-"
                // and a temperature opens TimerSettingFragment. Other cases open
                // TimerSettingOffFragment unless AppState.userMode is 3.
                Fragment fragment = null;
                if (data.powerEvent.equals("ON")) {
                    // The schedule id goes into a static field of the target fragment before the
                    // fragment is constructed.
                    ScheduleSettingOnFragment.pendingData=data.mgrId;

                    fragment = new ScheduleSettingOnFragment(data);
                } else if (!data.powerEvent.equals("OFF") && data.energyEvent.equals("-")) {
                    if (!data.setTempEvent.equals("-") && data.energyEvent.equals("-")) {
                        TimerSettingFragment.pendingScheduleId = data.mgrId;
                        fragment = new TimerSettingFragment(data);
                    }
                    else
                        fragment=null;
                } else if (AppState.userMode != 3) {
                    TimerSettingOffFragment.pendingTimer = data.mgrId;
                    fragment = new TimerSettingOffFragment(data);
                }
                else
                    fragment=null;

                // Nothing opens when no branch picked a screen.
                if (fragment != null) {
                    FragmentTransaction transaction = ControlMore_Schedule.fragmentManager.beginTransaction();
                    transaction.replace(R.id.layoutFrameManageTimer, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                }
            }
        });

        return vw;
    }
}
