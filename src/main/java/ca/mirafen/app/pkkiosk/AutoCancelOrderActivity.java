package ca.mirafen.app.pkkiosk;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Base screen that returns the kiosk to LanguageActivity after inactivity. After COUNTDOWN_TIME
 * with no interaction, a dialog asks whether to continue. If nobody answers within
 * DIALOG_COUNTDOWN_TIME, any coupon is cancelled and the activity finishes.
 */
public class AutoCancelOrderActivity extends PKBaseActivity {

    private static final String TAG = "AutoCancelOrderActivity";
    private static final long COUNTDOWN_TIME = 120 * 1000; // 2 minutes in milliseconds
    private CountDownTimer countDownTimer;
    // countdown for the dialog asking if user wants to continue order
    private CountDownTimer dialogCountDownTimer;
    private static final long DIALOG_COUNTDOWN_TIME = 15 * 1000; // 15 seconds in milliseconds
    private AlertDialog alertDialog;
    private TextView countdownTextView;
    private long lastInteractionTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog timer only ticks after showCancelOrderDialog runs, and by then createDialog
        // has set countdownTextView and alertDialog.
        startTimer();
        createDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the activity becomes visible again, it gets a fresh full countdown.
        resetTimer();
    }

    @Override
    protected void onStop() {
        // Stops the inactivity countdown and the dialog's while the activity is not visible.
        stopTimer();
        stopDialogTimer();
        alertDialog.hide();
        super.onStop();
    }

    private void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.question_layout, null);
        builder.setView(dialogView);

        countdownTextView = dialogView.findViewById(R.id.question_countdown);
        Button noButton = dialogView.findViewById(R.id.question_no_button);
        Button yesButton = dialogView.findViewById(R.id.question_yes_button);

        // set the countdown time
        countdownTextView.setText(String.format(getResources().getString(R.string.Closing_Second), DIALOG_COUNTDOWN_TIME / 1000));

        // set the button click listeners
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide() keeps the dialog instance so showCancelOrderDialog can show it again
                // later.
                alertDialog.hide();
                stopDialogTimer();
                resetTimer();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.hide();
                stopDialogTimer();
                // Leaves as the end of the countdown does: the coupon is cancelled, then the
                // language selection screen opens
                dialogCountDownTimer.onFinish();
            }
        });

        alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            // These sizes are raw pixels, not dp.
            layoutParams.width = 769; // Set the width of the dialog
            layoutParams.height = 802; // Set the height of the dialog
            window.setAttributes(layoutParams);
        }
    }

    public void startTimer() {
        countDownTimer = new CountDownTimer(COUNTDOWN_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long currentTime = System.currentTimeMillis();
                // The timer runs exactly as long as the idle limit, so this normally passes only
                // near the end. It still holds if lastInteractionTime moved without a restart.
                if (currentTime - lastInteractionTime >= COUNTDOWN_TIME) {
                    showCancelOrderDialog();
                }
            }

            @Override
            public void onFinish() {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastInteractionTime >= COUNTDOWN_TIME) {
                    // Show confirmation dialog
                    showCancelOrderDialog();
                } else {
                    // An interaction moved lastInteractionTime without restarting the timer. For
                    // example, touched at 60 s and checked at 120 s is only 60 s idle, so run
                    // another full period instead of prompting.
                    countDownTimer.start(); // Restart the timer
                }
            }
        };

        dialogCountDownTimer = new CountDownTimer(DIALOG_COUNTDOWN_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 14999 ms shows as 14.
                countdownTextView.setText(String.format(getResources().getString(R.string.Closing_Second), millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Keeps the main timer from showing the dialog again while the screen is
                // switching.
                stopTimer();

                // cancel coupon, if there is one
                if (OrderDB.coupon != null) {
                    String[] msg = new String[]{"0", ""};
                    // The coupon is cleared from OrderDB only when the cancel call returns 0;
                    // otherwise it stays.
                    int ret = OrderDB.coupon.eWalletRedeemCouponCancel(msg);
                    if (ret == 0) {
                        OrderDB.clearCoupon();
                    }

                }
                // Return to language selection screen
                alertDialog.dismiss();
                startActivity(new Intent(getApplicationContext(), LanguageActivity.class));
                finish();
            }
        };

        // Sets the baseline before starting. With the initial value 0, currentTime - 0 would
        // exceed the limit on the first tick and show the dialog at once.
        lastInteractionTime = System.currentTimeMillis();
        countDownTimer.start();
    }

    // Call this method when user interacts with the screen
    public void resetTimer() {
        lastInteractionTime = System.currentTimeMillis();
        // Before startTimer has run, only the timestamp is updated.
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }

    private void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void startDialogTimer() {
        if (dialogCountDownTimer != null) {
            dialogCountDownTimer.start();
        }
    }

    private void stopDialogTimer() {
        if (dialogCountDownTimer != null) {
            dialogCountDownTimer.cancel();
        }
    }

    // Show dialog to ask user if they want to continue ordering
    private void showCancelOrderDialog() {
        // Stops the main timer so it does not call show() again on every tick while the dialog is
        // up.
        stopTimer();
        startDialogTimer();
        alertDialog.show();
    }

    /**
     * Cancels the coupon's redemption at the Box. The coupon is cleared only when the cancel
     * succeeds; otherwise it stays on the order and the error is shown.
     */
    protected void cancelCouponRedemption() {
        String[] error = {"0", ""};
        if (OrderDB.coupon.eWalletRedeemCouponCancel(error) == 0) {
            OrderDB.clearCoupon();
        } else {
            MsgBox.showDialog(this, 0, getResources().getString(R.string.error_system), getResources().getString(R.string.error), error[0]);
        }
    }

    /**
     * Lets subclasses leave immediately. Uses dismiss rather than hide because the activity is
     * finishing.
     */
    protected void exitToLanguageActivity() {
        stopTimer();
        stopDialogTimer();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // Return to language selection screen
        startActivity(new Intent(getApplicationContext(), LanguageActivity.class));
        finish();
    }

}
