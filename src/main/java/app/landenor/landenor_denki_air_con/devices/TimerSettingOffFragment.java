/*
 * Lets the user edit one schedule entry and send it to a management server: a 12-hour time with an
 * AM/PM choice, weekday checkboxes and an energy-saving option. onCreate takes the shared device
 * holder and its status, and onCreateView inflates the form, wires every control, shows the host's
 * cancel and done buttons, and prefills the form when a ScheduleData was given. The host's done
 * button runs saveSchedule. saveSchedule converts the form into a ScheduleData with a 24-hour
 * time, a weekday bit mask and the local UTC offset, then sends it through ManagementClient and
 * closes the fragment on success. State is shared with the host through static buttons on
 * ControlMore_Schedule and the static pendingTimer id, and onDestroy puts the host's buttons back.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

import java.util.TimeZone;

import org.json.JSONObject;

public class TimerSettingOffFragment extends Fragment {
    /**
     * Id of the entry being edited, set from outside this class. saveSchedule takes it once and
     * clears it, so it applies to the next save from any instance.
     */
    public static String pendingTimer = null;
    private PollingTimer deviceHolder;
    private AirStatus deviceInfo;
    private LinearLayout timerSettingLayout;
    private ImageButton hourUpButton;
    private ImageButton minUpButton;
    private ImageButton hourDownButton;
    private ImageButton minDownButton;
    private EditText hourEdit;
    private EditText minuteEdit;
    private Button pmButton;
    private Button amButton;
    /**
     * 1 when the chosen half of the day is PM, 0 for AM. saveSchedule reads it to turn the 12-hour
     * entry into 24-hour time.
     */
    private int isPm = 0;
    /**
     * 1 while the AM/PM picker is open, meaning both buttons are shown. The done handler refuses
     * to save in this state.
     */
    private int ampmMode = 0;
    private RadioGroup onOffGroup;
    private RadioButton timerOnRadio;
    private RadioButton timerOffRadio;
    private CheckBox onOffEnableCheck;
    private CheckBox energySavingCheck;
    private CheckBox setTempEnableCheck;
    private CheckBox sunCheck;
    private CheckBox monCheck;
    private CheckBox tueCheck;
    private CheckBox wedCheck;
    private CheckBox thuCheck;
    private CheckBox friCheck;
    private CheckBox satCheck;
    private ToggleButton energySavingToggle;
    private TextView timerLabel;
    private TextView energySavingLabel;
    private TextView setTempLabel;
    private TextView tempOffsetLabel;
    private TextView setTempValue;
    private TextView tempOffsetValue;
    private SeekBar setTempSeekBar;
    private SeekBar tempOffsetSeekBar;
    /**
     * Scratch copies of the time boxes. The arrow buttons, focus handlers, populateFromSchedule
     * and saveSchedule all re-read them from the text before use.
     */
    private int hour;
    private int minute;
    private int offsetTemp;
    /**
     * Rebuilt from zero on every save, so checkboxes unticked since the last save do not linger in
     * the mask.
     */
    private int weekdayMask;
    /**
     * Written by the set-temperature checkbox handler. Both branches leave timerDisabled false.
     */
    private boolean timerDisabled;
    private boolean setTempEnabled;
    ScheduleData scheduleData = null;
    /**
     * Keeps the id taken from pendingTimer for this form, so a retry after a failed save reuses
     * it.
     */
    private String editMgrId = null;

    /**
     * With no schedule given, populateFromSchedule leaves the time and weekday controls as the
     * layout defines them.
     */
    public TimerSettingOffFragment(){
        scheduleData = null;
    }

    /**
     * Takes an existing entry to prefill the form. When the system recreates a fragment it calls
     * the no-argument constructor, so a schedule passed here is not carried over.
     */
    @SuppressLint("ValidFragment")
    public TimerSettingOffFragment(ScheduleData _data) {
        this.scheduleData = _data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DeviceHolder.filterService has to be set before this fragment is created, or this line throws.
        deviceHolder = DeviceHolder.filterService;
        deviceInfo = DeviceHolder.filterService.status;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.control_more_schedule_setting_off_fragment, container, false);
        timerSettingLayout = (LinearLayout) view.findViewById(R.id.layoutLinearTimerSetting);
        hourUpButton = (ImageButton) view.findViewById(R.id.imBtnHourUp);
        minUpButton = (ImageButton) view.findViewById(R.id.imBtnMinUp);
        hourDownButton = (ImageButton) view.findViewById(R.id.imBtnHourDown);
        minDownButton = (ImageButton) view.findViewById(R.id.imBtnMinDown);
        hourEdit = (EditText) view.findViewById(R.id.editTxtHour);
        minuteEdit = (EditText) view.findViewById(R.id.editTxtMin);
        pmButton = (Button) view.findViewById(R.id.btnPM);
        amButton = (Button) view.findViewById(R.id.btnAM);
        onOffGroup = (RadioGroup) view.findViewById(R.id.radioGroupOnOff);
        timerOnRadio = (RadioButton) view.findViewById(R.id.rbtnTimerOn);
        timerOffRadio = (RadioButton) view.findViewById(R.id.rbtnTimerOff);
        onOffEnableCheck = (CheckBox) view.findViewById(R.id.chkOnOffEnable);
        energySavingCheck = (CheckBox) view.findViewById(R.id.chkEnergySavingEnable);
        setTempEnableCheck = (CheckBox) view.findViewById(R.id.chkSettempEnable);
        sunCheck = (CheckBox) view.findViewById(R.id.chkSun);
        monCheck = (CheckBox) view.findViewById(R.id.chkMon);
        tueCheck = (CheckBox) view.findViewById(R.id.chkTue);
        wedCheck = (CheckBox) view.findViewById(R.id.chkWed);
        thuCheck = (CheckBox) view.findViewById(R.id.chkThu);
        friCheck = (CheckBox) view.findViewById(R.id.chkFri);
        satCheck = (CheckBox) view.findViewById(R.id.chkSat);
        energySavingToggle = (ToggleButton) view.findViewById(R.id.tgBtnEnergySaving);
        timerLabel = (TextView) view.findViewById(R.id.txtTrun);
        energySavingLabel = (TextView) view.findViewById(R.id.txtEnergySaving);
        setTempLabel = (TextView) view.findViewById(R.id.txtSettemperature);
        tempOffsetLabel = (TextView) view.findViewById(R.id.txtTemperatureOffset);
        setTempValue = (TextView) view.findViewById(R.id.txtTimerSettempValue);
        tempOffsetValue = (TextView) view.findViewById(R.id.txtTimerOffsetTempValue);
        setTempSeekBar = (SeekBar) view.findViewById(R.id.seekBarTimerSettemp);
        // Both seek bars start disabled. Only the set-temperature and energy-saving checkbox
        // handlers enable them.
        setTempSeekBar.setEnabled(false);
        tempOffsetSeekBar = (SeekBar) view.findViewById(R.id.seekBarTimerOffsetTemp);
        tempOffsetSeekBar.setEnabled(false);

        // The seek bar counts half degrees, and its range depends on bit value 4 of
        // AppState.featureFlags. Max 30 covers 15.0 to 30.0, and max 106 covers 7.0 to 60.0.
        if ((AppState.featureFlags & 4) == 0){
            setTempSeekBar.setMax(30);
        } else {
            setTempSeekBar.setMax(106);
        }

        // doneButton is a static button on the host. Each new view of this fragment replaces its
        // listener, so the listener always points at the latest form.
        ControlMore_Schedule.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is blocked while the AM/PM picker is open, because isPm is not settled
                // until one of the two buttons is pressed.
                if(ampmMode==1){
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setMessage("Please select timer or set temperature");
                    // The empty listener is enough, since pressing a dialog button closes the
                    // dialog.
                    builder1.setNeutralButton(
                            getString(R.string.text_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert11 = builder1.create();
                    alert11.show();
                }
                else {
                    saveSchedule();
                }
            }
        });

        hourUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box counts as 12, so the first press gives 1. Otherwise the value steps
                // up and wraps from 12 to 1, for example 11 to 12 and 12 to 01.
                if (!hourEdit.getText().toString().equals("")) {

                    hour = Integer.parseInt(hourEdit.getText().toString());

                } else {
                    hour=12;
                }
                if (hour<12) {
                    hour++;
                } else {
                    hour=1;
                }
                hourEdit.setText(String.format("%02d", hour));
            }
        });

        minUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box counts as 0, so the first press gives 01. 59 wraps to 00.
                if (!minuteEdit.getText().toString().equals("")) {

                    minute = Integer.parseInt(minuteEdit.getText().toString());

                } else {
                    minute=0;
                }
                if (minute<59) {
                    minute++;
                } else {
                    minute=0;
                }
                minuteEdit.setText(String.format("%02d", minute));
            }
        });

        hourDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty box counts as 12, so the first press gives 11. 1 wraps back to 12.
                if (!hourEdit.getText().toString().equals("")) {

                    hour = Integer.parseInt(hourEdit.getText().toString());

                } else {
                    hour=12;
                }
                if (hour>1) {
                    hour--;
                } else {
                    hour=12;
                }
                hourEdit.setText(String.format("%02d", hour));
            }
        });

        minDownButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty box counts as 0, so the first press wraps it to 59.
                if (!minuteEdit.getText().toString().equals("")) {

                    minute = Integer.parseInt(minuteEdit.getText().toString());

                } else {
                    minute=0;
                }
                if (minute>0) {
                    minute--;
                } else {
                    minute=59;
                }
                minuteEdit.setText(String.format("%02d", minute));
            }
        });

        hourEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Any typed value above 12 becomes "12". The setText call fires this watcher
                // again, but 12 fails the test, so it stops after one round.
                if (!hourEdit.getText().toString().equals("") && Integer.parseInt(hourEdit.getText().toString())>12){
                    hour = 12;
                    hourEdit.setText(String.format("%02d", hour));
                }
            }
        });

        hourEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                // Runs on focus loss only. It pads the entry to two digits, for example "7" to
                // "07", and turns an empty box into "00".
                if(!arg1){
                    if (!hourEdit.getText().toString().equals("")) {
                        hour = Integer.parseInt(hourEdit.getText().toString());
                    } else {
                        hour = 0;
                    }
                    hourEdit.setText(String.format("%02d", hour));
                }

            }
        });

        minuteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Typed minutes above 59 become "59". The re-entry from setText stops at once
                // because 59 is not above 59.
                if (!minuteEdit.getText().toString().equals("") && Integer.parseInt(minuteEdit.getText().toString())>59){
                    minute = 59;
                    minuteEdit.setText(String.format("%02d", minute));
                }
            }
        });

        minuteEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                // On focus loss the minute is padded to two digits, and an empty box becomes "00".
                if(!arg1){
                    if (!minuteEdit.getText().toString().equals("")) {
                        minute = Integer.parseInt(minuteEdit.getText().toString());
                    } else {
                        minute = 0;
                    }
                    minuteEdit.setText(String.format("%02d", minute));
                }
            }
        });


        pmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pmButton shows the current choice and opens the picker. The first press shows
                // amButton and sets its label to "PM". A second press, with the picker open, picks
                // PM and hides amButton again.
                if (ampmMode==0) {
                    ampmMode=1;
                    amButton.setVisibility(Button.VISIBLE);
                    amButton.setText("AM");
                } else {
                    isPm=1;
                    ampmMode=0;
                    amButton.setVisibility(Button.INVISIBLE);
                }
                pmButton.setText("PM");

            }
        });

        amButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only acts while the picker is open. It picks AM, closes the picker and sets
                // pmButton's label to "AM" so it shows the choice.
                if (ampmMode==1) {
                    isPm=0;
                    ampmMode=0;
                    amButton.setVisibility(Button.INVISIBLE);
                    pmButton.setText("AM");
                }

            }
        });

        onOffEnableCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        energySavingCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The energy-saving label stays enabled either way. Only the offset label and seek
                // bar follow the checkbox.
                if(energySavingCheck.isChecked()) {
                    energySavingLabel.setEnabled(true);
                    tempOffsetLabel.setEnabled(true);
                    tempOffsetSeekBar.setEnabled(true);

                } else {
                    energySavingLabel.setEnabled(true);
                    tempOffsetLabel.setEnabled(false);
                    tempOffsetSeekBar.setEnabled(false);
                }
            }
        });

        setTempEnableCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checking the box clears and greys out the timer radios and energy-saving
                // controls, and turns on the temperature controls. The range is set again here
                // from the same feature bit used in onCreateView.
                if(setTempEnableCheck.isChecked()) {
                    timerDisabled = false;
                    setTempEnabled = true;

                    timerLabel.setEnabled(false);
                    onOffGroup.setEnabled(false);

                    onOffEnableCheck.setChecked(false);
                    timerOnRadio.setEnabled(false);
                    timerOffRadio.setEnabled(false);
                    timerOnRadio.setChecked(false);
                    timerOffRadio.setChecked(false);

                    energySavingCheck.setChecked(false);
                    energySavingLabel.setEnabled(false);
                    energySavingToggle.setChecked(false);
                    energySavingToggle.setEnabled(false);

                    setTempLabel.setEnabled(true);
                    setTempValue.setEnabled(true);
                    setTempSeekBar.setEnabled(true);

                    if ((AppState.featureFlags & 4) == 0) {
                        setTempSeekBar.setMax(30);
                    } else {
                        setTempSeekBar.setMax(106);
                    }

                } else {
                    // Unchecking greys out the temperature controls as well as the timer and
                    // energy-saving controls. Unlike the checked branch, it leaves the radios'
                    // checked state as it was.
                    timerDisabled = false;
                    setTempEnabled = false;

                    timerLabel.setEnabled(false);
                    onOffGroup.setEnabled(false);

                    onOffEnableCheck.setChecked(false);
                    timerOnRadio.setEnabled(false);
                    timerOffRadio.setEnabled(false);

                    energySavingCheck.setChecked(false);
                    energySavingLabel.setEnabled(false);
                    energySavingToggle.setChecked(false);
                    energySavingToggle.setEnabled(false);

                    setTempLabel.setEnabled(false);
                    setTempValue.setEnabled(false);
                    setTempSeekBar.setEnabled(false);
                }
            }
        });

        onOffGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup onOffGroup, int checkedId) {

            }
        });

        tempOffsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shown as progress plus one, so the lowest position reads 1 and a bar at 4 reads
                // 5.
                offsetTemp = progress + 1;
                tempOffsetValue.setText(""  +  offsetTemp);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setTempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress is in half-degree steps
                if ((AppState.featureFlags & 4) == 0) {
                    // Adding 30 makes position 0 read 15.0. For example, progress 11 shows 41 /
                    // 2.0 = 20.5.
                    setTempValue.setText(""  +  (progress+30) / 2.0);
                } else {
                    // Adding 14 makes position 0 read 7.0 and position 106 read 60.0.
                    setTempValue.setText(""  +  (progress+14) / 2.0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        timerSettingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // consume touch-down events on the layout
                return event.getAction() == MotionEvent.ACTION_DOWN;
            }
        });

        // Both calls need the views looked up above. populateFromSchedule also relies on the text
        // watchers already being attached, which clamp any out-of-range value it writes.
        setSideButtonsVisibility();
        populateFromSchedule();

        // With no container, no view is returned, even though the controls were inflated and
        // wired.
        return container == null ? null : view;
    }

    /**
     * Shows cancel and done and hides edit and add while the form is open. onDestroy reverses
     * these four settings.
     */
    private void setSideButtonsVisibility(){
        ControlMore_Schedule.cancelButton.setVisibility(Button.VISIBLE);
        ControlMore_Schedule.editButton.setVisibility(Button.INVISIBLE);
        ControlMore_Schedule.doneButton.setVisibility(Button.VISIBLE);
        ControlMore_Schedule.addButton.setVisibility(Button.INVISIBLE);
    }

    private void exitFragment(){
        // Pops this form only if something is on the back stack, then calls
        // ControlMore_Schedule.recreateActivity in every case.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        ControlMore_Schedule.recreateActivity();
    }

    /**
     * The local hour and minute shadow the fields while the entry is read. The fields are
     * refreshed from the boxes at the end, so they match the form whether or not a schedule was
     * given.
     */
    private void populateFromSchedule(){
        if(scheduleData!=null){
            // time is "yyyy-MM-dd HH:mm:ss"
            int hour = Integer.parseInt(scheduleData.time.substring(11, 13));
            int minute = Integer.parseInt(scheduleData.time.substring(14, 16));

            // Converts 24-hour time to the 12-hour form: 00 becomes 12 AM, 09 becomes 9 AM, 12
            // becomes 12 PM and 13 becomes 1 PM.
            if(hour<12){
                if(hour==0)
                    hour=12;
                isPm = 0;
                pmButton.setText("AM");
            } else {
                hour = hour - 12;
                if(hour==0)
                    hour=12;
                isPm = 1;
                pmButton.setText("PM");
            }
            hourEdit.setText(String.format("%02d", hour));
            minuteEdit.setText(String.format("%02d", minute));

            // bit 7 marks a weekday selection, bits 0-6 are Sunday to Saturday
            int weekdays = Integer.parseInt(scheduleData.weekday);
            // Days are ticked only when the marker bit is set, and boxes are only checked here,
            // never cleared. For example, 162 (0xA2) ticks Monday and Friday.
            if((weekdays & 0x80) == 0x80){
                if ((weekdays & 0x01) == 0x01){
                    sunCheck.setChecked(true);
                }
                if ((weekdays & 0x02) == 0x02){
                    monCheck.setChecked(true);
                }
                if ((weekdays & 0x04) == 0x04){
                    tueCheck.setChecked(true);
                }
                if ((weekdays & 0x08) == 0x08){
                    wedCheck.setChecked(true);
                }
                if ((weekdays & 0x10) == 0x10){
                    thuCheck.setChecked(true);
                }
                if ((weekdays & 0x20) == 0x20){
                    friCheck.setChecked(true);
                }
                if ((weekdays & 0x40) == 0x40){
                    satCheck.setChecked(true);
                }
            }

            // Only the checkbox and its label are set here. The offset label and seek bar stay
            // disabled until the checkbox is clicked.
            if(scheduleData.energyEvent.equals("ON")){
                energySavingCheck.setChecked(true);
                energySavingLabel.setEnabled(true);
            }
        }

        if(!hourEdit.getText().toString().equals("")) {
            hour = Integer.parseInt(hourEdit.getText().toString());
        } else {
            hour = 0;
        }

        if(!minuteEdit.getText().toString().equals("")) {
            minute = Integer.parseInt(minuteEdit.getText().toString());
        } else {
            minute = 0;
        }
    }

    private void saveSchedule(){
        final ScheduleData schedule = new ScheduleData();
        // The dialog is modal and indeterminate. Each path below dismisses it: the failure and
        // success callbacks, and the branch that sends nothing.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Please wait...", true);
        // The static id is taken once and then cleared; this form keeps it, so a later save from
        // the same form goes out with the same id.
        if(pendingTimer!=null){
            schedule.mgrId = editMgrId = pendingTimer;
            pendingTimer = null;
        } else {
            schedule.mgrId = editMgrId;
        }

        // Empty boxes are saved as 0, which the conversion below treats like any other hour.
        if (hourEdit.getText().toString() != null && !hourEdit.getText().toString().equals("")) {

            hour = Integer.parseInt(hourEdit.getText().toString());

        } else {
            hour = 0;
        }

        if (minuteEdit.getText().toString() != null && !minuteEdit.getText().toString().equals("")) {

            minute = Integer.parseInt(minuteEdit.getText().toString());

        } else {
            minute = 0;
        }

        // 12 AM maps to 00 and 12 PM stays 12. Other PM hours add 12, so 3 PM becomes "15". The
        // placeholder date keeps the hour at characters 11-12 and the minute at 14-15, as
        // populateFromSchedule reads them.
        if (isPm == 0){
            schedule.time = "0000-00-00 " +  String.format("%02d", hour==12?0:hour).toString()  + ":" + String.format("%02d", minute).toString() + ":00";
        } else {
            schedule.time = "0000-00-00 " +  String.format("%02d", hour==12?12:hour + 12).toString()  + ":" + String.format("%02d", minute).toString() + ":00";
        }
        // Each ticked day sets its own bit and bit 7 together, so bit 7 is set exactly when at
        // least one day is ticked. For example, Monday and Friday give 0x82 | 0xA0 = 0xA2, stored
        // as "162". With no days the mask is 0.
        weekdayMask = 0;
        if(sunCheck.isChecked()) weekdayMask |= 0x81;
        if(monCheck.isChecked()) weekdayMask |= 0x82;
        if(tueCheck.isChecked()) weekdayMask |= 0x84;
        if(wedCheck.isChecked()) weekdayMask |= 0x88;
        if(thuCheck.isChecked()) weekdayMask |= 0x90;
        if(friCheck.isChecked()) weekdayMask |= 0xA0;
        if(satCheck.isChecked()) weekdayMask |= 0xC0;
        schedule.weekday = "" + weekdayMask;

        TimeZone mTimeZone = TimeZone.getDefault();
        Log.d("Time zone","Time zone = "+utcOffset(mTimeZone));
        // Formats the standard-time offset as the short name shows it after "GMT", so "GMT+09:00"
        // gives "+09:00".
        schedule.utcZone = utcOffset(mTimeZone);
        schedule.latitude = "-";
        schedule.longitude = "-";
        schedule.powerEvent = "OFF";
        schedule.energyEvent = "OFF";
        // Energy saving is carried in two fields. When checked, powerEvent is "-" and
        // energyEvent is "ON". When unchecked they are "OFF" and "-". populateFromSchedule treats
        // energyEvent "ON" as the box being checked.
        if(energySavingCheck.isChecked()) {
            schedule.powerEvent = "-";
            schedule.energyEvent = "ON";
        } else {
            schedule.energyEvent = "-";
        }
        schedule.setTempEvent = "-";
        schedule.groupEvent = "";
        schedule.enableEvent = "1";
        // The request goes out only when the device status exists and has serverAccount set.
        // Otherwise the dialog just closes and the form stays open with nothing sent.
        if(deviceInfo!=null && deviceInfo.serverAccount) {
            new ManagementClient(this.getActivity().getApplicationContext(), schedule, new ManagementClient.AddCallback() {
                @Override
                public void onFailure(final String errorString) {
                    // The callbacks may arrive off the main thread, so UI work is posted to it. On
                    // failure the form stays open with the server's message, so the user can retry
                    // with the same editMgrId.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                            builder1.setMessage(errorString);
                            builder1.setNeutralButton(
                                    getString(R.string.text_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                    });
                }

                @Override
                public void onSuccess(JSONObject response) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            (new ManagementClient(getActivity().getApplicationContext())).setTimeEdit(true);
                            progressDialog.dismiss();
                            exitFragment();
                        }
                    });

                }
            });
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Uses the raw offset, which leaves out daylight saving. For example, 19,800,000 ms is 330
     * minutes, giving "+05:30". A negative offset of 270 minutes gives "-04:30" because the sign
     * is written separately from the absolute value.
     */
    private static String utcOffset(TimeZone zone){
        int minutes = zone.getRawOffset() / 60000;
        int abs = Math.abs(minutes);
        return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", abs / 60, abs % 60);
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
    public void onDestroy(){
        // Restores the host's list buttons, reversing setSideButtonsVisibility. It runs only when
        // the fragment itself is destroyed, not when only its view is torn down.
        super.onDestroy();

        ControlMore_Schedule.cancelButton.setVisibility(Button.INVISIBLE);
        ControlMore_Schedule.editButton.setVisibility(Button.VISIBLE);
        ControlMore_Schedule.doneButton.setVisibility(Button.INVISIBLE);
        ControlMore_Schedule.addButton.setVisibility(Button.VISIBLE);
    }
}
