/*
 * Shows and controls one unit from the status object held by the PollingTimer passed to the
 * constructor, which is stored in a static field shared by every instance. Each timer tick reads
 * the power bit and set temperature from unitState and redraws through updateView, unless a recent
 * button press asked for ticks to be skipped; it then refreshes the other static view holders.
 * updateView picks the IoT or non-IoT layout and, when powered on, one of three display styles
 * from getSlot79(), including an air-quality reading built from two status words. Button handlers
 * change powerState or setTemp locally, send the new value through filterService and redraw at
 * once. The timer is started in onCreateView and again in onResume if it is not running, and it is
 * stopped in onStop and onDestroyView.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.libs.AirStatus;
import app.landenor.libs.AirSystemInfo;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;

import java.lang.reflect.Field;

/**
 * The lint check is suppressed because the class takes its timer as a constructor argument instead
 * of using only an empty constructor.
 */
@SuppressLint("ValidFragment")
public class DeviceHolder extends android.support.v4.app.Fragment {

    /**
     * Static, so it is shared by every DeviceHolder; each new instance overwrites it, and all
     * ticks, sends and stop calls then go to the most recently passed timer.
     */
    public static PollingTimer filterService;

    /**
     * Status object read on every tick and click; it is taken from the timer's status field when
     * the fragment is built, so it is null if that field was null at that time.
     */
    private AirStatus unitState;

    private TextView titleText;
    private TextView setTempText;
    private TextView secondaryTempText;
    private TextView currentTempText;
    private TextView optionText;
    private TextView modelText;
    private TextView modelNoText;
    private TextView serialText;
    private TextView uftTempText;
    private TextView uftValueText;
    private TextView uftStatusText;
    private TextView uftStatusText2;
    private ImageView moreImage;
    private ImageButton increaseButton;
    private ImageButton decreaseButton;
    private ImageButton optionButton;
    private ImageButton slideMenuButton;
    private ImageButton settingButton;
    private Button powerButton;
    private Button cancelButton;
    private Button okButton;

    private NumberPicker tempPicker;

    private LinearLayout mainLayout;
    private LinearLayout titleBarLayout;
    private LinearLayout pickerLayout;
    private LinearLayout defaultLayout;
    private LinearLayout iotLayout;
    private LinearLayout nonIotLayout;
    private LinearLayout uftTempLayout;
    private LinearLayout uftLevelLayout;

    private FrameLayout uftLevelFrame;

    private DeviceManagement deviceManagement;
    /**
     * Set temperature in half-degree units, shown as setTemp / 2.0; the buttons keep it between 30
     * and 60, that is 15.0 to 30.0 degrees.
     */
    private int setTemp;
    /**
     * Power bit, 0 or 1, taken from bit 0 of getSlot0() on each tick and flipped locally by the
     * power button.
     */
    private int powerState;
    /**
     * Power state that the full styling was last applied for; -1 forces the next powered-on draw
     * to restyle everything.
     */
    private int previousMode;
    /**
     * Last display style derived from getSlot79(): 6, 10 or 0.
     */
    private int previousDisplay;
    private ViewPager.OnPageChangeListener pageListener;
    /**
     * Count of upcoming ticks that skip reading power and temperature from unitState, so a value
     * just set by a button is not overwritten for that many ticks.
     */
    private int skipUpdates;
    private String logTag = "ControlMain_Fragment";
    /**
     * True after the tick has seen the screen on and false after it has seen it off; the tick acts
     * only when this disagrees with the current screen state.
     */
    private boolean screenSuspended = false;

    private Handler handler = new Handler();

    /**
     * Picker labels from 30.0 down to 15.0 in 0.5 steps, 31 entries; index i matches setTemp = 60
     * - i, so index 0 is setTemp 60 and index 30 is setTemp 30.
     */
    final String[] tempLabels = {"30.0", "29.5", "29.0", "28.5", "28.0", "27.5", "27.0", "26.5", "26.0", "25.5",
            "25.0", "24.5", "24.0", "23.5", "23.0", "22.5", "22.0", "21.5", "21.0",
            "20.5", "20.0", "19.5", "19.0", "18.5", "18.0", "17.5", "17.0", "16.5",
            "16.0", "15.5", "15.0"};

    private int spareCounter = 0;
    private int qualityLevel = 0;

    /**
     * The fragment constructor.
     */
    @SuppressLint("ValidFragment")
    public DeviceHolder(PollingTimer service) {
        // Assigns the shared static timer first, then caches that timer's status object for this
        // fragment.
        unitState = (filterService = service).status;
    }

    /**
     * The fragment creator.
     *
     * @param service PollingTimer
     * @return fragment
     */
    public static DeviceHolder newInstance(PollingTimer service) {
        return new DeviceHolder(service);
    }

    /**
     * Configures the callback for the timer-service.
     */
    private void registerUpdater() {
        // Installs the tick callback and starts the timer; each call replaces the previous
        // callback, which lets onResume call this again safely after onStop.
        filterService.setCallbackAndStart(new PollingTimer.TickListener() {
            @Override
            public void tick() {
                if (unitState != null) {
                    // While a command is pending, the whole refresh block is skipped, including
                    // the holder refreshes; the screen check below still runs.
                    if (!unitState.commandPending) {
                        // Each tick after a button press uses up one skip. For example,
                        // skipUpdates = 6 means the next six non-pending ticks leave powerState
                        // and setTemp alone, and the seventh reads them again.
                        if (skipUpdates > 0) {
                            --skipUpdates;
                        } else {
                            Log.w(logTag, "onUpdate");
                            // Bit 0 of getSlot0() is the power flag passed to updateView as the
                            // mode, for example 0x05 & 1 = 1 means on.
                            powerState = (unitState.modeSettings.getSlot0() & 1);
                            setTemp = unitState.modeSettings.getSlot2();
                            updateView(unitState.modeSettings.getSlot0() & 1);
                        }

                        //refreshing each holder
                        ControlCardViewHolder.refresh();
                        ModeViewHolder2.refreshMode();
                        HumidityViewHolder.refresh();
                        FanViewHolder.refresh();
                        ModeViewHolder.refreshModeState();
                        SwingViewHolder.refreshSwing();
                    }
                }

                // The screen state is read on every tick, whether or not unitState is set.
                PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                boolean screenOn = false;

                // isInteractive exists from API 20; earlier versions fall back to isScreenOn.
                if (Build.VERSION.SDK_INT >= 20) {
                    // Screen on (API 20 and above)
                    screenOn = powerManager.isInteractive();
                } else if (Build.VERSION.SDK_INT < 20) {
                    // Screen on (below API 20)
                    screenOn = powerManager.isScreenOn();
                }

                //after turning off the screen, reset the units that are not enabled
                if (screenSuspended && !screenOn) {
                    // The flag is cleared first, so the reset loop runs once per screen-off and
                    // not on every tick.
                    screenSuspended = false;
                    if (UnitAirClient.airUnits != null && UnitAirClient.airUnits.size() > 0) {

                        for (int i = 0; i < UnitAirClient.airUnits.size(); i++) {
                            // Only units whose enabled flag is false are reset; enabled units are
                            // left as they are.
                            if (!UnitAirClient.airUnits.get(i).enabled)
                                UnitAirClient.airUnits.get(i).reset();
                        }

                    }
                }

                //after turning on the screen, refresh the enabled units
                if (!screenSuspended && screenOn) {
                    // The flag is set first, so the refresh loop runs once per screen-on;
                    // onCreateView sets it true before the first tick, so no refresh runs until
                    // the screen has gone off and back on.
                    screenSuspended = true;
                    if (UnitAirClient.airUnits != null && UnitAirClient.airUnits.size() > 0) {

                        for (int i = 0; i < UnitAirClient.airUnits.size(); i++) {
                            if (UnitAirClient.airUnits.get(i).enabled)
                                UnitAirClient.airUnits.get(i).refresh();
                        }

                    }
                }

            }

        });
    }

    /**
     * Updates the views from the model.
     *
     * @param mode int
     */
    private void updateView(int mode) {
        int airQuality = 0;
        // Builds a 20-bit value: the low 16 bits come from getWord84() and the bits above them
        // from getWord86(). For example, high 0x0001 and low 0xE240 give 0x1E240 = 123456; any
        // high bits above bit 3 are cut off by the final mask.
        int valueHigh = unitState.modeSettings.getWord86();
        int valueLow = unitState.modeSettings.getWord84();
        airQuality = ((valueLow & 0x0000FFFF) | (valueHigh & 0x0000FFFF) << 16) &  0x000FFFFF;
        // The air-quality value is pushed to the other holder on every call, whatever the IoT or
        // power state.
        AirPurificationViewHolder.updateAirQuality(airQuality);
        // Only an iot field equal to "1" selects the IoT layout; null or any other value shows the
        // non-IoT layout.
        if ((unitState.identity.iot != null) && unitState.identity.iot.equals("1")) {
            if (iotLayout.getVisibility() == View.INVISIBLE)
                iotLayout.setVisibility(View.VISIBLE);

            if (nonIotLayout.getVisibility() == View.VISIBLE)
                nonIotLayout.setVisibility(View.INVISIBLE);


            // Show main layout while powered on
            if (mode == 1) {
                // Maps getSlot79() to a display style: 6 stays 6, 10 or any value of 14 or more
                // becomes 10, and everything else becomes 0. For example, 15 maps to 10 and 12
                // maps to 0.
                int slot79 = unitState.modeSettings.getSlot79();
                int display = slot79 == 6 ? 6 : ((slot79 == 10 || slot79 >= 14) ? 10 : 0);
                // A change of display style resets previousMode so the per-style visibility and
                // colors are applied again even though the power state has not changed.
                if (display != previousDisplay)
                    previousMode = -1;
                previousDisplay = display;
                // Style 6 replaces the temperature screen with the air-quality reading, so the
                // temperature buttons are hidden.
                if (unitState.modeSettings.getSlot79() == 6) {
                    updateUltrafine(airQuality);
                    if (previousMode != mode) {
                        increaseButton.setVisibility(View.INVISIBLE);
                        decreaseButton.setVisibility(View.INVISIBLE);
                        currentTempText.setVisibility(View.VISIBLE);
                        uftTempLayout.setVisibility(View.INVISIBLE);
                        secondaryTempText.setVisibility(View.VISIBLE);
                        uftLevelLayout.setVisibility(View.INVISIBLE);
                    }
                } else if (unitState.modeSettings.getSlot79() == 10 || unitState.modeSettings.getSlot79() >= 14){
                    updateUltrafineCompact(airQuality);
                    if (previousMode != mode) {
                        increaseButton.setVisibility(View.VISIBLE);
                        decreaseButton.setVisibility(View.VISIBLE);
                        currentTempText.setVisibility(View.INVISIBLE);
                        uftTempLayout.setVisibility(View.VISIBLE);
                        uftLevelFrame.setVisibility(View.VISIBLE);
                        secondaryTempText.setVisibility(View.INVISIBLE);
                        uftLevelLayout.setVisibility(View.VISIBLE);
                    }

                    // The current temperature is the low byte of getSlot3() in quarter degrees,
                    // and 255 marks an error. For example, a raw value of 98 shows 24.5.
                    int tempRaw = unitState.modeSettings.getSlot3() & 0x000000FF;
                    String temp;
                    if (tempRaw == 255)
                        temp = getActivity().getApplicationContext().getString(R.string.text_error);
                    else
                        temp = "" + (float) (tempRaw / 4.0);

                    uftTempText.setText("" + temp);
                    // The compact style shows the current temperature beside the air-quality
                    // panel, without a unit suffix, and still shows the set temperature.
                    setTempText.setText((setTemp / 2.0) + "");
                    setTempText.setTextSize(100);
                } else {
                    if (previousMode != mode) {
                        mainLayout.setBackgroundResource(R.drawable.bg_themes_gradient);
                        increaseButton.setVisibility(View.VISIBLE);
                        decreaseButton.setVisibility(View.VISIBLE);
                        currentTempText.setVisibility(View.VISIBLE);
                        uftTempLayout.setVisibility(View.INVISIBLE);
                        uftLevelFrame.setVisibility(View.GONE);
                    }

                    int tempRaw = unitState.modeSettings.getSlot3() & 0x000000FF;
                    String temp;
                    if (tempRaw == 255 )
                        temp = getActivity().getApplicationContext().getString(R.string.text_error);
                    else
                        temp = (float) (tempRaw / 4.0) + "°c";

                    // Example: raw 100 and setTemp 48 give the current text "25.0°c" after the
                    // label, and a set temperature of 24.0.
                    currentTempText.setText(getActivity().getApplicationContext().getString(R.string.control_main_current_temp) + " " + temp);
                    setTempText.setText((setTemp / 2.0) + "");
                    setTempText.setTextSize(100);
                }

                // The powered-on title bar and button styling is shared by all three display
                // styles and is applied only when the power state or style changes.
                if (previousMode != mode) {
                    titleBarLayout.setBackgroundResource(R.drawable.bg_drawer_header);
                    titleText.setTextColor(Color.WHITE);
                    setTempText.setTextColor(Color.WHITE);
                    settingButton.setImageResource(R.drawable.ic_setting_white);
                    slideMenuButton.setImageResource(R.drawable.ic_drawer_2_white);
                    powerButton.setBackgroundResource(R.drawable.btn_hotel_power_on);
                    optionText.setTextColor(Color.WHITE);
                    moreImage.setImageResource(R.drawable.ic_btn_down_white);
                }
            } else { // Show main layout when powered off
                // This runs on the first draw from onCreateView, because previousMode starts at 1
                // and the mode passed there is 0.
                if (previousMode != mode) {
                    mainLayout.setBackgroundColor(Color.WHITE);
                    titleBarLayout.setBackgroundResource(R.drawable.bg_drawer_header_gray);
                    titleText.setTextColor(Color.BLACK);
                    setTempText.setText(getActivity().getApplicationContext().getString(R.string.management_timer_text_turn_off));
                    setTempText.setTextSize(90);
                    setTempText.setTextColor(0xFFC0C0C0);
                    uftLevelFrame.setVisibility(View.GONE);
                    currentTempText.setVisibility(View.INVISIBLE);
                    increaseButton.setVisibility(View.INVISIBLE);
                    decreaseButton.setVisibility(View.INVISIBLE);
                    settingButton.setImageResource(R.drawable.ic_setting);
                    slideMenuButton.setImageResource(R.drawable.ic_drawer_2);
                    powerButton.setBackgroundResource(R.drawable.btn_device_power_ac_off);
                    optionText.setTextColor(0xFFC0C0C0);
                    moreImage.setImageResource(R.drawable.ic_btn_down_gray);
                    showDefaultLayout();
                }
            }

            // The per-mode styling above runs only when the power state or display mode changes;
            // later ticks only update text. previousMode is updated only on the IoT path.
            previousMode = mode;
        } else {
            // The non-IoT path only swaps layouts; setting the background only when the layout
            // becomes visible keeps it from being reset on every tick.
            if (iotLayout.getVisibility() == View.VISIBLE)
                iotLayout.setVisibility(View.INVISIBLE);

            if (nonIotLayout.getVisibility() == View.INVISIBLE) {
                nonIotLayout.setVisibility(View.VISIBLE);
                mainLayout.setBackgroundResource(R.drawable.bg_themes_gradient);
            }
        }
    }

    /**
     * Sets the color of the picker's selection divider.
     *
     * @param picker NumberPicker
     * @param color  int
     */
    private void setDividerColor(NumberPicker picker, int color) {
        // Uses reflection to find NumberPicker's private divider field by name and replaces it
        // with a solid color drawable; if no field has that name, the picker is left unchanged.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops at the first field with a matching name, whether or not the set succeeded.
                break;
            }
        }
    }

    /**
     * Hides the picker and shows the default layout.
     */
    private void showDefaultLayout() {
        // Used by the cancel and OK buttons and by the power-off styling, so turning the unit off
        // also closes an open picker.
        pickerLayout.setVisibility(View.INVISIBLE);
        defaultLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Derives the text, colors, and displays from the ultrafine data.
     *
     * @param quality int
     */
    private void updateUltrafine(int quality) {
        Drawable goodDrawable = null;
        Drawable moderateDrawable = null;
        Drawable unhealthySensitiveDrawable = null;
        Drawable unhealthyDrawable = null;
        Drawable veryUnhealthyDrawable = null;
        Drawable hazardousDrawable = null;

        // quality / 100 is integer division, so the result has one decimal place and is rounded
        // down. For example, 123456 / 100 = 1234, then 1234 / 10.0 = 123.4, which falls in the
        // fourth band.
        double particulate = ((double) ((quality / 100) / 10.0));
        currentTempText.setText("24-hr Ultrafine: " + particulate + " ug/m3");

        // The bands are checked in order from the upper limits 12.0, 35.4, 55.4, 150.4 and 250.4;
        // each band sets the background, a level from 1 to 6 and the main text.
        if (particulate <= 12.0) {
            goodDrawable = getResources().getDrawable(R.drawable.bg_ap_main_good);
            if (!mainLayout.getBackground().equals(goodDrawable))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_good);
            qualityLevel = 1;
            setTempText.setText("GOOD");
            setTempText.setTextSize(60);
        } else if ((particulate > 12.0) && (particulate <= 35.4)) {
            moderateDrawable = getResources().getDrawable(R.drawable.bg_ap_main_moderate);
            if (!mainLayout.getBackground().equals(moderateDrawable))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_moderate);
            qualityLevel = 2;
            setTempText.setText("MODERATE");
            setTempText.setTextSize(50);
        } else if ((particulate > 35.4) && (particulate <= 55.4)) {
            unhealthySensitiveDrawable = getResources().getDrawable(R.drawable.bg_ap_main_unhealthy_sensitive);
            if (!mainLayout.getBackground().equals(unhealthySensitiveDrawable))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_unhealthy_sensitive);
            qualityLevel = 3;
            setTempText.setText("UNHEALTHY");
            setTempText.setTextSize(50);
            // The two-line bands show the second line and return early, so they skip the final
            // step that hides the level frame.
            uftLevelFrame.setVisibility(View.VISIBLE);
            secondaryTempText.setText("FOR SENSITIVE GROUPS");
            secondaryTempText.setTextSize(25);
            return;
        } else if ((particulate > 55.4) && (particulate <= 150.4)) {
            unhealthyDrawable = getResources().getDrawable(R.drawable.bg_ap_main_unhealthy);
            if (!mainLayout.getBackground().equals(unhealthyDrawable))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_unhealthy);
            qualityLevel = 4;
            setTempText.setText("UNHEALTHY");
            setTempText.setTextSize(50);
        } else if ((particulate > 150.4) && (particulate <= 250.4)) {
            veryUnhealthyDrawable = getResources().getDrawable(R.drawable.bg_ap_main_very_unhealthy);
            if ((!mainLayout.getBackground().equals(veryUnhealthyDrawable)))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_very_unhealthy);
            qualityLevel = 5;
            setTempText.setText("VERY");
            setTempText.setTextSize(30);
            uftLevelFrame.setVisibility(View.VISIBLE);
            secondaryTempText.setText("UNHEALTHY");
            secondaryTempText.setTextSize(50);
            return;
        } else if (particulate > 250.4) {
            hazardousDrawable = getResources().getDrawable(R.drawable.bg_ap_main_hazardous);
            if (!mainLayout.getBackground().equals(hazardousDrawable))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_hazardous);
            qualityLevel = 6;
            setTempText.setText("HAZARDOUS");
            setTempText.setTextSize(50);
        }

        // Reached by the single-line bands only: good, moderate, unhealthy and hazardous hide the
        // second-line frame.
        uftLevelFrame.setVisibility(View.GONE);

    }

    /**
     * Changes color of the numbers in the picker view.
     *
     * @param picker NumberPicker
     * @param color  int
     * @return boolean
     */
    @SuppressLint("LongLogTag")
    private boolean setPickerTextColor(NumberPicker picker, int color) {
        // Looks for the picker's EditText child and, on the first one found, recolors both it and
        // the private wheel Paint reached through reflection.
        final int count = picker.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(picker)).setColor(color);
                    ((EditText) child).setTextColor(color);

                    picker.invalidate();

                    // Returns after the first success; an exception is logged and the loop moves
                    // on to later children.
                    return true;
                } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                    Log.w("setNumberPickerTextColor", e);
                }
            }
        }

        // False means there was no EditText child or every attempt failed.
        return false;
    }

    /**
     * Updates the displayed unit information.
     */
    private void updateModelInfo() {
        // The fields are cleared first, so a unit that is not found, or a null field, leaves that
        // text blank instead of showing another unit's data.
        modelText.setText("");
        modelNoText.setText("");
        serialText.setText("");

        // The unit is looked up by the serial in the cached identity; each non-null field of the
        // result is copied into its text view.
        AirSystemInfo.UnitInfo unitInfo = AppState.systemInfo.findUnit(unitState.identity.serial);
        if (unitInfo != null) {
            if (unitInfo.zone != null) {
                modelText.setText(unitInfo.zone);
            }
            if (unitInfo.firmware != null) {
                modelNoText.setText(unitInfo.firmware);
            }
            if (unitInfo.uid != null) {
                serialText.setText(unitInfo.uid);
            }
        }
    }

    /**
     * Derives the text, colors, and displays of the compact layout from the ultrafine data.
     *
     * @param quality int
     */
    private void updateUltrafineCompact(int quality) {
        Drawable goodDrawable = null;
        Drawable moderateDrawable = null;
        Drawable unhealthySensitiveDrawable = null;
        Drawable unhealthyDrawable = null;
        Drawable veryUnhealthyDrawable = null;
        Drawable hazardousDrawable = null;

        // Uses the same scaling and bands as updateUltrafine, but writes to the compact panel's
        // value and status texts instead of the main temperature texts.
        double particulate = ((double) ((quality / 100) / 10.0));
        uftValueText.setText("" + particulate);

        if (particulate <= 12.0) {
            goodDrawable = getResources().getDrawable(R.drawable.bg_ap_main_good);
            if (!mainLayout.getBackground().equals(goodDrawable))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_good);
            qualityLevel = 1;
            uftStatusText.setText("GOOD");
        } else if ((particulate > 12.0) && (particulate <= 35.4)) {
            moderateDrawable = getResources().getDrawable(R.drawable.bg_ap_main_moderate);
            if (!mainLayout.getBackground().equals(moderateDrawable))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_moderate);
            qualityLevel = 2;
            uftStatusText.setText("MODERATE");
        } else if ((particulate > 35.4) && (particulate <= 55.4)) {
            unhealthySensitiveDrawable = getResources().getDrawable(R.drawable.bg_ap_main_unhealthy_sensitive);
            if (!mainLayout.getBackground().equals(unhealthySensitiveDrawable))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_unhealthy_sensitive);
            qualityLevel = 3;
            uftStatusText.setText("UNHEALTHY");
            uftStatusText.setTextSize(40);
            // The two-line bands show the second status text and set their own sizes, then return
            // before the shared size and hide step at the end.
            uftStatusText2.setVisibility(View.VISIBLE);
            uftStatusText2.setText("FOR SENSITIVE GROUPS");
            uftStatusText2.setTextSize(20);
            return;
        } else if ((particulate > 55.4) && (particulate <= 150.4)) {
            unhealthyDrawable = getResources().getDrawable(R.drawable.bg_ap_main_unhealthy);
            if (!mainLayout.getBackground().equals(unhealthyDrawable))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_unhealthy);
            qualityLevel = 4;
            uftStatusText.setText("UNHEALTHY");
        } else if ((particulate > 150.4) && (particulate <= 250.4)) {
            veryUnhealthyDrawable = getResources().getDrawable(R.drawable.bg_ap_main_very_unhealthy);
            if ((!mainLayout.getBackground().equals(veryUnhealthyDrawable)))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_very_unhealthy);
            qualityLevel = 5;
            uftStatusText.setText("VERY");
            uftStatusText.setTextSize(20);
            uftStatusText2.setVisibility(View.VISIBLE);
            uftStatusText2.setText("UNHEALTHY");
            uftStatusText2.setTextSize(40);
            return;
        } else if (particulate > 250.4) {
            hazardousDrawable = getResources().getDrawable(R.drawable.bg_ap_main_hazardous);
            if (!mainLayout.getBackground().equals(hazardousDrawable))
                mainLayout.setBackgroundResource(R.drawable.bg_ap_main_hazardous);
            qualityLevel = 6;
            uftStatusText.setText("HAZARDOUS");
        }

        // The single-line bands share one text size and hide the second status line here.
        uftStatusText.setTextSize(40);
        uftStatusText2.setVisibility(View.GONE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false; the container is used only for layout
        // parameters.
        View root = inflater.inflate(R.layout.control_main_fragment, container, false);

        deviceManagement = new DeviceManagement();
        titleText = (TextView) root.findViewById(R.id.txtTitle);
        setTempText = (TextView) root.findViewById(R.id.txtSettemp);
        secondaryTempText = (TextView) root.findViewById(R.id.txtSettemp1);
        currentTempText = (TextView) root.findViewById(R.id.txtCurrentTemp);
        optionText = (TextView) root.findViewById(R.id.txtOption);
        modelText = (TextView) root.findViewById(R.id.txtModel);
        modelNoText = (TextView) root.findViewById(R.id.txtModelNo);
        serialText = (TextView) root.findViewById(R.id.txtSerial);
        uftTempText = (TextView) root.findViewById(R.id.txtUFTTemp);
        uftValueText = (TextView) root.findViewById(R.id.txtUFTValue);
        uftStatusText = (TextView) root.findViewById(R.id.txtUFTStatus);
        uftStatusText2 = (TextView) root.findViewById(R.id.txtUFTStatus2);
        moreImage = (ImageView) root.findViewById(R.id.imgViewMore);
        powerButton = (Button) root.findViewById(R.id.btnPower);
        increaseButton = (ImageButton) root.findViewById(R.id.btnIncrease);
        decreaseButton = (ImageButton) root.findViewById(R.id.btnDecrease);
        cancelButton = (Button) root.findViewById(R.id.btnSettempCancel);
        okButton = (Button) root.findViewById(R.id.btnSettempOk);
        tempPicker = (NumberPicker) root.findViewById(R.id.pickerTemp);
        optionButton = (ImageButton) root.findViewById(R.id.imBtnOption);
        settingButton = (ImageButton) root.findViewById(R.id.imBtnSetting);
        slideMenuButton = (ImageButton) root.findViewById(R.id.imBtnSlideMenu);
        mainLayout = (LinearLayout) root.findViewById(R.id.layoutLinearMain);
        titleBarLayout = (LinearLayout) root.findViewById(R.id.layoutTitleBar);
        pickerLayout = (LinearLayout) root.findViewById(R.id.layoutPicker);
        defaultLayout = (LinearLayout) root.findViewById(R.id.layoutDefault);
        iotLayout = (LinearLayout) root.findViewById(R.id.layoutIoT);
        nonIotLayout = (LinearLayout) root.findViewById(R.id.layoutNonIoT);
        uftTempLayout = (LinearLayout) root.findViewById(R.id.layoutUFTTemp);
        uftLevelFrame = (FrameLayout) root.findViewById(R.id.frameLayoutUFTLevel);
        uftLevelLayout = (LinearLayout) root.findViewById(R.id.layoutUFTLevel);

        // Update Unit Name
        titleText.setText(unitState.identity.name + "");

        // Set as the default
        previousMode = 1;

        // Drawing with mode 0 while previousMode is 1 applies the full power-off styling before
        // the first tick arrives.
        updateView(0);
        updateModelInfo();


        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips the local power bit; the next ticks leave it alone because of skipUpdates,
                // so the button result stays on screen until the unit's state is read again.
                if (powerState == 1)
                    powerState = 0;
                else
                    powerState = 1;

                // Six ticks are skipped after each change so the tick does not reload values from
                // unitState straight after the send.
                skipUpdates = 6;
                filterService.handleByte((byte) powerState);
                qualityLevel = 0;
                updateView(powerState);
            }
        });

        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Capped at 60, so 59 becomes 60 (30.0 degrees), while at 60 the same value is
                // sent again and the display is redrawn.
                if (setTemp < 60)
                    setTemp = setTemp + 1;
                skipUpdates = 6;
                filterService.receiveByte((byte) setTemp);
                updateView(powerState);
            }
        });

        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Floor is 30 (15.0 degrees), the lowest value the picker labels cover.
                if (setTemp > 30)
                    setTemp = setTemp - 1;

                skipUpdates = 6;
                filterService.receiveByte((byte) setTemp);
                updateView(powerState);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefaultLayout();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDefaultLayout();
                // Converts the picker index back to half-degree units: value 5, labelled "27.5",
                // gives setTemp 55, which displays as 27.5.
                setTemp = 60 - tempPicker.getValue();
                skipUpdates = 6;
                filterService.receiveByte((byte) setTemp);
                updateView(powerState);
            }
        });

        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the shared pager to its second page.
                ControlPagerFragment.pager.setCurrentItem(1);
            }
        });

        slideMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qualityLevel = 0;
                deviceManagement.toggleLeftDrawer();
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qualityLevel = 0;
                deviceManagement.toggleRightDrawer();
            }
        });

        defaultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when getSlot79() is not 6 and the power bit of getSlot0()
                // is set; it starts at index 60 - setTemp, so setTemp 48 selects "24.0".
                if ((unitState.modeSettings.getSlot79() != 6) && ((unitState.modeSettings.getSlot0() & 1) != 0)) {
                    tempPicker.setValue(60 - setTemp);
                    pickerLayout.setVisibility(View.VISIBLE);
                    defaultLayout.setVisibility(View.INVISIBLE);

                }
            }
        });

        // The listener is kept in pageListener so onDestroyView can remove the same instance from
        // the static pager.
        ControlPagerFragment.pager.addOnPageChangeListener(pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int value) {

            }

            @Override
            public void onPageSelected(int value) {

            }
        });
        // Marks the screen as already on, so the first tick with the screen on does not refresh
        // every enabled unit.
        screenSuspended = true;
        registerUpdater();

        tempPicker.setClickable(false);
        tempPicker.setFocusable(false);
        // The range 0 to 30 matches the 31 labels, and wrapping is turned off so scrolling stops
        // at 30.0 and 15.0.
        tempPicker.setMinValue(0);
        tempPicker.setMaxValue(30);
        tempPicker.setDisplayedValues(tempLabels);
        tempPicker.setWrapSelectorWheel(false);

        // Both color changes rely on private NumberPicker members, so they fail quietly when those
        // members cannot be reached.
        setDividerColor(tempPicker, Color.WHITE);
        setPickerTextColor(tempPicker, 0xFFFFFFFF);

        // With no container, null is returned, although the listeners are already attached and the
        // timer has already been started.
        return container == null ? null : root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener from the static pager, which outlives this view.
        ControlPagerFragment.pager.removeOnPageChangeListener(pageListener);

        // Stops the shared timer, which also stops ticks that would touch this fragment's released
        // views.
        filterService.stop();
    }

    /**
     * Logs the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.e(logTag, "onPause");
    }

    /**
     * Logs the resume and restarts the updater if the timer is not running.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(logTag, "onResume");

        // Restarts the ticks only when the timer reports it is not running, for example after
        // onStop; on the first resume it is normally already running from onCreateView.
        if (!filterService.running) {
            registerUpdater();
        }

    }

    /**
     * Logs the start.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e(logTag, "onStart");
    }

    /**
     * Logs the stop and stops the timer.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e(logTag, "onStop");

        // Stops ticks while the fragment is not visible; onResume starts them again.
        filterService.stop();

    }
}
