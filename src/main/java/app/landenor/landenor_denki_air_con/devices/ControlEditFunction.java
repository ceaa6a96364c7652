/*
 * Builds an editable list of function cards for the current device and saves the user's chosen
 * order. onCreate takes the shared PollingTimer from DeviceHolder, builds the cards once with
 * buildItems and hands them to FuncEditAdapter, with an ItemTouchHelper for drag reordering.
 * buildItems puts the saved names first, then a divider, then each unsaved code that itemForCode
 * offers for the device's slot 79 value. On Done, saveSettings turns the adapter's leading cards
 * back into names and passes the joined string to LoginPrefs on a new thread; on success the
 * identity object that buildItems read gets the new string and the screen closes.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.landenor.libs.AirStatus;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user reorder and pick the device's function cards. The saved order is the
 * comma-separated name list in device.identity.functions, and the first CardItem argument is
 * 0 for saved cards, 1 for offered extras and 2 for the divider.
 */
public class ControlEditFunction extends Activity {
    private Button cancelButton;
    private Button doneButton;
    private RecyclerView recyclerView;
    private FuncEditAdapter functionAdapter;
    private PollingTimer appState;
    private AirStatus device;
    private Context context;
    /**
     * Held in a field rather than a local because saveSettings reassigns it in a loop and the
     * background Runnable must still read it; Java lets an anonymous class capture only
     * effectively final locals.
     */
    String userSetting = null;
    /**
     * Public and static, so each run of onCreate replaces it with the helper for the newest
     * screen.
     */
    public static ItemTouchHelper itemTouchHelper;

    /**
     * Returns the card for an extra the user has not saved yet, or null. A code found in the saved
     * list becomes 255, which matches no branch. When slot 79 reads 6, codes 16, 17, 18 and 21 are
     * withheld and 27 is offered; otherwise 27 is withheld. Codes 23 and 26 have no branch and
     * always give null.
     */
    private CardItem itemForCode(int code) {
        int returnCode = code;
        String[] currentListSet = device.identity.functions.split(",");
        byte mode = device.modeSettings.getSlot79();

        // Codes already in the user's list are not offered again.
        for(int i=0; i < currentListSet.length; i++) {
            if(code == codeForName(currentListSet[i])) {
                returnCode = 255;
            }
        }

        if(returnCode == 16 && mode != 6) {
            return new CardItem(1, 16, getString(R.string.edit_func_control));
        }
        else if(returnCode == 18 && mode != 6) {
            return new CardItem(1, 18, getString(R.string.edit_func_control_mode));
        }
        else if(returnCode == 19) {
            return new CardItem(1, 19, getString(R.string.edit_func_control_fan));
        }
        else if(returnCode == 17 && mode != 6) {
            return new CardItem(1, 17, getString(R.string.edit_func_control_swing));
        }
        else if(returnCode == 20) {
            return new CardItem(1, 20, getString(R.string.edit_func_schedule));
        }
        else if(returnCode == 22) {
            return new CardItem(1, 22, getString(R.string.edit_func_engineer));
        }
        else if(returnCode == 25) {
            return new CardItem(1, 25, getString(R.string.edit_func_air_pur));
        }
        else if(returnCode == 24) {
            return new CardItem(1, 24, getString(R.string.edit_func_gps_inv));
        }
        else if(returnCode == 21 && mode != 6) {
            return new CardItem(1, 21, getString(R.string.edit_func_energy));
        }
        else if(returnCode == 27 && mode == 6) {
            return new CardItem(1, 27, getString(R.string.edit_func_mode));
        }
        else {
            return null;
        }
    }

    /**
     * Maps a saved name to its card marked 0, with the same codes as codeForName. Matching is
     * exact and case-sensitive, so an unknown name, or "HC" and "SM" when slot 79 is not 6, gives
     * null and that name is dropped from the list.
     */
    private CardItem itemForName(String iName) {
        byte mode = device.modeSettings.getSlot79();

        if(iName.equals("Control")) {
            return new CardItem(0, 16, getString(R.string.edit_func_control));
        }
        else if(iName.equals("Mode")) {
            return new CardItem(0, 18, getString(R.string.edit_func_control_mode));
        }
        else if(iName.equals("Fan")) {
            return new CardItem(0, 19, getString(R.string.edit_func_control_fan));
        }
        else if(iName.equals("Swing")) {
            return new CardItem(0, 17, getString(R.string.edit_func_control_swing));
        }
        else if(iName.equals("Schedule")) {
            return new CardItem(0, 20, getString(R.string.edit_func_schedule));
        }
        else if(iName.equals("Engineer")) {
            return new CardItem(0, 22, getString(R.string.edit_func_engineer));
        }
        else if(iName.equals("APS")) {
            return new CardItem(0, 25, getString(R.string.edit_func_air_pur));
        }
        else if(iName.equals("GPS")) {
            return new CardItem(0, 24, getString(R.string.edit_func_gps_inv));
        }
        else if(iName.equals("Energy")) {
            return new CardItem(0, 21, getString(R.string.edit_func_energy));
        }
        else if(iName.equals("HC") && mode == 6) {
            return new CardItem(0, 26, getString(R.string.edit_func_humidity));
        }
        else if(iName.equals("SM") && mode == 6) {
            return new CardItem(0, 27, getString(R.string.edit_func_mode));
        }

        return null;
    }

    /**
     * With functions "Control,Fan" and slot 79 not 6, the list is Control, Fan, the divider, then
     * Swing 17, Mode 18, Schedule 20, Energy 21, Engineer 22, GPS 24 and APS 25, in ascending code
     * order.
     */
    private List<CardItem> buildItems() {
        List<CardItem> functionLoadList = new ArrayList<>();

        // An empty functions list splits to one empty name, which itemForName rejects, so the list
        // then starts with the divider.
        String[] currentListSet = device.identity.functions.split(",");

        for(int i=0; i < currentListSet.length; i++) {
            CardItem temp = itemForName(new String(currentListSet[i]));
            if(temp != null) {
                functionLoadList.add(temp);
            }
        }

        CardItem dvider = new CardItem(2, 2, getString(R.string.edit_func_more_func));
        functionLoadList.add(dvider);

        for(int i=16; i < 28; i++) {
            CardItem temp = itemForCode(i);
            if(temp != null) {
                functionLoadList.add(temp);
            }
        }

        return functionLoadList;
    }

    /**
     * Reverse of nameForCode for the eleven known names; any other string gives 0, which lies
     * outside 16 to 27 and so never marks an extra as already saved.
     */
    private int codeForName(String iName) {
        if(iName.equals("Control")) {
            return 16;
        }
        else if(iName.equals("Mode")) {
            return 18;
        }
        else if(iName.equals("Fan")) {
            return 19;
        }
        else if(iName.equals("Swing")) {
            return 17;
        }
        else if(iName.equals("Schedule")) {
            return 20;
        }
        else if(iName.equals("Engineer")) {
            return 22;
        }
        else if(iName.equals("APS")) {
            return 25;
        }
        else if(iName.equals("GPS")) {
            return 24;
        }
        else if(iName.equals("Energy")) {
            return 21;
        }
        else if(iName.equals("HC")) {
            return 26;
        }
        else if(iName.equals("SM")) {
            return 27;
        }

        return 0;
    }

    /**
     * The pairs match codeForName, so a name saved here reads back in buildItems as the same code.
     * Codes outside the eleven known ones give null.
     */
    private String nameForCode(int code) {
        if(code == 16) {
            return new String("Control");
        }
        else if(code == 18) {
            return new String("Mode");
        }
        else if(code == 19) {
            return new String("Fan");
        }
        else if(code == 17) {
            return new String("Swing");
        }
        else if(code == 20) {
            return new String("Schedule");
        }
        else if(code == 22) {
            return new String("Engineer");
        }
        else if(code == 25) {
            return new String("APS");
        }
        else if(code == 24) {
            return new String("GPS");
        }
        else if(code == 21) {
            return new String("Energy");
        }
        else if(code == 26) {
            return new String("HC");
        }
        else if(code == 27) {
            return new String("SM");
        }

        return null;
    }

    /**
     * Only the first countDefaultCards codes from the adapter are saved, joined by commas. For
     * example, codes 16 and 19 give "Control,Fan". With zero cards the loop does not run and
     * userSetting is the empty string.
     */
    private void saveSettings() {
        functionAdapter.prepareItems();
        int length = functionAdapter.countDefaultCards();

        Log.w("SetUserSetting", "ItemCount = " + length);

        userSetting = "";
        for(int i=0; i < length; i++) {
            // The first name is assigned and each later one appended after a comma, so the string
            // never starts or ends with a separator.
            if(i == 0) {
                userSetting = nameForCode(functionAdapter.getFuncId(i));
            } else {
                userSetting += "," + nameForCode(functionAdapter.getFuncId(i));
            }
        }

        Log.w("SetUserSetting", "User Setting = " + userSetting);

        // Save the new function order on a background thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // LoginPrefs gets the device serial and the joined names. onSuccess stores the
                // returned string in appState.status.identity.functions, the same object device
                // points to, so reopening this screen builds from the new order.
                final LoginPrefs manager = new LoginPrefs(context, appState.status.identity.serial, userSetting, new LoginPrefs.CustomFunctionCallback() {
                    @Override
                    public void onSuccess(String functionString) {
                        appState.status.identity.functions = functionString;
                        finish();
                    }

                    // On error the screen stays open and functions is left unchanged.
                    @Override
                    public void onError(String error) {
                    }
                });
            }
        });

        t.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_edit_func_recyclerview);

        // device must be set before buildItems reads its identity and modeSettings, and the views
        // must be found before the adapter and listeners are attached.
        appState = DeviceHolder.filterService;
        device = appState.status;
        context = getApplicationContext();

        cancelButton = (Button) findViewById(R.id.btnEditCancel);
        doneButton = (Button) findViewById(R.id.btnEditDone);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerEditFunc);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        // The list is built once, from the functions value current when the screen opens.
        functionAdapter = new FuncEditAdapter(this, buildItems());
        recyclerView.setAdapter(functionAdapter);

        // The drag callback and the RecyclerView share functionAdapter, which saveSettings reads
        // on Done.
        CardDragCallback dragCallback = new CardDragCallback(functionAdapter);

        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Set OnClickListener for cancel button.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without writing anything, so functions keeps its old value.
                finish();
            }
        });

        // Set OnClickListener for done button.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done does not close the screen itself; only the LoginPrefs success callback
                // calls finish.
                saveSettings();
            }
        });

    }
}
