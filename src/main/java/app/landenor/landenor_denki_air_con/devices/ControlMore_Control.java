package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.R;

/**
 * Screen for swing position, mode and fan speed. Each user change sets holdTicks so the one-second
 * poll does not overwrite the new choice with the device status before that status has caught up.
 */
public class ControlMore_Control extends Activity {

    // Exit button
    private ImageButton btnExit;

    // ... SWING POS. UI SETTINGS ...
    private ImageButton imgBtnSwingDecrease,
                imgBtnSwingIncrease;
    private SeekBar seekSwingPos;
    private CheckBox chkSwingAuto;
    private TextView txtSwingStatus;

    // ... MODE SETTINGS UI ITEMS ...
    private ImageButton imgBtnCool,
                imgBtnDry,
                imgBtnAuto,
                imgBtnHeat,
                imgBtnFan;
    private LinearLayout layoutAuto,
                layoutHeat;

    // ... FAN SETTINGS UI ITEMS ...
    private ImageButton imgBtnFanDecrease,
                imgBtnFanIncrease;
    private SeekBar seekFanSpeed;
    private CheckBox chkFanAuto;
    private TextView txtFanStatus;

    // Device controller and its current status,
    // both taken from AppState.
    private PollingTimer deviceController;
    private AirStatus deviceStatus;

    // Target swing value
    private boolean swingManual = false;
    private int swingLevel;

    // Target fan speed value
    private int fanSpeed;

    // Active mode
    private int modeIndex;

    // Updates the status of all UI components
    // (i.e. swing pos., mode and fan speed)
    private Handler handler = new Handler();
    private Runnable pollRunnable;
    /**
     * Count of poll ticks (one second each) during which device status is not copied into the UI.
     * A value of 6 holds off the refresh for about six seconds.
     */
    private int holdTicks;

    /**
     * The first run comes 100 ms after this call, then once a second. The runnable reposts itself
     * before doing any work, so the period does not depend on how long the UI update takes.
     */
    private void startPolling() {
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 1000);
                if (holdTicks > 0) {
                    holdTicks--;
                } else {
                    // Each field is copied from the device after its UI update, so the next +/-
                    // step starts from the reported value.
                    updateSwingUi(deviceStatus.modeSettings.getSlot7());
                    swingLevel = deviceStatus.modeSettings.getSlot7();

                    updateModeUi(deviceStatus.modeSettings.getSlot1());
                    modeIndex = deviceStatus.modeSettings.getSlot1();

                    updateFanUi(deviceStatus.modeSettings.getSlot6());
                    fanSpeed = deviceStatus.modeSettings.getSlot6();
                }
            }
        };
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 100);
    }

    // Updates the text status and button images of the
    // swing position settings area.
    private void updateSwingUi(int currPos) {
        // Initialized for auto swing position
        boolean autoChecked = true;
        String swingStatus = getString(R.string.control_more_control_swing);

        // Values outside 0..5 keep the defaults: the auto box is checked and the generic swing
        // text is shown.
        switch (currPos) {
            case 0:
                break;
            case 1:
                autoChecked = false;
                swingStatus = getString(R.string.control_more_control_swing_level) + " 1";
                break;
            case 2:
                autoChecked = false;
                swingStatus = getString(R.string.control_more_control_swing_level) + " 2";
                break;
            case 3:
                autoChecked = false;
                swingStatus = getString(R.string.control_more_control_swing_level) + " 3";
                break;
            case 4:
                autoChecked = false;
                swingStatus = getString(R.string.control_more_control_swing_level) + " 4";
                break;
            case 5:
                autoChecked = false;
                swingStatus = getString(R.string.control_more_control_swing_level) + " 5";
                break;
        }

        // (inverted as the seek bar only starts at 0 for
        // minimum and works up)
        if (currPos > 0)
            seekSwingPos.setProgress(5 - currPos);

        chkSwingAuto.setChecked(autoChecked);
        txtSwingStatus.setText(swingStatus);
    }

    // Updates the active mode selection status
    private void updateModeUi(int currMode) {
        // Each supported mode is highlighted based
        // on the current selected mode. Auto and heat
        // mode should only be visible on select models
        // (see below). Unknown modes highlight cool.
        int coolModeImg  = R.drawable.ic_card_control_mode_cool_inactivated;
        int dryModeImg   = R.drawable.ic_card_control_mode_dry_inactivated;
        int autoModeImg  = R.drawable.ic_card_control_mode_auto_inactivated;
        int heatModeImg  = R.drawable.ic_card_control_mode_heat_inactivated;
        int fanModeImg   = R.drawable.ic_card_control_mode_fan_inactivated;

        // Unknown mode values fall through to default and highlight cool, the same as mode 0.
        switch (currMode) {
            case 0:
            default:
                coolModeImg = R.drawable.ic_card_control_mode_cool_activated;
                break;
            case 1:
                dryModeImg  = R.drawable.ic_card_control_mode_dry_activated;
                break;
            case 2:
                autoModeImg = R.drawable.ic_card_control_mode_auto_activated;
                break;
            case 3:
                heatModeImg = R.drawable.ic_card_control_mode_heat_activated;
                break;
            case 4:
                fanModeImg  = R.drawable.ic_card_control_mode_fan_activated;
                break;
        }

        // Update the button icons
        imgBtnCool.setImageResource(coolModeImg);
        imgBtnDry.setImageResource(dryModeImg);
        imgBtnFan.setImageResource(fanModeImg);
        imgBtnHeat.setImageResource(heatModeImg);
        imgBtnAuto.setImageResource(autoModeImg);
    }

    // Updates the colors and text status of the
    // fan-related status items
    private void updateFanUi(int currFanSpeed) {
        // ... UPDATE FAN SPEED BUTTONS ...
        String fanStatus = "Auto";
        boolean isAuto = true;

        // Values outside 0..5 show "Auto" with the auto box checked.
        switch (currFanSpeed) {
            case 0:
                break;
            case 1:
                isAuto = false;
                fanStatus = "Low";
                break;
            case 2:
                isAuto = false;
                fanStatus = "Med";
                break;
            case 3:
                isAuto = false;
                fanStatus = "Hi";
                break;
            case 4:
                isAuto = false;
                fanStatus = "Hi-Hi";
                break;
            case 5:
                isAuto = false;
                fanStatus = "Turbo";
                break;
        }

        // (offset bc progress starts from 0 and
        // we count from 1 to 5)
        if (currFanSpeed > 0)
            seekFanSpeed.setProgress(currFanSpeed-1);

        chkFanAuto.setChecked(isAuto);
        txtFanStatus.setText(fanStatus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_more_control);

        // Get a reference to the current
        // device's control object
        deviceController = DeviceHolder.filterService;
        // Both come from DeviceHolder.filterService, which must be set before this activity is
        // created; every handler and the poll read through these two references.
        deviceStatus = DeviceHolder.filterService.status;

        // Get reference to Exit/close btn
        btnExit = (ImageButton) findViewById(R.id.btnControlExit);

        // Get referenes to:
        // ... swing position settings UI items ...
        imgBtnSwingDecrease = (ImageButton) findViewById(R.id.imgBtnSwingDecrease);
        imgBtnSwingIncrease = (ImageButton) findViewById(R.id.imgBtnSwingIncrease);
        seekSwingPos = (SeekBar) findViewById(R.id.seekSwingPos);
        chkSwingAuto = (CheckBox) findViewById(R.id.chkSwingAuto);
        txtSwingStatus = (TextView) findViewById(R.id.txtSwingStatus);

        // ... mode settings UI items ...
        imgBtnCool  = (ImageButton) findViewById(R.id.imgBtnModeCool);
        imgBtnDry   = (ImageButton) findViewById(R.id.imgBtnModeDry);
        imgBtnFan   = (ImageButton) findViewById(R.id.imgBtnModeFan);
        imgBtnHeat  = (ImageButton) findViewById(R.id.imgBtnModeHeat);
        imgBtnAuto  = (ImageButton) findViewById(R.id.imgBtnModeAuto);

        layoutHeat  = (LinearLayout) findViewById(R.id.layoutHeat);
        layoutAuto  = (LinearLayout) findViewById(R.id.layoutAuto);

        // ... fan speed settings UI items ...
        imgBtnFanDecrease = (ImageButton) findViewById(R.id.imgBtnFanDecrease);
        imgBtnFanIncrease = (ImageButton) findViewById(R.id.imgBtnFanIncrease);
        seekFanSpeed  = (SeekBar) findViewById(R.id.seekFanSpeed);
        chkFanAuto = (CheckBox) findViewById(R.id.chkFanAuto);
        txtFanStatus  = (TextView) findViewById(R.id.txtFanStatus);

        // Some models have different supported modes,
        // based on the device's capability value:
        // heat and auto need bit 1 to be set.
        if ((deviceStatus.modeSettings.getSlot81() & 2) != 2) {
            // Remove the heat and auto mode images as they
            // are not supported by this device.
            layoutHeat.setVisibility(View.GONE);
            layoutAuto.setVisibility(View.GONE);
        }

        // Bind click handler to exit/cancel button
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // ... BIND CLICK HANDLERS TO SWING POSITION SETTING ACTIVITY UI ...
        // ... decrease button ...
        imgBtnSwingDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decrease to the next position
                if (swingLevel > 1) {
                    --swingLevel;
                } else {
                    // Wrap around
                    swingLevel = 5;
                }

                // Keeps the poll from restoring the old device position while the device applies
                // the new one.
                holdTicks = 6;

                // Update the UI
                updateSwingUi(swingLevel);

                // Send the new position to the device
                deviceController.readByte((byte) swingLevel);

                ControlSettings.setSwing((byte)swingLevel);
            }
        });

        // ... increase button ...
        imgBtnSwingIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swingManual = false;
                // Increase to the next position
                if (swingLevel < 5) {
                    ++swingLevel;
                } else {
                    // Wrap around
                    swingLevel = 1;
                }

                holdTicks = 6;

                // Update the UI
                updateSwingUi(swingLevel);

                // Send the new position to the device
                deviceController.readByte((byte) swingLevel);

                ControlSettings.setSwing((byte)swingLevel);
            }
        });

        // ... automatic (stop) position checkbox ...
        chkSwingAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes the seek bar listener ignore progress changes until the next touch starts,
                // so the programmatic updates below do not change swingLevel.
                swingManual = true;
                // Checked means auto (0). Unchecked starts from position 1.
                swingLevel = chkSwingAuto.isChecked() ? 0 : 1;

                holdTicks = 6;

                // Update the UI
                updateSwingUi(swingLevel);

                // Send the new position to the device
                deviceController.readByte((byte) swingLevel);

                ControlSettings.setSwing((byte)swingLevel);
            }
        });

        // ... swing position range seekbar ...
        seekSwingPos.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Ignored after the automatic checkbox was clicked
                if (!swingManual) {
                    // This runs for programmatic setProgress calls as well as drags, so a poll
                    // that moves the bar also restarts the hold.
                    holdTicks = 6;
                    // NOTE: (inverted because position 1 is on the
                    // extreme right of the seekbar)
                    swingLevel = 5 - progress;
                    updateSwingUi(swingLevel);

                    ControlSettings.setSwing((byte)swingLevel);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Handle the seekbar's changes again
                holdTicks = 6;
                // Re-enables the progress handling that the auto checkbox switched off.
                swingManual = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                holdTicks = 6;
                // Sends a single value when the drag ends instead of one per step.
                deviceController.readByte((byte) swingLevel);
            }
        });

        // Update the swing position
        updateSwingUi(deviceStatus.modeSettings.getSlot7());
        // ... END SWING POS. STUFF ...


        // ... MODE SETTINGS BUTTON HANDLERS ...
        // Cool mode
        imgBtnCool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode indices 0..4 must match the cases in updateModeUi and the values the device
                // reports.
                modeIndex = 0;
                updateModeUi(modeIndex);

                holdTicks = 6;

                deviceController.sendByte((byte) modeIndex);

                ControlSettings.setMode((byte)modeIndex);
            }
        });
        // Dry mode
        imgBtnDry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modeIndex = 1;
                updateModeUi(modeIndex);

                holdTicks = 6;

                deviceController.sendByte((byte) modeIndex);

                ControlSettings.setMode((byte)modeIndex);
            }
        });
        // Auto mode - note that this is only visible
        // for some models.
        imgBtnAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modeIndex = 2;
                updateModeUi(modeIndex);

                holdTicks = 6;

                deviceController.sendByte((byte) modeIndex);

                ControlSettings.setMode((byte)modeIndex);
            }
        });
        // Heat mode - note that this is only visible
        // for some models.
        imgBtnHeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modeIndex = 3;
                updateModeUi(modeIndex);

                holdTicks = 6;

                deviceController.sendByte((byte) modeIndex);

                ControlSettings.setMode((byte)modeIndex);
            }
        });
        // Fan mode
        imgBtnFan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modeIndex = 4;
                updateModeUi(modeIndex);

                holdTicks = 6;

                deviceController.sendByte((byte) modeIndex);

                ControlSettings.setMode((byte)modeIndex);
            }
        });

        // Update the mode selection UI
        updateModeUi(deviceStatus.modeSettings.getSlot1());
        // ... END MODE SETTING BUTTON HANDLERS ...


        // ... FAN SPEED CONTROL HANDLERS ...
        // Decrease -
        imgBtnFanDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decrease to the next natural value (1 - 5)
                if (fanSpeed > 1) {
                    fanSpeed--;
                } else {
                    // Wrap around
                    fanSpeed = 5;
                }

                holdTicks = 6;

                // Update the text and button status
                updateFanUi(fanSpeed);

                // Uncheck the automatic speed selection
                chkFanAuto.setChecked(false);

                // Send the new fan speed to the device
                deviceController.writeByte((byte) fanSpeed);

                ControlSettings.setFanSpeed((byte)fanSpeed);
            }
        });

        // Increase +
        imgBtnFanIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Increase to the next natural value
                if (fanSpeed < 5) {
                    fanSpeed++;
                } else {
                    // Wrap around
                    fanSpeed = 1;
                }

                holdTicks = 6;

                // Update the displayed value and button status
                updateFanUi(fanSpeed);

                // Uncheck the automatic speed selection
                chkFanAuto.setChecked(false);

                // Send the new fan speed to the device
                deviceController.writeByte((byte) fanSpeed);

                ControlSettings.setFanSpeed((byte)fanSpeed);
            }
        });

        // Automatic speed checkbox
        chkFanAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked means auto (0). Unchecked starts from speed 1 (Low).
                fanSpeed = chkFanAuto.isChecked() ? 0 : 1;

                holdTicks = 6;

                // Update the UI
                updateFanUi(fanSpeed);

                // Send the new speed to the device
                deviceController.writeByte((byte) fanSpeed);

                ControlSettings.setFanSpeed((byte) fanSpeed);
            }
        });

        // Speed seekbar
        seekFanSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Update the progress
                fanSpeed = progress + 1;

                // The same hold as elsewhere. onStopTrackingTouch sets it to 6 again after a
                // drag.
                holdTicks = 6;

                // Update the UI
                updateFanUi(fanSpeed);

                ControlSettings.setFanSpeed((byte)fanSpeed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Uncheck the automatic speed checkbox
                chkFanAuto.setChecked(false);
                holdTicks = 6;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                holdTicks = 6;
                // Sends a single value when the drag ends instead of one per step.
                deviceController.writeByte((byte) fanSpeed);
            }
        });

        updateFanUi(deviceStatus.modeSettings.getSlot6());
        // ... END FAN SPEED CONTROL HANDLERS ...

        startPolling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the reposting loop so the poll no longer touches views after the activity is
        // destroyed.
        handler.removeCallbacks(pollRunnable);
    }
}
