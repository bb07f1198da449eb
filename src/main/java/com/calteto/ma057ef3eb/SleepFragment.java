/*
 * Sleep-timer screen. Two pickers choose hours (0–23) and minutes (0–59). Start hands the total to
 * ConfigSingleton, which holds the timer, while a local CountDownTimer only displays the remaining
 * time each second. If the view is rebuilt while the singleton still has a timer, the display
 * resumes from the singleton's remaining milliseconds instead of showing the pickers. The button
 * text, "Start" or "Stop", is the state the click handler branches on, and only hidePickers and
 * showPickers set it.
 */
package com.calteto.ma057ef3eb;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    View rootView;
    NumberPicker hours;
    NumberPicker minutes;
    TextView sleepTimer;
    Button timerBtn;
    /**
     * Display-only timer. onFinish sets it to null.
     */
    CountDownTimer countDownTimer;
    ConfigSingleton config;
    TextView hourText, minuteText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);
        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);
        config = ConfigSingleton.getInstance();

        // A timer still held by the singleton means one is running, so the countdown view is shown
        // from its remaining time.
        if(config.getCountDownTimer() != null){
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label set by hidePickers or showPickers tells which mode the screen is in.
                if (timerBtn.getText().toString().equals("Stop")) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // The duration is hours × 3,600,000 + minutes × 60,000 ms. For example, 1 h 30
                    // min = 5,400,000 ms. The same value goes to the singleton and to the display
                    // timer.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });
        return rootView;
    }

    private void startTimer(long millis){
        // Ticks every 1000 ms, so the label changes about once a second.
        countDownTimer = new CountDownTimer(millis, 1000) {

            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into fields. For example, 5,400,000 ms gives 1 h, then
                // 90 − 60 = 30 min, then 5400 − 5400 = 0 s, shown as "01:30:00". The pickers cap
                // the hours at 23, so two digits suffice.
                String time = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(time);
            }

            // Only the display is reset here; the singleton handles the timer itself.
            public void onFinish() {
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers(){
        // INVISIBLE rather than GONE keeps the layout from shifting when the modes swap.
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers(){
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * The OK handler is empty because the button's only job is to dismiss the confirmation.
     */
    public void showMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The display timer belongs to this view; onCreateView starts a new one from the singleton.
     */
    @Override
    public void onDestroyView() {
        // Only the display timer is cancelled. The singleton's timer keeps running for the next
        // onCreateView.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
