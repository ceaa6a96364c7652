/*
 * Runs a timed wait for a repair job, polling shared job state once per second while a countdown
 * and progress bar run down. onCreateView starts a 45-second countdown with startCountdown and
 * drives it with startTimer, whose self-reposting task ticks every 100 ms on the main looper. When
 * the first countdown expires, requestTechnician asks the API for a schedule and on success starts
 * a second countdown. Expiry of that second round, or a failed request, shows the timeout state
 * and calls notifyOperator. bookingSent separates the two rounds, and a non-null
 * AppState.jobLists.jobId at any poll ends the wait through showComplete.
 */
package app.landenor.landenor_denki_air_con.ServiceRepair;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.ServiceApiClient;
import app.landenor.landenor_denki_air_con.service.ServiceMainFragment;

public class RepairWaitFragment extends android.support.v4.app.Fragment {
    private TextView titleText;
    private TextView timeText;
    private TextView statusText;
    private ProgressBar progressBar;
    private Button tryAgainButton;
    private Button cancelButton;

    private int customerId;
    /**
     * Ticks still to run in the current countdown; startCountdown sets it, each tick decrements
     * it, and zero means the round is over.
     */
    private int ticksLeft;
    /**
     * Starting tick count of the round, used as the progress bar maximum.
     */
    private int totalTicks;
    private Context appContext;
    /**
     * False during the first round; set when that round's expiry calls requestTechnician, so the
     * next expiry is treated as a timeout.
     */
    private boolean bookingSent = false;
    private boolean finished = false;

    private ServiceApiClient api;

    /**
     * Bound to the main looper so the tick task and its view updates run on the UI thread, even
     * though the task is first posted from a worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;

    String logTag = "RepairWaitTech_Fragment";




    /**
     * Switches the screen to its end state: try again becomes visible, cancel is hidden and the
     * title shows the timeout text. The countdown is not touched here; callers have already
     * removed the task.
     */
    private void showTimeOutMessage() {

        tryAgainButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        String text = getString(R.string.service_cleaning_time_out);
        titleText.setText(text);

    }


    /**
     * Called on every tenth tick with the shared job id. Null means keep waiting; any other value
     * removes the pending tick and hands the id to showComplete.
     */
    private void completeTask(String jobId) {
        if(jobId!= null) {
            handler.removeCallbacks(task);
            showComplete(jobId);
        }
    }

    private void startCountdown(String techName, int capacity) {
        // the countdown runs in ticks of 100 ms
        ticksLeft = capacity * 10;
        totalTicks = ticksLeft;
        String notify = getString(R.string.service_cleaning_wait_notify);
        String tech = getString(R.string.service_cleaning_wait_tech);

        // Initial display as minutes and unpadded seconds: capacity 45 gives 0 and 45, shown as
        // "0:45"; 65 would show "1:5".
        String min = String.valueOf(capacity/60);
        String sec = String.valueOf(capacity%60);
        timeText.setText(min + ":" + sec);
        titleText.setText(R.string.service_cleaning_wait);
        statusText.setText(notify + "\n" + techName + " " + tech);
        progressBar.setMax(totalTicks);
        progressBar.setProgress(totalTicks);

        tryAgainButton.setVisibility(View.GONE);
    }

    private void startTimer() {
        // Clears the shared job id and reference so a value left from an earlier wait cannot end
        // this one at the first poll.
        AppState.jobLists.jobId = null;
        AppState.jobLists.jobRef = null;

        // The thread only builds the task and posts it to the main-looper handler after 10 ms;
        // every tick then runs on the UI thread.
        new Thread() {
            public void run() {

                task = new Runnable() {
                    @Override
                    public void run() {
                        // The next tick is posted before this one is handled, so a removeCallbacks
                        // call made while handling it cancels that pending post and stops the
                        // loop.
                        handler.postDelayed(task, 100);
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if(ticksLeft > 0) {
                                    --ticksLeft;
                                    // poll for an accepted job once per second
                                    if(ticksLeft%10 == 0) {
                                        completeTask(AppState.jobLists.jobId);
                                    }

                                    int pc = (100 * ticksLeft / totalTicks);
                                    // Only whole seconds are shown and minutes are dropped:
                                    // ticksLeft 449 gives seconds 44, displayed as "44".
                                    int seconds = ticksLeft / 10;
                                    int s = seconds % 60;
                                    timeText.setText(String.format("%1d", s));
                                    if(ticksLeft == 0) {
                                        timeText.setText(String.valueOf(0));
                                    }
                                    progressBar.setProgress(ticksLeft);
                                }
                                else {
                                    // Countdown exhausted: further ticks are stopped before
                                    // deciding which round just ended.
                                    handler.removeCallbacks(task);

                                    String sending = getString(R.string.service_cleaning_sending);
                                    String km = getString(R.string.service_cleaning_sending_km);
                                    RepairNavigator.titleView.setTextSize(14);
                                    RepairNavigator.titleView.setText(sending + " 30 " + km);
                                    // The first expiry asks for a technician. A second expiry,
                                    // reachable only after a successful schedule restarted the
                                    // countdown, ends the wait.
                                    if(bookingSent == false) {
                                        bookingSent = true;
                                        requestTechnician();
                                    } else {
                                        showTimeOutMessage();
                                        notifyOperator();
                                    }

                                }
                            }
                        });
                    }
                };
                handler.removeCallbacks(task);
                handler.postDelayed(task, 10);
            }
        }.start();


    }




    /**
     * Restores the larger navigator title and passes the job reference to ServiceMainFragment to
     * show the accept screen.
     */
    private void showComplete(String jobRefId) {
        RepairNavigator.titleView.setTextSize(16);
        RepairNavigator.titleView.setText(R.string.service_cleaning_complete);
        ServiceMainFragment.showAcceptFragment(jobRefId);
    }


    /**
     * Responses are ignored once the fragment is detached, since both handlers need the activity
     * for strings and views.
     */
    private void requestTechnician() {
        api.requestSchedule(new ServiceApiClient.ScheduleCallback() {
            @Override
            public void onSuccess(String techName, String jobRefId) {
                if (getActivity() != null) {
                    // Starts a fresh 45-second round with the returned technician name;
                    // bookingSent stays true, so this round's expiry shows the timeout.
                    startCountdown(techName, 45);
                    startTimer();
                }
            }

            // The countdown has already stopped, so a failed search ends the wait as a timeout does.
            @Override
            public void onError(String errorCode, String errorMsg) {
                if (getActivity() != null) {
                    showTimeOutMessage();
                    notifyOperator();
                }
            }
        });
    }

    /**
     * Cancels the given booking and on success returns to the selection screen; on error the wait
     * screen stays as it is.
     */
    private void cancelBooking(String jobRefId) {
        api.requestCancel(jobRefId, new ServiceApiClient.ActionCallback() {
            @Override
            public void onSuccess() {
                ServiceMainFragment.showSelectFragment();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Sends currentJob.jobId; the result is only logged.
     */
    private void notifyOperator() {
        api.requestCancelJob(AppState.jobLists.currentJob.jobId, new ServiceApiClient.NotifyCallback() {
            @Override
            public void onSuccess() {
                Log.d(logTag, "NotifyOperator onSuccess." );
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                Log.d(logTag, "NotifyOperator Failed : " + errorCode + " " + errorMsg);
            }
        });
    }



    /**
     * The dialog cannot be dismissed by back or an outside touch. Only OK cancels the booking for
     * currentJob.jobId; the negative button just closes it.
     */
    private void showCancelDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                TextView message = new TextView(getActivity());
                title.setTypeface(null, Typeface.BOLD);

                title.setGravity(Gravity.CENTER);
                title.setTextSize(18);
                title.setPadding(20, 20, 20, 20);

                message.setGravity(Gravity.CENTER);
                message.setTextSize(16);
                message.setPadding(20, 20, 20, 20);

                title.setText(getString(R.string.service_cleaning_cancel_booking));
                message.setText(getString(R.string.service_cleaning_cancel_booking_msg));

                builder.setCustomTitle(title);
                builder.setView(message);
                builder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelBooking(AppState.jobLists.currentJob.jobId);
                    }
                });

                builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.setCancelable(false);
                builder.create();
                builder.show();
            }
        });
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View wait = inflater.inflate(R.layout.service_cleaning_wait_fragment, container, false);
        appContext = getActivity().getApplicationContext();

        api = new ServiceApiClient();

        // AppState.getCustomerId must return a decimal integer string; anything else makes
        // Integer.parseInt throw NumberFormatException here.
        customerId = Integer.parseInt(AppState.getCustomerId(appContext));
        titleText = (TextView) wait.findViewById(R.id.txtWaitTitle);
        timeText = (TextView) wait.findViewById(R.id.txtTimeWait);
        statusText = (TextView) wait.findViewById(R.id.txtWaitStatus);
        progressBar = (ProgressBar) wait.findViewById(R.id.progressCount);
        tryAgainButton = (Button) wait.findViewById(R.id.btnTryAgain);

        cancelButton = (Button) wait.findViewById(R.id.btnCancel);

        // Try again is made visible only by showTimeOutMessage and hands off to
        // DeviceManagement.selectPage.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceManagement.selectPage(8);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });





        String sending = getString(R.string.service_cleaning_sending);
        String km = getString(R.string.service_cleaning_sending_km);
        RepairNavigator.titleView.setTextSize(14);
        RepairNavigator.titleView.setText(sending + " 20 " + km);
        // The first countdown uses the current job's notify value and 45 seconds. Later countdowns use the
        // name returned by the schedule callback.
        startCountdown(AppState.jobLists.currentJob.notifyId, 45);
        startTimer();

        // The view is returned only when a container is given; the countdown has been started
        // either way.
        if(container == null) {
            return null;
        } else {
            return wait;
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Zeroing ticksLeft and removing the task stop the tick loop, so no pending tick updates
        // the views after they are gone.
        ticksLeft = 0;
        handler.removeCallbacks(task);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
