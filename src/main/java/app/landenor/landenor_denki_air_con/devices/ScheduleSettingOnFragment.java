/*
 * Lets the user build a scheduled power-on event for the air conditioner: a 12-hour clock time, a
 * set of weekdays, and either a target temperature or an energy-saving offset. onCreate takes the
 * device status from DeviceHolder.filterService. onCreateView binds the layout and wires the
 * listeners, and when an existing ScheduleData was passed in it fills the controls from it. The
 * shared done button of ControlMore_Schedule runs saveSchedule, which encodes the controls into a
 * new ScheduleData and sends it through ManagementClient when the device has a server account. On
 * success the fragment is popped and the hosting activity recreated, and onDestroy hands the add
 * and edit buttons back to the activity.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.libs.ScheduleData;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.ManagementClient;
import app.landenor.landenor_denki_air_con.R;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Keeps the control state in fields shared by the listeners and saveSchedule: hour_value,
 * min_value, meridiem and the checkboxes are read back when the entry is saved.
 */
public class ScheduleSettingOnFragment extends android.support.v4.app.Fragment {

    /**
     * Existing entry to show for editing. It is null for a new entry, and then
     * populateFromSchedule leaves the controls as the layout sets them.
     */
    ScheduleData schedule = null;

    private LinearLayout timer_setting_layout;

    private RadioGroup on_off_group;
    private RadioButton timer_on, timer_off;
    private CheckBox on_off_check, energy_saving_check, set_temp_check;
    private CheckBox check_sun, check_mon, check_tue, check_wed, check_thu, check_fri, check_sat;

    private ToggleButton energy_saving_toggle;
    /**
     * Management id that the next saved ScheduleData carries as mgrId. Being static, any instance
     * of this fragment can set or take it.
     */
    public static String pendingData;

    private ImageButton hour_up, hour_down, min_up, min_down;
    private Button am, pm;
    private EditText hour, min;
    private TextView timer_on_label, energy_saving_label, set_temp_label, offset_temp_label;
    private TextView timer_set_temp, timer_offset_temp_value;
    private SeekBar timer_set_temp_bar, timer_offset_temp_bar;

    private AirStatus device;
    private PollingTimer controller;

    /**
     * meridiem is 0 for AM and 1 for PM. meridiemPhase is 1 while the AM/PM choice is open, after
     * a first tap on pm, and 0 once a half is picked. The arrow buttons keep hour_value within 1
     * to 12 and min_value within 0 to 59, and an emptied field reads as 0.
     */
    private int meridiem = 0, meridiemPhase = 0,
            hour_value, min_value, offset_temp_value, day_flags;

    private boolean timerOn_check, setTemp_check;

    /**
     * The system uses this constructor when it recreates the fragment, so a restored instance has
     * no schedule and behaves as a new entry.
     */
    public ScheduleSettingOnFragment() {
        schedule = null;
    }

    /**
     * Used to show an existing entry. The annotation silences the lint rule on non-default
     * fragment constructors, and the passed data does not survive recreation.
     */
    @SuppressLint("ValidFragment")
    public ScheduleSettingOnFragment(ScheduleData data) {
        schedule = data;
    }

    /**
     * Puts the activity's toolbar buttons into edit mode, with cancel and done shown and edit and
     * add hidden; onDestroy does the reverse.
     */
    private void showSettingViews() {
        ControlMore_Schedule.cancelButton.setVisibility(View.VISIBLE);
        ControlMore_Schedule.editButton.setVisibility(View.INVISIBLE);
        ControlMore_Schedule.doneButton.setVisibility(View.VISIBLE);
        ControlMore_Schedule.addButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Formats the zone's raw offset, which leaves out daylight saving, as a sign, hours and
     * minutes. For -12600000 ms this gives -210 minutes and sign '-'; 210 then splits into 3 hours
     * and 30 minutes, so the result is "-03:30". The sign is taken first and the absolute value
     * formatted, so the minute part is never negative.
     */
    private static String utcOffsetText(TimeZone tz) {
        int minutes = tz.getRawOffset() / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /**
     * Pops this fragment when the back stack has an entry, then asks ControlMore_Schedule to
     * recreate its activity; the recreate also runs when the back stack is empty.
     */
    private void closeSettingFragment() {
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
            getActivity().getSupportFragmentManager().popBackStack();
        ControlMore_Schedule.recreateActivity();
    }

    /**
     * Copies the schedule into the controls. time must hold at least 16 characters in the
     * "yyyy-mm-dd HH:MM" layout that saveSchedule writes, and weekday must be a decimal integer,
     * or parsing throws. Afterwards hour_value and min_value are read back from the fields,
     * whether or not a schedule was given.
     */
    private void populateFromSchedule() {
        if (schedule != null) {
            // Characters 11-12 are the 24-hour hour and 14-15 the minute, so "0000-00-00 18:05:00"
            // gives h=18 and m=5.
            int h = Integer.parseInt(schedule.time.substring(11, 13));
            int m = Integer.parseInt(schedule.time.substring(14, 16));

            // Converts to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, and 18 becomes 6 PM. The
            // pm button carries the label of the chosen half.
            if (h < 12) {
                if (h == 0)
                    h = 12;
                meridiem = 0;
                pm.setText("AM");
            } else {
                h += -12;
                if (h == 0)
                    h = 12;
                meridiem = 1;
                pm.setText("PM");
            }

            hour.setText(String.format("%02d", h));
            min.setText(String.format("%02d", m));

            // Bit 7 marks the day flags as set; bits 0-6 are Sunday to Saturday
            int f = Integer.parseInt(schedule.weekday);
            // Without bit 7 no day box is touched, so a value of 0 leaves every day as the layout
            // has it. For example, 162 is 0x80 | 0x20 | 0x02, which checks Monday and Friday.
            if ((f & 0x80) == 0x80) {
                if ((f & 1) == 1) check_sun.setChecked(true);
                if (((f >> 1) & 1) == 1) check_mon.setChecked(true);
                if (((f >> 2) & 1) == 1) check_tue.setChecked(true);
                if (((f >> 3) & 1) == 1) check_wed.setChecked(true);
                if (((f >> 4) & 1) == 1) check_thu.setChecked(true);
                if (((f >> 5) & 1) == 1) check_fri.setChecked(true);
                if (((f >> 6) & 1) == 1) check_sat.setChecked(true);
            }

            // The event's set temperature or energy-saving offset is shown again, so that saving
            // keeps it. Energy saving reads back as the number after the sign ("A25+3" gives 3).
            if (!schedule.setTempEvent.equals("-")) {
                // performClick toggles the box and runs its listener, as a tap would, and that
                // listener enables the set-temperature bar.
                set_temp_check.performClick();
                // Progress is twice the temperature less 30, or less 14 when featureFlags has mask
                // 4. "25.0" gives 50 - 30 = 20, which the bar listener shows as (20 + 30) / 2 =
                // 25.0.
                timer_set_temp_bar.setProgress((int) (Double.parseDouble(schedule.setTempEvent) * 2) - ((AppState.featureFlags & 4) != 0 ? 14 : 30));
            }
            if (!schedule.energyEvent.equals("-")) {
                String e = schedule.energyEvent;
                // Runs after the set-temperature click, whose listener unchecks energy saving;
                // this click checks it again and enables the offset bar.
                energy_saving_check.performClick();
                // The offset is the text after the last '+' or '-', and the bar stores the offset
                // minus 1. So "A25+3" gives progress 2, and "W25-2" gives progress 1.
                timer_offset_temp_bar.setProgress(Integer.parseInt(e.substring(Math.max(e.lastIndexOf('+'), e.lastIndexOf('-')) + 1)) - 1);
            }
        }

        // An empty field reads as 0 here, whereas the arrow buttons treat an empty hour as 12.
        if (!hour.getText().toString().equals(""))
            hour_value = Integer.parseInt(hour.getText().toString());
        else
            hour_value = 0;

        if (!min.getText().toString().equals(""))
            min_value = Integer.parseInt(min.getText().toString());
        else
            min_value = 0;
    }

    /**
     * Builds a ScheduleData from the controls and sends it. The progress dialog opened here is
     * dismissed on every path: at once when there is no server account, otherwise in the failure
     * or success callback.
     */
    private void saveSchedule() {

        String time;

        final ScheduleData newSchedule = new ScheduleData();


        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),null, "Please wait..." ,true);


        // pendingData is static and shared. It is attached to this one save and cleared, so it
        // cannot ride along with a later schedule; a failed save puts it back for the retry.
        if (pendingData != null) {
            newSchedule.mgrId = pendingData;
            pendingData = null;
        } else {
            newSchedule.mgrId = null;
        }


        // Reads the fields again, because the user may have typed without the field losing focus;
        // an empty field counts as 0.
        if ((hour.getText().toString() != null) && (!hour.getText().toString().equals("")))
            hour_value = Integer.parseInt(hour.getText().toString());
        else
            hour_value = 0;

        if ((min.getText().toString() != null) && (!min.getText().toString().equals("")))
            min_value = Integer.parseInt(min.getText().toString());
        else
            min_value = 0;

        int h, m;
        // Converts back to 24 hours: 12 AM gives 00, 7 AM gives 07, 12 PM gives 12 and 7 PM gives
        // 19. The date part is fixed and populateFromSchedule skips it, so 7:30 PM becomes
        // "0000-00-00 19:30:00".
        if (meridiem == 0) { // AM
            h = hour_value;
            if (h == 12)
                h = 0;
            m = min_value;
            time = "0000-00-00 " +
                    String.format("%02d", h).toString() + ":" +
                    String.format("%02d", m).toString() + ":00";
        } else {
            h = hour_value;
            if (h == 12)
                h = 0;
            h += 12;
            m = min_value;
            time = "0000-00-00 " +
                    String.format("%02d", h).toString() + ":" +
                    String.format("%02d", m).toString() + ":00";
        }
        // Each checked day adds its own bit plus bit 7, so bit 7 is set only when at least one day
        // is picked. Monday and Friday give 0x80 | 2 | 32 = 162, which is sent as "162"; no days
        // give "0".
        day_flags = 0;
        if (check_sun.isChecked())
            day_flags |= 0x80 | 1;
        if (check_mon.isChecked())
            day_flags |= 0x80 | (1 << 1);
        if (check_tue.isChecked())
            day_flags |= 0x80 | (1 << 2);
        if (check_wed.isChecked())
            day_flags |= 0x80 | (1 << 3);
        if (check_thu.isChecked())
            day_flags |= 0x80 | (1 << 4);
        if (check_fri.isChecked())
            day_flags |= 0x80 | (1 << 5);
        if (check_sat.isChecked())
            day_flags |= 0x80 | (1 << 6);

        newSchedule.time = time;
        newSchedule.weekday = "" + day_flags;

        TimeZone tz = TimeZone.getDefault();
        Log.d("Time zone", "Time zone = " + utcOffsetText(tz));
        // Sends the standard-time offset in "+hh:mm" form: a zone at GMT+09:00 gives "+09:00".
        newSchedule.utcZone = utcOffsetText(tz);

        // Latitude and longitude are sent as "-" and the power event is fixed to ON. The set
        // temperature stays "-" unless its box is checked, in which case the label text written by
        // the bar listener, such as "25.0", is sent.
        newSchedule.latitude = "-";
        newSchedule.longitude = "-";
        newSchedule.powerEvent = "ON";
        newSchedule.setTempEvent = "-";
        if (set_temp_check.isChecked())
            newSchedule.setTempEvent = timer_set_temp.getText().toString();

        // Energy saving is sent as "A"/"W" (W when the feature flag bit 4 is set) followed by
        // the base temperature and the offset
        if (energy_saving_check.isChecked()) {
            // Reads the bar directly rather than the field its listener keeps, so progress 2 gives
            // an offset of 3.
            offset_temp_value = timer_offset_temp_bar.getProgress() + 1;
            int offset = offset_temp_value;
            String temps;
            // Models 0, 1 and 4 raise the base temperature by the offset, and models 2 and 3 lower
            // it. baseTemp is halved with integer division, so baseTemp 50 with offset 3 gives
            // "25+3" for models 0, 1 and 4, and "25-3" for models 2 and 3.
            if (AppState.modelType != 0 && AppState.modelType != 1 && AppState.modelType != 4) {
                if (AppState.modelType == 2 || AppState.modelType == 3) {
                    int finalTemp = AppState.baseTemp / 2 - offset;
                    temps = AppState.baseTemp / 2 + "-" + offset_temp_value;
                    if ((AppState.featureFlags & 4) != 0)
                        newSchedule.energyEvent = "W" + temps;
                    else
                        newSchedule.energyEvent = "A" + temps;
                }
            } else {
                int finalTemp = AppState.baseTemp / 2 + offset;
                temps = AppState.baseTemp / 2 + "+" + offset_temp_value;
                if ((AppState.featureFlags & 4) != 0)
                    newSchedule.energyEvent = "W" + temps;
                else
                    newSchedule.energyEvent = "A" + temps;
            }
        } else {
            newSchedule.energyEvent = "-";
        }

        // The entry is sent enabled and with an empty group.
        newSchedule.groupEvent = "";
        newSchedule.enableEvent = "1";

        // Only a device with a server account gets the request. Otherwise the dialog closes at
        // once and pendingData is restored, and nothing is saved.
        if ((null != device) && device.serverAccount)
            new ManagementClient(getActivity().getApplicationContext(), newSchedule,
                    new ManagementClient.AddCallback() {
                        @Override
                        public void onFailure(final String errorMessage) {
                            // Both callbacks post to the UI thread before they touch the dialog or
                            // any views.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    // Puts the id back so that the next tap on done sends it
                                    // again.
                                    pendingData = newSchedule.mgrId;
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                    dialogBuilder.setMessage(errorMessage);
                                    dialogBuilder.setNeutralButton(getString(R.string.text_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                                    dialogBuilder.create();
                                    dialogBuilder.show();

                                }
                            });
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // Calls setTimeEdit(true) on a fresh ManagementClient, then
                                    // dismisses the dialog and closes this fragment, which pops it
                                    // and recreates the activity.
                                    new ManagementClient(getActivity().getApplicationContext()).setTimeEdit(true);
                                    progressDialog.dismiss();
                                    closeSettingFragment();
                                }
                            });
                        }
                    }
            );
        else {
            progressDialog.dismiss();
            pendingData = newSchedule.mgrId;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the polling controller and its status once; saveSchedule later reads
        // device.serverAccount from this object.
        controller = DeviceHolder.filterService;
        device = controller.status;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.control_more_schedule_setting_on_fragment, container, false);

        timer_setting_layout = (LinearLayout) v.findViewById(R.id.layoutLinearTimerSetting);

        hour_up = (ImageButton) v.findViewById(R.id.imBtnHourUp);
        min_up = (ImageButton) v.findViewById(R.id.imBtnMinUp);
        hour_down = (ImageButton) v.findViewById(R.id.imBtnHourDown);
        min_down = (ImageButton) v.findViewById(R.id.imBtnMinDown);
        hour = (EditText) v.findViewById(R.id.editTxtHour);
        min = (EditText) v.findViewById(R.id.editTxtMin);
        pm = (Button) v.findViewById(R.id.btnPM);
        am = (Button) v.findViewById(R.id.btnAM);

        on_off_group = (RadioGroup) v.findViewById(R.id.radioGroupOnOff);
        timer_on = (RadioButton) v.findViewById(R.id.rbtnTimerOn);
        timer_off = (RadioButton) v.findViewById(R.id.rbtnTimerOff);

        on_off_check = (CheckBox) v.findViewById(R.id.chkOnOffEnable);
        energy_saving_check = (CheckBox) v.findViewById(R.id.chkEnergySavingEnable);
        set_temp_check = (CheckBox) v.findViewById(R.id.chkSettempEnable);
        check_sun = (CheckBox) v.findViewById(R.id.chkSun);
        check_mon = (CheckBox) v.findViewById(R.id.chkMon);
        check_tue = (CheckBox) v.findViewById(R.id.chkTue);
        check_wed = (CheckBox) v.findViewById(R.id.chkWed);
        check_thu = (CheckBox) v.findViewById(R.id.chkThu);
        check_fri = (CheckBox) v.findViewById(R.id.chkFri);
        check_sat = (CheckBox) v.findViewById(R.id.chkSat);

        energy_saving_toggle = (ToggleButton) v.findViewById(R.id.tgBtnEnergySaving);

        timer_on_label = (TextView) v.findViewById(R.id.txtTrun);
        energy_saving_label = (TextView) v.findViewById(R.id.txtEnergySaving);
        set_temp_label = (TextView) v.findViewById(R.id.txtSettemperature);
        offset_temp_label = (TextView) v.findViewById(R.id.txtTemperatureOffset);
        timer_set_temp = (TextView) v.findViewById(R.id.txtTimerSettempValue);
        timer_offset_temp_value = (TextView) v.findViewById(R.id.txtTimerOffsetTempValue);

        timer_set_temp_bar = (SeekBar) v.findViewById(R.id.seekBarTimerSettemp);
        // Both bars stay disabled until their checkbox enables them. The set-temperature range
        // depends on featureFlags mask 4: max 106 with offset 14 covers 7.0 to 60.0 in half steps,
        // and max 30 with offset 30 covers 15.0 to 30.0.
        timer_set_temp_bar.setEnabled(false);
        timer_offset_temp_bar = (SeekBar) v.findViewById(R.id.seekBarTimerOffsetTemp);
        timer_offset_temp_bar.setEnabled(false);
        if ((AppState.featureFlags & 4) != 0)
            timer_set_temp_bar.setMax(106);
        else
            timer_set_temp_bar.setMax(30);

        // Binds the activity's shared done button to this fragment, replacing whatever listener it
        // had before.
        ControlMore_Schedule.doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // While the AM/PM choice is still open the save is refused, so saveSchedule does
                // not read a half the user has not confirmed.
                if (meridiemPhase == 1) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setMessage("Please select timer or set temperature");
                    dialogBuilder.setNeutralButton(getString(R.string.text_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    dialogBuilder.create();
                    dialogBuilder.show();

                    return;
                }

                saveSchedule();
            }
        });

        // Steps from 1 to 12 and wraps 12 back to 1. An empty field starts at 12, so the first tap
        // shows 01.
        hour_up.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!hour.getText().toString().equals(""))
                    hour_value = Integer.parseInt(hour.getText().toString());
                else
                    hour_value = 12;

                if (hour_value < 12)
                    hour_value += 1;
                else
                    hour_value = 1;

                hour.setText(String.format("%02d", hour_value));
            }
        });

        // Wraps 59 to 0. An empty field counts as 0, so the first tap shows 01.
        min_up.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!min.getText().toString().equals(""))
                    min_value = Integer.parseInt(min.getText().toString());
                else
                    min_value = 0;

                if (min_value < 59)
                    min_value += 1;
                else
                    min_value = 0;

                min.setText(String.format("%02d", min_value));
            }
        });
        // Wraps 1 to 12. An empty field starts at 12, so the first tap shows 11.
        hour_down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!hour.getText().toString().equals(""))
                    hour_value = Integer.parseInt(hour.getText().toString());
                else
                    hour_value = 12;

                if (hour_value > 1)
                    hour_value += -1;
                else
                    hour_value = 12;

                hour.setText(String.format("%02d", hour_value));
            }
        });
        // Wraps 0 to 59. An empty field counts as 0, so the first tap shows 59.
        min_down.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!min.getText().toString().equals(""))
                    min_value = Integer.parseInt(min.getText().toString());
                else
                    min_value = 0;

                if (min_value > 0)
                    min_value += -1;
                else
                    min_value = 59;

                min.setText(String.format("%02d", min_value));
            }
        });

        hour.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clamps typed hours above 12 to 12. The setText call runs this watcher again, and
                // that second run sees 12 and stops.
                if ((!hour.getText().toString().equals("")) && (Integer.parseInt(hour.getText().toString()) > 12)) {
                    hour_value = 12;
                    hour.setText(String.format("%02d", hour_value));
                }
            }
        });
        // When the field loses focus it is rewritten with two digits, and an empty field becomes
        // "00".
        hour.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!hour.getText().toString().equals(""))
                        hour_value = Integer.parseInt(hour.getText().toString());
                    else
                        hour_value = 0;
                    hour.setText(String.format("%02d", hour_value));
                }
            }
        });
        min.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clamps typed minutes above 59 to 59, with the same single re-entry as the hour
                // watcher.
                if ((!min.getText().toString().equals("")) && (Integer.parseInt(min.getText().toString()) > 59)) {
                    min_value = 59;
                    min.setText(String.format("%02d", min_value));
                }
            }
        });
        // When the field loses focus it is rewritten with two digits, and an empty field becomes
        // "00".
        min.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!min.getText().toString().equals(""))
                        min_value = Integer.parseInt(min.getText().toString());
                    else
                        min_value = 0;
                    min.setText(String.format("%02d", min_value));
                }
            }
        });

        // Works as a two-step choice. The first tap opens it by showing the am button, and a
        // second tap on pm picks PM and hides am. In both steps pm reads "PM".
        pm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (meridiemPhase == 0) {
                    meridiemPhase = 1;
                    am.setVisibility(View.VISIBLE);
                    am.setText("AM");
                } else {
                    meridiem = 1;
                    meridiemPhase = 0;
                    am.setVisibility(View.INVISIBLE);
                }
                pm.setText("PM");
            }
        });

        // Acts only while the choice is open. It picks AM, hides itself and relabels pm "AM", so
        // pm shows the chosen half.
        am.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (meridiemPhase == 1) {
                    meridiem = 0;
                    meridiemPhase = 0;
                    am.setVisibility(View.INVISIBLE);
                    pm.setText("AM");
                }
            }
        });

        on_off_check.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Checking enables the offset label and bar. Unchecking disables them but leaves the
        // energy-saving label enabled.
        energy_saving_check.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (energy_saving_check.isChecked()) {
                    energy_saving_label.setEnabled(true);
                    offset_temp_label.setEnabled(true);
                    timer_offset_temp_bar.setEnabled(true);
                } else {
                    energy_saving_label.setEnabled(true);
                    offset_temp_label.setEnabled(false);
                    timer_offset_temp_bar.setEnabled(false);
                }
            }
        });

        // Checking set temperature clears and disables the on/off and energy-saving controls, then
        // enables the temperature bar and applies its max again for the current featureFlags.
        // Unchecking disables both groups, including the set-temperature bar.
        set_temp_check.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (set_temp_check.isChecked()) {
                    timerOn_check = false;
                    setTemp_check = true;

                    timer_on_label.setEnabled(false);
                    on_off_group.setEnabled(false);
                    on_off_check.setChecked(false);
                    timer_on.setEnabled(false);
                    timer_off.setEnabled(false);
                    timer_on.setChecked(false);
                    timer_off.setChecked(false);
                    energy_saving_check.setChecked(false);
                    energy_saving_label.setEnabled(false);
                    energy_saving_toggle.setChecked(false);
                    energy_saving_toggle.setEnabled(false);

                    set_temp_label.setEnabled(true);
                    timer_set_temp.setEnabled(true);
                    timer_set_temp_bar.setEnabled(true);
                    if ((AppState.featureFlags & 4) != 0)
                        timer_set_temp_bar.setMax(106);
                    else
                        timer_set_temp_bar.setMax(30);
                } else {
                    timerOn_check = false;
                    setTemp_check = false;

                    timer_on_label.setEnabled(false);
                    on_off_group.setEnabled(false);
                    on_off_check.setChecked(false);
                    timer_on.setEnabled(false);
                    timer_off.setEnabled(false);
                    energy_saving_check.setChecked(false);
                    energy_saving_label.setEnabled(false);
                    energy_saving_toggle.setChecked(false);
                    energy_saving_toggle.setEnabled(false);

                    set_temp_label.setEnabled(false);
                    timer_set_temp.setEnabled(false);
                    timer_set_temp_bar.setEnabled(false);
                }
            }
        });

        on_off_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });

        timer_offset_temp_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // The bar's progress is one less than the offset shown, so progress 0 shows 1.
                offset_temp_value = progress + 1;
                timer_offset_temp_value.setText("" + offset_temp_value);
            }
        });

        timer_set_temp_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Shows the progress plus 14 (mask 4 set) or plus 30, halved. With the flag set,
                // progress 0 shows 7.0.
                if ((AppState.featureFlags & 4) != 0)
                    timer_set_temp.setText("" + ((progress + 14) / 2.0));
                else
                    timer_set_temp.setText("" + ((progress + 30) / 2.0));
            }
        });

        // Claims each ACTION_DOWN so the gesture stays with this layout and the touches do not
        // reach views beneath it. Every other event reports not handled.
        timer_setting_layout.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                }
                return false;
            }
        });

        // Runs after every listener is attached, so the performClick calls in populateFromSchedule
        // reach the checkbox listeners.
        showSettingViews();
        populateFromSchedule();

        // Without a container no view is returned, even though the listeners and activity buttons
        // above are already set.
        if (container == null) return null;
        return v;
    }

    /**
     * Returns the activity's buttons to list mode, undoing showSettingViews.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ControlMore_Schedule.cancelButton.setVisibility(View.INVISIBLE);
        ControlMore_Schedule.editButton.setVisibility(View.VISIBLE);
        ControlMore_Schedule.doneButton.setVisibility(View.INVISIBLE);
        ControlMore_Schedule.addButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
