/*
 * Shows a popup on an Activity with a title, two message lines and an optional tag image, over a
 * full-screen translucent backdrop, and closes it after a countdown. showDialog dismisses any
 * earlier popup and cancels its timer, builds the popup and backdrop, then starts updateTimer,
 * which reschedules itself each second while relabelling the OK button. All state sits in static
 * fields shared by every call, and context must be an Activity because of the casts.
 */
package ca.mirafen.app.pkkiosk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class MsgBox {
    /**
     * Holds the newest popup; the button, the backdrop and the timer all dismiss through this
     * field.
     */
    static PopupWindow dialog;
    static View view;
    static View backgroundView;
    static int counter = 15;
    /**
     * updateTimer replaces this on every tick, so it names the Handler holding the pending tick,
     * which is what gets cancelled here.
     */
    static Handler m_Handler;

    public static void showDialog(Context context, int tag, String title, String msg1, String msg2) {
        // counter is shared static state, so every new dialog restarts the countdown at 15; a
        // dialog still showing and the countdown of the last one end here.
        counter = 15;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (m_Handler != null) {
            m_Handler.removeCallbacksAndMessages(null);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the custom layout
        view = inflater.inflate(R.layout.message_box, null);

        ImageView LogoImageView = view.findViewById(R.id.logo);
        // Only tags 1 and 2 set an image; any other value keeps whatever the layout defines.
        if (tag == 1) {
            LogoImageView.setImageResource(R.drawable.ok_tag);
        }
        if (tag == 2) {
            LogoImageView.setImageResource(R.drawable.vip_tag);
        }
        TextView messageTextView = view.findViewById(R.id.title);
        messageTextView.setText(title);

        messageTextView = view.findViewById(R.id.msg1);
        messageTextView.setText(msg1);

        messageTextView = view.findViewById(R.id.msg2);
        messageTextView.setText(msg2);

        Button buttonOK = view.findViewById(R.id.ok_button);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Create a background view to display when the dialog appears
        backgroundView = new View(context);
        backgroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundView.setBackgroundColor(Color.parseColor("#80000000")); // Change this to your desired background color
        // Being clickable, it takes touches outside the popup and closes the popup rather than
        // letting them reach views below.
        backgroundView.setClickable(true);
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Create a PopupWindow to act as the custom dialog
        dialog = new PopupWindow(view, 966, 960);
        dialog.setElevation(0.0f);
        dialog.setFocusable(true);
        dialog.showAtLocation(view, Gravity.CENTER, 0, 0);
        updateTimer(context);

        // Add the background view to the layout
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f; // Set the dimming level
        ((Activity) context).getWindow().addContentView(backgroundView, params);

        // Button, backdrop tap and timer all dismiss the popup, so this listener is where the
        // backdrop added above is taken off the screen.
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Remove the background view when the dialog is dismissed
                ((ViewGroup) backgroundView.getParent()).removeView(backgroundView);
            }
        });
    }

    /**
     * With counter at 15, ticks run about 1 to 16 seconds after opening; each shows the count and
     * then decrements, so the 16th sets OK(0s), drops counter to -1 and dismisses.
     */
    private static void updateTimer(Context context) {
        // new Handler() binds to the calling thread's Looper, so this needs a Looper thread; every
        // tick runs on that same thread.
        m_Handler = new Handler();
        m_Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Button buttonOK = view.findViewById(R.id.ok_button);

                buttonOK.setText(context.getResources().getString(R.string.OK) + "(" + String.valueOf(MsgBox.counter) + "s)");
                MsgBox.counter--;
                if (MsgBox.counter >= 0)
                    updateTimer(context);
                else
                    dialog.dismiss();
            }
        }, 1000);
    }
}
