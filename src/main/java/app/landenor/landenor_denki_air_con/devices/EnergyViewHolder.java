/*
 * Fills the energy card with today's figure once the daily energy request succeeds, and opens the
 * energy detail screen. Both LoginPrefs callbacks post their work through the item view's context
 * cast to Activity, so the card must be built with an Activity context. The daily one looks up
 * AppState.systemInfo.catalog.primaryEntries under the yyyy-MM-dd key from todayDate(). The
 * monthly one looks up secondaryEntries under the yyyy-MM key from currentMonth(). Both error
 * callbacks do nothing, so a failed request leaves the layout's text in place.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.landenor.libs.AirStatus;
import app.landenor.libs.AirSystemInfo;
import app.landenor.libs.PollingTimer;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Card showing today's energy figure. Every construction starts two new LoginPrefs requests,
 * one daily and one monthly.
 */
public class EnergyViewHolder extends RecyclerView.ViewHolder{

    protected TextView
            energyText;
    protected Button
            moreButton;
    protected CardView
            card;
    private Context
            context;
    protected PollingTimer
            device;
    /**
     * Static, so every holder reads the same status; its identity serial keys both requests.
     */
    protected static AirStatus
            deviceInfo;


    public EnergyViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        device = DeviceHolder.filterService;

        deviceInfo = DeviceHolder.filterService.status;

        energyText = itemView.findViewById(R.id.txtEnergyValue);
        moreButton = itemView.findViewById(R.id.btnEnergyMore);
        card = itemView.findViewById(R.id.cardEnergyView);

        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), AppState.fontPath);
        moreButton.setTypeface(myTypeface);


        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEnergyMore();
            }
        });


        new LoginPrefs(context, deviceInfo.identity.serial, new LoginPrefs.DailyEnergyCallback() {
            @Override
            public void onSuccess() {

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Views may only be touched on the main thread, so the lookup and setText
                        // run inside the posted Runnable rather than directly in the callback.
                        AirSystemInfo.KeyValue
                                energyVal = AppState.systemInfo.catalog.primaryEntries.get(todayDate());
                        // The entry's key, followed by a space and the catalog subtitle, becomes
                        // the card text.
                        energyText.setText(energyVal.key + " " + AppState.systemInfo.catalog.subtitle);
                    }
                });
            }

            @Override
            public void onError(String error) {

            }
        });





        new LoginPrefs(context, deviceInfo.identity.serial, new LoginPrefs.MonthlyEnergyCallback() {
            @Override
            public void onSuccess() {

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AirSystemInfo.KeyValue energyVal = AppState.systemInfo.catalog.secondaryEntries.get(currentMonth());

                    }
                });
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * All three parts come from the same Calendar snapshot, so they agree even across a day
     * change. The "00" format pads month and day to two digits, so month 3 and day 5 become 03 and
     * 05, and it leaves a four-digit year unchanged.
     */
    private String todayDate() {
        Calendar mCal = Calendar.getInstance();
        SimpleDateFormat mSdfYr = new SimpleDateFormat("yyyy");
        SimpleDateFormat mSdfMo = new SimpleDateFormat("MM");
        SimpleDateFormat mSdfDay = new SimpleDateFormat("dd");

        String td = new String();

        int year = Integer.parseInt(mSdfYr.format(mCal.getTime()));
        int month = Integer.parseInt(mSdfMo.format(mCal.getTime()));
        int day = Integer.parseInt(mSdfDay.format(mCal.getTime()));

        DecimalFormat fmtr = new DecimalFormat("00");
        td = fmtr.format(year) + "-" + fmtr.format(month) + "-" + fmtr.format(day);

        return new String(td);

    }


    private String currentMonth() {
        String currentMonth = new String();


        // Keeps the first seven characters of todayDate(), the yyyy-MM part, used as the key into
        // secondaryEntries.
        currentMonth = todayDate().substring(0, 7);

        return new String(currentMonth);

    }


    private void openEnergyMore() {

        Intent intent = new Intent(context, ControlMore_Energy.class);
        context.startActivity(intent);
    }
}
