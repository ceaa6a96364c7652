/*
 * Builds a form for one timed set-temperature schedule entry and submits it through
 * ManagementClient. onCreateView binds the widgets and wires listeners to the time steppers, the
 * AM/PM picker, the weekday boxes and the temperature bars. It also takes over the Done button
 * that ControlMore_Schedule exposes statically, switches that activity's buttons into edit mode,
 * and fills the form from a passed ScheduleData. Done calls saveSchedule, which turns the 12-hour
 * time, checked days, temperature text and zone offset into a new ScheduleData and sends it only
 * for a server account. Success closes the panel, and failure shows the message and keeps the
 * static pendingScheduleId for a retry. onDestroy puts the activity's buttons back.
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
 * Depends on ControlMore_Schedule's static cancel, edit, done and add buttons already existing
 * when onCreateView and onDestroy run, since both dereference them directly.
 */
public class TimerSettingFragment extends android.support.v4.app.Fragment {

    // days of week for schedule
    private static final int MON = 0x82;
    private static final int TUE = 0x84;
    private static final int WED = 0x88;
    private static final int THU = 0x90;
    private static final int FRI = 0xA0;
    private static final int SAT = 0xC0;
    private static final int SUN = 0x81;

    //--- from status
    private AirStatus deviceState;
    private PollingTimer sharedConfig;

    /**
     * Read by saveSchedule, which adds 12 hours when it is 1. It is written by
     * populateFromSchedule and by the AM/PM picker buttons.
     */
    private int amPmState = 0; //0 = AM, 1 = PM

    //--- internal vars
    private int hour, minute, offsetTemp;
    /**
     * Is 1 while the picker is open, meaning the AM button is visible as a second choice. Done
     * refuses to save in that state.
     */
    private int pickerActive = 0;
    private boolean timerOn, settempOn;
    /**
     * Rebuilt from zero on every save. populateFromSchedule declares its own local of the same
     * name, so it leaves this field untouched.
     */
    private int dayFlags;

    private LinearLayout timerSettingLayout;
    private TextView timerTempValue, timerOffsetTempValue, turnLabel, energySavingLabel, setTempLabel, temperatureOffsetLabel;
    private CheckBox onOffEnableBox, energySavingBox, settempEnableBox;
    private CheckBox sundayBox, mondayBox, tuesdayBox, wednesdayBox, thursdayBox, fridayBox, saturdayBox;
    private RadioGroup onOffGroup;
    private RadioButton timerOnRadio, timerOffRadio;
    private ToggleButton energySavingToggle;
    private Button amButton, pmButton;
    private ImageButton hourUpButton, minUpButton, hourDownButton, minDownButton;
    private EditText hourField, minField;
    private SeekBar timerTempBar, timerOffsetTempBar;

    /**
     * Read only by populateFromSchedule. saveSchedule always builds a fresh ScheduleData, so this
     * object's fields are not carried into the request except through what the form shows.
     */
    ScheduleData schedule = null;

    /**
     * Because it is public and static, every instance shares it and other classes can set it
     * before Done. saveSchedule consumes it as the request's mgrId.
     */
    public static String pendingScheduleId;

    /**
     * Leaves schedule null, so the form starts empty. Android uses this constructor when it
     * recreates the fragment itself.
     */
    public TimerSettingFragment() {
        schedule = null;
    }

    /**
     * Only reached through explicit construction. A fragment recreated by the system comes back
     * through the no-argument constructor and so loses this data.
     */
    @SuppressLint("ValidFragment")
    public TimerSettingFragment(ScheduleData data) {
        schedule = data;
    }


    /**
     * Puts ControlMore_Schedule into editing mode. onDestroy reverses exactly these four
     * visibility changes.
     */
    private void showSettingPanel() {
        ControlMore_Schedule.cancelButton.setVisibility(View.VISIBLE);
        ControlMore_Schedule.editButton.setVisibility(View.INVISIBLE);
        ControlMore_Schedule.doneButton.setVisibility(View.VISIBLE);
        ControlMore_Schedule.addButton.setVisibility(View.INVISIBLE);
    }


    /**
     * The count check guards the pop, and recreateActivity is called whether or not anything was
     * popped. popBackStack only queues the transaction, so the pop may complete after this method
     * returns.
     */
    private void closeSettingPanel() {
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) { //fragment back stack
            getActivity().getSupportFragmentManager().popBackStack(); // go to last fragment
        }
        ControlMore_Schedule.recreateActivity();
    }


    /**
     * Converts the stored 24-hour time back to the 12-hour form. Hour 00 becomes 12 AM, 12 stays
     * 12 PM, and 13 becomes 1 PM. For example, "0000-00-00 13:05:00" shows "01" and "05" with the
     * PM state. pmButton's text doubles as the display of the current AM/PM choice.
     */
    private void populateFromSchedule() {
        if (schedule != null) {
            // The offsets match the layout saveSchedule writes: characters 11-12 hold the hour and
            // 14-15 hold the minute.
            int hourInt = Integer.parseInt(schedule.time.substring(11, 13));
            int minInt = Integer.parseInt(schedule.time.substring(14, 16));

            if (hourInt < 12) {
                if (hourInt == 0)
                    hourInt = 12;
                amPmState = 0;
                pmButton.setText("AM");
            } else {
                hourInt -= 12;

                if (hourInt == 0)
                    hourInt = 12;
                amPmState = 1;
                pmButton.setText("PM");
            }

            hourField.setText(String.format("%02d", hourInt));
            minField.setText(String.format("%02d", minInt));

            int dayFlags = Integer.parseInt(schedule.weekday);

            // bits 0-6 are Sunday to Saturday, used only when bit 7 is set
            if ((dayFlags & 0x80) == 0x80) {
                if (((dayFlags >> 0) & 0x01) == 0x01)
                    sundayBox.setChecked(true);

                if (((dayFlags >> 1) & 0x01) == 0x01)
                    mondayBox.setChecked(true);

                if (((dayFlags >> 2) & 0x01) == 0x01)
                    tuesdayBox.setChecked(true);

                if (((dayFlags >> 3) & 0x01) == 0x01)
                    wednesdayBox.setChecked(true);

                if (((dayFlags >> 4) & 0x01) == 0x01)
                    thursdayBox.setChecked(true);

                if (((dayFlags >> 5) & 0x01) == 0x01)
                    fridayBox.setChecked(true);

                if (((dayFlags >> 6) & 0x01) == 0x01)
                    saturdayBox.setChecked(true);

            }

            // Worked example: "24.5" gives progress 49-30 = 19 when the 0x04 flag is clear, or
            // 49-14 = 35 when it is set. The (int) cast truncates any fraction finer than half a
            // degree.
            double setTemp = Double.parseDouble(schedule.setTempEvent);

            // seek bar progress is twice the temperature minus the scale's lowest value
            if ((AppState.featureFlags & 0x04) == 0x00)
                timerTempBar.setProgress((int) ((setTemp * 2) - 30));
            else
                timerTempBar.setProgress((int) ((setTemp * 2) - 14));

            // The bar's listener is registered earlier in onCreateView, so setProgress may already
            // have written a recomputed value. This line replaces it with the stored string
            // exactly as saved.
            timerTempValue.setText(schedule.setTempEvent);

        }


        // Syncs the hour and minute fields with what the form now shows. On an empty form, an
        // empty field counts as 0.
        if (hourField.getText().toString().equals(""))
            hour = 0;
        else
            hour = Integer.parseInt(hourField.getText().toString());

        if (minField.getText().toString().equals(""))
            minute = 0;
        else
            minute = Integer.parseInt(minField.getText().toString());
    }

    /**
     * getRawOffset is in milliseconds and excludes daylight saving, so dividing by 60000 gives
     * whole minutes. The sign is taken once, and both parts use the absolute value. For example,
     * -12600000 ms gives -210 minutes and "-03:30", while 19800000 ms gives 330 minutes and
     * "+05:30".
     */
    private static String utcOffset(TimeZone tz) {
        int mins = tz.getRawOffset() / 60000;
        return String.format(Locale.US, "%s%02d:%02d", mins < 0 ? "-" : "+", Math.abs(mins) / 60, Math.abs(mins) % 60);
    }

    /**
     * Runs from the Done listener on the UI thread. It reads the fields directly rather than
     * relying on the cached hour and minute, builds the request, and dismisses the progress dialog
     * on every path: at once when nothing is sent, otherwise in either callback.
     */
    private void saveSchedule() {
        final ScheduleData data = new ScheduleData();

        // The dialog is indeterminate, and the last argument makes it block interaction until a
        // callback or the no-account branch dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Please wait...", true);

        // The pending id is taken once and cleared, so a later save in the same process does not
        // reuse it; a failed save puts it back for the retry. A null id is sent when none was set.
        if (pendingScheduleId != null) {
            data.mgrId = pendingScheduleId;
            pendingScheduleId = null;
        } else
            data.mgrId = null;

        //-- building format
        if (hourField.getText().toString() == null || hourField.getText().toString().equals("")) {

            hour = 0;
        } else
            hour = Integer.parseInt(hourField.getText().toString());
        if (minField.getText().toString() == null || minField.getText().toString().equals("")) {

            minute = 0;
        } else
            minute = Integer.parseInt(minField.getText().toString());
        // 12 AM maps to hour 00, and PM adds 12 after mapping 12 to 0, so 12 PM stays 12 and 7:05
        // PM becomes "0000-00-00 19:05:00". The date part is fixed as zeros so the string keeps
        // the layout populateFromSchedule reads back. An hour of 0 left by the focus handler gives
        // 00 in AM and 12 in PM.
        if (amPmState == 0) //AM
            data.time = "0000-00-00 " + String.format("%02d", (hour == 12 ? 0 : hour)).toString() + ":" + String.format("%02d", minute).toString() + ":00";
        else //PM
            data.time = "0000-00-00 " + String.format("%02d", (hour == 12 ? 0 : hour) + 12).toString() + ":" + String.format("%02d", minute).toString() + ":00";


        // Must be reset because the field keeps the previous save's bits.
        dayFlags = 0;
        if (sundayBox.isChecked()) {
            dayFlags |= SUN;
        }

        if (mondayBox.isChecked()) {
            dayFlags |= MON;
        }

        if (tuesdayBox.isChecked()) {
            dayFlags |= TUE;
        }

        if (wednesdayBox.isChecked()) {
            dayFlags |= WED;
        }

        if (thursdayBox.isChecked()) {
            dayFlags |= THU;
        }

        if (fridayBox.isChecked()) {
            dayFlags |= FRI;
        }

        if (saturdayBox.isChecked()) {
            dayFlags |= SAT;
        }


        // Stored as a decimal string, for example 0xA2 becomes "162". populateFromSchedule parses
        // it with Integer.parseInt.
        data.weekday = "" + dayFlags;

        TimeZone tz = TimeZone.getDefault();
        Log.d("Time zone", "Time zone = " + utcOffset(tz));

        // This formats the standard offset, so a zone at GMT+09:00 yields "+09:00" and UTC yields
        // "+00:00".
        data.utcZone = utcOffset(tz);
        data.powerEvent = "-";
        data.latitude = "-";
        data.longitude = "-";

        data.energyEvent = "-";
        if (energySavingBox.isChecked())
            data.energyEvent = "-";

        data.energyEvent = "-";
        // Takes the label text, for example "24.5", which is the same string populateFromSchedule
        // later parses with Double.parseDouble.
        data.setTempEvent = timerTempValue.getText().toString();

        data.groupEvent = "";
        data.enableEvent = "1";

        // The request is sent only when a status exists and it is a server account.
        if (deviceState != null && deviceState.serverAccount) {
            // The callbacks wrap their work in runOnUiThread because they dismiss dialogs, show
            // alerts and close the fragment, all of which must happen on the UI thread.
            new ManagementClient(getActivity().getApplicationContext(), data, new ManagementClient.AddCallback() {
                @Override
                public void onFailure(final String message) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            // Restores the id consumed at the start of the save, so pressing Done
                            // again resends the same mgrId.
                            pendingScheduleId = data.mgrId;

                            AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
                                    getActivity());
                            alertDialog2.setMessage(message);
                            alertDialog2.setNeutralButton(getString(R.string.text_ok),
                                    new DialogInterface.OnClickListener() {

                                        // Left empty because a neutral button already dismisses
                                        // its dialog after the click.
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            alertDialog2.create();
                            alertDialog2.show();
                        }
                    });
                }

                @Override
                public void onSuccess(JSONObject response) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The progress dialog is dismissed before closeSettingPanel pops this
                            // fragment and calls recreateActivity.
                            ManagementClient tEdit = new ManagementClient(getActivity().getApplicationContext());

                            tEdit.setTimeEdit(true);
                            progressDialog.dismiss();
                            TimerSettingFragment.this.closeSettingPanel();

                        }
                    });
                }
            });
        } else {
            // With no status or a non-server account, nothing is sent and no message is shown. The
            // panel stays open.
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status is captured once at creation, and saveSchedule checks its serverAccount flag.
        sharedConfig = DeviceHolder.filterService;
        deviceState = DeviceHolder.filterService.status;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View view = inflater.inflate( R.layout.control_more_schedule_setting_settemp_fragment,
                container, false);

        //--- Panel elements
        timerSettingLayout = (LinearLayout) view.findViewById(R.id.layoutLinearTimerSetting);
        hourUpButton = (ImageButton) view.findViewById(R.id.imBtnHourUp);
        minUpButton = (ImageButton) view.findViewById(R.id.imBtnMinUp);
        hourDownButton = (ImageButton) view.findViewById(R.id.imBtnHourDown);
        minDownButton = (ImageButton) view.findViewById(R.id.imBtnMinDown);
        hourField = (EditText) view.findViewById(R.id.editTxtHour);
        minField = (EditText) view.findViewById(R.id.editTxtMin);
        pmButton = (Button) view.findViewById(R.id.btnPM);
        amButton = (Button) view.findViewById(R.id.btnAM);

        onOffGroup = (RadioGroup) view.findViewById(R.id.radioGroupOnOff); // Turn on/off for schedules
        timerOnRadio = (RadioButton) view.findViewById(R.id.rbtnTimerOn);
        timerOffRadio = (RadioButton) view.findViewById(R.id.rbtnTimerOff);
        onOffEnableBox = (CheckBox) view.findViewById(R.id.chkOnOffEnable);

        energySavingBox = (CheckBox) view.findViewById(R.id.chkEnergySavingEnable);
        settempEnableBox = (CheckBox) view.findViewById(R.id.chkSettempEnable);
        sundayBox = (CheckBox) view.findViewById(R.id.chkSun);
        mondayBox = (CheckBox) view.findViewById(R.id.chkMon);
        tuesdayBox = (CheckBox) view.findViewById(R.id.chkTue);
        wednesdayBox = (CheckBox) view.findViewById(R.id.chkWed);
        thursdayBox = (CheckBox) view.findViewById(R.id.chkThu);
        fridayBox = (CheckBox) view.findViewById(R.id.chkFri);
        saturdayBox = (CheckBox) view.findViewById(R.id.chkSat);

        energySavingToggle = (ToggleButton) view.findViewById(R.id.tgBtnEnergySaving);
        turnLabel = (TextView) view.findViewById(R.id.txtTrun);
        energySavingLabel = (TextView) view.findViewById(R.id.txtEnergySaving);
        setTempLabel = (TextView) view.findViewById(R.id.txtSettemperature);
        temperatureOffsetLabel = (TextView) view.findViewById(R.id.txtTemperatureOffset);

        timerTempValue = (TextView) view.findViewById(R.id.txtTimerSettempValue);
        timerOffsetTempValue = (TextView) view.findViewById(R.id.txtTimerOffsetTempValue);

        // Together with the re-enable further down, the temperature bar ends up enabled from the
        // start. The offset bar stays disabled until the energy-saving box is checked.
        timerTempBar = (SeekBar) view.findViewById(R.id.seekBarTimerSettemp);
        timerTempBar.setEnabled(false);

        timerOffsetTempBar = (SeekBar) view.findViewById(R.id.seekBarTimerOffsetTemp);
        timerOffsetTempBar.setEnabled(false);

        setTempLabel.setEnabled(true);
        timerTempValue.setEnabled(true);
        timerTempBar.setEnabled(true);

        // With max 30, the label formula gives 15.0 to 30.0, and with max 106 it gives 7.0 to
        // 60.0, both in half-degree steps. settempEnableBox applies the same rule again when
        // checked.
        if ((AppState.featureFlags & 0x04) == 0x00)
            timerTempBar.setMax(30);
        else
            timerTempBar.setMax(106);

        // Done is a static view owned by ControlMore_Schedule. Setting this listener replaces
        // whatever listener it had before, for as long as the fragment is shown.
        ControlMore_Schedule.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blocks saving while the AM/PM choice is still open, so the saved half of the day
                // is never left ambiguous.
                if (pickerActive == 1) {
                    AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(
                            getActivity());
                    alertDialog2.setMessage("Please select timer or set temperature");
                    alertDialog2.setNeutralButton(getString(R.string.text_ok),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    alertDialog2.create();
                    alertDialog2.show();
                } else {
                    saveSchedule();
                }
            }
        });

        // set event listeners
        hourUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field counts as 12, so Up produces "01". The value then wraps from 12
                // to 1.
                if (hourField.getText().toString().equals(""))
                    hour = 12;
                else
                    hour = Integer.parseInt(hourField.getText().toString());

                if (hour < 12)
                    hour++;
                else
                    hour = 1;
                hourField.setText(String.format("%02d", hour));
            }
        });
        minUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Wraps from 59 back to "00". An empty field counts as 0, so Up gives "01".
                if (minField.getText().toString().equals(""))
                    minute = 0;
                else
                    minute = Integer.parseInt(minField.getText().toString());
                if (minute < 59)
                    minute++;
                else
                    minute = 0;
                minField.setText(String.format("%02d", minute));
            }
        });
        hourDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field counts as 12, so Down produces "11". The value wraps from 1 up to
                // 12.
                if (hourField.getText().toString().equals(""))
                    hour = 12;
                else
                    hour = Integer.parseInt(hourField.getText().toString());


                if (hour > 1)
                    hour--;
                else
                    hour = 12;
                hourField.setText(String.format("%02d", hour));
            }
        });

        minDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (minField.getText().toString().equals(""))
                    minute = 0;
                else
                    minute = Integer.parseInt(minField.getText().toString());

                // Wraps from 00 to 59.
                if (minute > 0)
                    minute--;
                else
                    minute = 59;
                minField.setText(String.format("%02d", minute));
            }
        });


        hourField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clamps typed hours above 12. The setText re-enters this method with "12", which
                // is not above 12, so the recursion stops after one round. Values below 1 are not
                // corrected here.
                if (!hourField.getText().toString().equals("")) {

                    if (Integer.parseInt(hourField.getText().toString()) > 12) {
                        hour = 12;
                        hourField.setText(String.format("%02d", hour));
                    }
                }
            }
        });

        hourField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // On focus loss the value is padded to two digits, for example "7" becomes "07",
                // and an empty field becomes "00".
                if (!hasFocus) {
                    if (hourField.getText().toString().equals(""))
                        hour = 0;
                    else {
                        hour = Integer.parseInt(hourField.getText().toString());
                    }

                    hourField.setText(String.format("%02d", hour));
                }

            }
        });

        minField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!minField.getText().toString().equals("")) {

                    // Clamps typed minutes above 59 the same way, re-entering once with "59".
                    if (Integer.parseInt(minField.getText().toString()) > 59) {
                        minute = 59;
                        minField.setText(String.format("%02d", minute));
                    }
                }
            }
        });

        minField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    if (minField.getText().toString().equals(""))
                        minute = 0;
                    else
                        minute = Integer.parseInt(minField.getText().toString());
                    // Pads on focus loss, for example "5" becomes "05". An empty field becomes
                    // "00".
                    minField.setText(String.format("%02d", minute));
                }

            }
        });


        // pmButton serves as both the display of the current choice and the opener of the picker.
        // The first click reveals the AM button. The second click, while open, picks PM and hides
        // AM. Either way the button ends up reading "PM".
        pmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (pickerActive == 0) {
                    pickerActive = 1;
                    amButton.setVisibility(View.VISIBLE);
                    amButton.setText("AM");
                } else {
                    pickerActive = 0;
                    amPmState = 1;
                    amButton.setVisibility(View.INVISIBLE);
                }
                pmButton.setText("PM");
            }
        });

        amButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Acts only while the picker is open. It closes the picker, selects AM, and
                // relabels pmButton "AM" so it shows the current choice.
                if (pickerActive == 1) {
                    pickerActive = 0;
                    amPmState = 0;
                    amButton.setVisibility(View.INVISIBLE);
                    pmButton.setText("AM");
                }
            }
        });


        // Timer Options checkbox, turn on/off
        onOffEnableBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        energySavingBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the offset label and bar follow the box. The energy-saving label is enabled
                // in both branches.
                if (energySavingBox.isChecked()) {
                    energySavingLabel.setEnabled(true);
                    temperatureOffsetLabel.setEnabled(true);
                    timerOffsetTempBar.setEnabled(true);
                } else {
                    energySavingLabel.setEnabled(true);
                    temperatureOffsetLabel.setEnabled(false);
                    timerOffsetTempBar.setEnabled(false);
                }
            }
        });

        //--- set temp enable checkbox
        settempEnableBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the box clears and disables the on/off and energy-saving controls, then
                // enables the temperature controls and reapplies the bar range from feature bit
                // 0x04. Unchecking disables those same controls, including the temperature bar.
                if (settempEnableBox.isChecked()) {
                    timerOn = false;
                    settempOn = true;
                    turnLabel.setEnabled(false);
                    onOffGroup.setEnabled(false);
                    onOffEnableBox.setChecked(false);
                    timerOnRadio.setEnabled(false);
                    timerOffRadio.setEnabled(false);
                    timerOnRadio.setChecked(false);
                    timerOffRadio.setChecked(false);

                    energySavingBox.setChecked(false);
                    energySavingLabel.setEnabled(false);
                    energySavingToggle.setChecked(false);
                    energySavingToggle.setEnabled(false);

                    setTempLabel.setEnabled(true);
                    timerTempValue.setEnabled(true);
                    timerTempBar.setEnabled(true);

                    if ((AppState.featureFlags & 0x04) == 0x00)
                        timerTempBar.setMax(30);
                    else
                        timerTempBar.setMax(106);

                } else {
                    timerOn = false;
                    settempOn = false;
                    turnLabel.setEnabled(false);
                    onOffGroup.setEnabled(false);
                    onOffEnableBox.setChecked(false);
                    timerOnRadio.setEnabled(false);
                    timerOffRadio.setEnabled(false);

                    energySavingBox.setChecked(false);
                    energySavingLabel.setEnabled(false);
                    energySavingToggle.setChecked(false);
                    energySavingToggle.setEnabled(false);

                    setTempLabel.setEnabled(false);
                    timerTempValue.setEnabled(false);
                    timerTempBar.setEnabled(false);
                }
            }
        });

        onOffGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });

        timerOffsetTempBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shifts by one so the offset starts at 1, for example progress 0 shows "1" and
                // progress 4 shows "5".
                offsetTemp = progress + 1;
                timerOffsetTempValue.setText(offsetTemp + "");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        timerTempBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Inverse of the mapping in populateFromSchedule. With the 0x04 flag clear,
                // progress 19 gives (19+30)/2.0 = 24.5. With the flag set, progress 35 gives
                // (35+14)/2.0 = 24.5. Dividing by 2.0 yields text such as "15.0" or "24.5".
                if ((AppState.featureFlags & 0x04) == 0x00)
                    timerTempValue.setText((progress + 30) / 2.0 + "");
                else
                    timerTempValue.setText((progress + 14) / 2.0 + "");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        timerSettingLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_DOWN consumes gestures that start on the layout's own
                // background, so they are not passed on to views behind the fragment.
                return event.getAction() == MotionEvent.ACTION_DOWN;
            }
        });

        // Runs after every listener is attached, so the setProgress call in populateFromSchedule
        // goes through the temperature bar's listener.
        showSettingPanel();
        populateFromSchedule();

        // The widgets and the static Done listener are already set up even when no view is
        // returned.
        if (container == null) {

            return null;
        }
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the four buttons that showSettingPanel changed, so ControlMore_Schedule returns
        // to its list mode once this fragment is destroyed.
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
