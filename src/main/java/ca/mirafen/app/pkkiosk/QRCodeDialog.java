package ca.mirafen.app.pkkiosk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


public class QRCodeDialog {
    static public String inputText;
    static AlertDialog dialog = null;

    /**
     * Blocks in a nested loop until Done/Enter or Cancel. inputText holds the entered text, or
     * stays empty after Cancel.
     */
    public static void showCustomInputDialog(Context context,  String title) {
        inputText = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        View view = LayoutInflater.from(context).inflate(R.layout.scan_qrcode, null);
        EditText input = view.findViewById(R.id.editTextInput);
        Button btnCancel = view.findViewById(R.id.btnCancel);
        builder.setView(view);
        dialog = builder.create();
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the IME Done action or a hardware Enter key-down. Checking only
                // ACTION_DOWN keeps the key-up from firing a second time.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String userInput = input.getText().toString();
                    inputText = userInput;
                    // Unlike Cancel, this path does not dismiss the dialog; it stays on screen
                    // until closeDialog() is called.
                    Looper.myLooper().quit();
                    return true;
                }
                return false;
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Looper.myLooper().quit();


            }
        });
        // Handle alert dialog show event for auto focus
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Optional delay to ensure the dialog shows up properly
                input.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clear focus from EditText
                        input.clearFocus();

                        // Get a root view (like a layout in the dialog)
                        View rootView = input.getRootView();
                        rootView.requestFocus();

                        // Hide the keyboard (system window and EditText)
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);  // Hide system keyboard
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);     // Hide EditText's keyboard
                    }
                }, 200); // Slight delay to ensure the dialog has shown
            }
        });
        dialog.show();
        // Keep the soft keyboard hidden
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |  // Keep system bars hidden until user swipes
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |  // Hide navigation bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN  // Hide status bar
        );
        // Returns once either handler quits the looper; any exception out of loop() is discarded.
        try {  Looper.loop(); } catch (Exception ignored) {}
    }

    /**
     * dialog is static and null until showCustomInputDialog has run once. This acts on the most
     * recently created dialog.
     */
    public static void closeDialog() {
        dialog.dismiss();
    }
}
