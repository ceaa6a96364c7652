package app.landenor.landenor_denki_air_con.timer;

import app.landenor.landenor_denki_air_con.schedule.ScheduleFragment;

/**
 * Drawer page "Timer": the units of the account; a tap opens that unit's timer list, where
 * timers are added, edited, switched and deleted (the same screen the Schedule page opens).
 */
public class TimerFragment extends ScheduleFragment {
}
