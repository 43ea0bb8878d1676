/*
 * Runs the kiosk's entry screen: it pins the app with lock-task mode, keeps the system bars hidden
 * and shows a numeric keypad for staff codes. On the first start in a process it builds the
 * Storage, LocalDB and PasswordDB state and schedules PkJobService to run periodically. It then
 * routes to setup when no device ID is stored, or to the language screen otherwise; starts that
 * don't return early then call LocalDB.connectToBox. The static context set in onCreate serves the
 * static toast helpers that other classes call. Finishing the activity cancels the job and clears
 * the first-start flag, so the next start repeats this setup.
 */
package ca.mirafen.app.pkkiosk;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.mirafen.app.pkkiosk.util.Constant;
import ca.mirafen.app.pkkiosk.util.Printer;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends PKBaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    /**
     * Application context set in onCreate; it must be set before showToast is called.
     */
    public static Context context;
    Button numOne, numTwo, numThree, numFour, numFive, numSix, numSeven, numEight, numNine, numZero, numClear, numEnter,
            mainBackButton;

    EditText passwordNumberInput;

    /**
     * Exit code used only when no super pass code is stored.
     */
    private String SuperPassCode = "888";
    /**
     * Overwritten from PasswordDB on each Enter press before any comparison, so this initial value
     * is never compared.
     */
    private String PassCode = "999";
    JobScheduler jobScheduler;
    /**
     * Static, so it survives the activity being recreated within the same process; onDestroy
     * resets it only when the activity is finishing.
     */
    private static boolean isFirstTime = true;

    /**
     * Asks the printer SDK for the device's printer and stores the default one in
     * Printer.selectPrinter for later printing; the list callback does nothing. If the SDK throws,
     * selectPrinter is left unchanged.
     */
    private void initPrinter() {
        try {
            PrinterSdk.getInstance().getPrinter(this, new PrinterSdk.PrinterListen() {
                @Override
                public void onDefPrinter(PrinterSdk.Printer printer) {
                    //这个设备有打印机,获取成功
                    Printer.selectPrinter = printer;
                }

                @Override
                public void onPrinters(List<PrinterSdk.Printer> list) {
                }
            });
        } catch (SdkException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);


        // Lock-task mode pins this task to the screen; only the super pass code path in onClick
        // calls stopLockTask.
        startLockTask();
        hideSystemUI();
        // Hides the bars again whenever the system shows them, for example after a swipe from the
        // screen edge.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> hideSystemUI());

        // getSupportActionBar returns null when the theme has no action bar; the catch stops that
        // from ending onCreate.
        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        initPrinter();
        setContentView(R.layout.activity_main);

        context = getApplicationContext();

        numOne = findViewById(R.id.numOne);
        numOne.setOnClickListener(this);

        numTwo = findViewById(R.id.numTwo);
        numTwo.setOnClickListener(this);

        numThree = findViewById(R.id.numThree);
        numThree.setOnClickListener(this);

        numFour = findViewById(R.id.numFour);
        numFour.setOnClickListener(this);

        numFive = findViewById(R.id.numFive);
        numFive.setOnClickListener(this);

        numSix = findViewById(R.id.numSix);
        numSix.setOnClickListener(this);

        numSeven = findViewById(R.id.numSeven);
        numSeven.setOnClickListener(this);

        numEight = findViewById(R.id.numEight);
        numEight.setOnClickListener(this);

        numNine = findViewById(R.id.numNine);
        numNine.setOnClickListener(this);

        numZero = findViewById(R.id.numZero);
        numZero.setOnClickListener(this);

        numClear = findViewById(R.id.numClear);
        numClear.setOnClickListener(this);

        numEnter = findViewById(R.id.numEnter);
        numEnter.setOnClickListener(this);

        passwordNumberInput = findViewById(R.id.passwordNumberInput);

        mainBackButton = findViewById(R.id.mainBackButton);
        mainBackButton.setOnClickListener(this);

        jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hiding again when focus returns covers bars that came back while another window had
        // focus.
        if (hasFocus) {
            hideSystemUI();
        }
    }


    /**
     * The LAYOUT flags let content draw under the bars, and IMMERSIVE_STICKY makes a swipe show
     * them only briefly before they hide again.
     */
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart: ");

        super.onStart();


        // Later starts, such as returning from the setup or language screens, only recheck the
        // device ID; they neither rebuild state nor reschedule the job.
        if (!isFirstTime) {
            String deviceID = Storage.func.readStorage(Constant.Storage_Device_ID);
            if (deviceID.isEmpty()) {
                showToast("Can't find Device ID");
                goToSetup();
            }
        } else {
            isFirstTime = false;

            // These constructors fill static state used across the app, so they run before the job
            // is scheduled and before any screen reads LocalDB.
            new Storage(context);
            new LocalDB(context);
            new PasswordDB(context);

            Log.d(TAG, "new LocalDB ===>>> ");

            ComponentName componentName = new ComponentName(this, PkJobService.class);
            // onDestroy passes the same ID to cancel, so both must stay in step. 900000 ms is 15
            // minutes between runs. setPersisted(false) means the schedule does not survive a
            // reboot, and it is rebuilt on the next first start.
            JobInfo.Builder builder = new JobInfo.Builder(R.integer.PkJobSchedule, componentName);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setRequiresCharging(false);
            builder.setPeriodic(900000L);
            builder.setPersisted(false);

            JobInfo jobInfo = builder.build();
            int resultCode = jobScheduler.schedule(jobInfo);
            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                Log.d(TAG, "Start Schedule OK");
            } else {
                Log.d(TAG, "Start Schedule Failed");
                showToast("Start Schedule Failed");
            }

            String deviceID = Storage.func.readStorage(Constant.Storage_Device_ID);
            if (deviceID.isEmpty()) {
                showToast("Can't find Device ID");
                goToSetup();
                // Returning here skips connectToBox, which needs a device ID to pair.
                return;
            } else {
                goToSelectLanguage();
            }

        }
        // Also reached on later starts when the device ID is missing; connectToBox then just
        // returns false.
        LocalDB.connectToBox();

    }


    /**
     * Must run on the main thread; code on other threads should use showToastInMain.
     */
    public static final void showToast(String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        Log.w(TAG, msg);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Posts to the main looper so that callers on any thread, such as LocalDB during a refresh,
     * can show a toast.
     */
    public static final void showToastInMain(String message) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.showToast(message);
            }
        });
    }

    private void goToSetup() {
        Intent page = new Intent(context, SetupActivity.class);
        startActivity(page);
    }

    private void goToSelectLanguage() {
        Intent page = new Intent(context, LanguageActivity.class);
        startActivity(page);
    }

    @Override
    public void onClick(View v) {

        // PasswordDB is read on every press, so a changed code takes effect at once. The setup
        // code is checked first, so if the two codes are equal, that input opens setup and never
        // exits.
        if (v == numEnter) {/*Checking the CODE:*/
            String inputPass = passwordNumberInput.getText().toString().trim();
            PasswordDB pass = new PasswordDB(context);
            PassCode = pass.getPassword();
            if (inputPass.equals(PassCode)) {
                goToSetup();
            } else if (inputPass.equals(Storage.func.readStorage(Constant.Storage_Super_Pass_Code, SuperPassCode))) {
                // Leaves lock-task mode before finishing every activity in the task, which closes
                // the kiosk.
                stopLockTask();
                finishAffinity();
            } else {
                showToast(getResources().getString(R.string.Password_is_nor_correct));
                passwordNumberInput.setText("");
            }
        } else if (v == numOne || v == numTwo || v == numThree || v == numFour || v == numFive || v == numSix || v == numSeven || v == numEight || v == numNine || v == numZero) {
            String tmp = passwordNumberInput.getText().toString();
            // Appends the pressed button's label, so the digit entered is whatever the layout
            // shows on that button.
            tmp = tmp + ((Button) v).getText().toString();
            passwordNumberInput.setText(tmp);

        } else if (v == numClear) {
            passwordNumberInput.setText("");

        } else if (v == mainBackButton) {
            startActivity(new Intent(context, LanguageActivity.class));
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: ");
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // The sync job ends only when the kiosk is left; the next start schedules it again.
        if (jobScheduler != null && isFinishing()) {
            jobScheduler.cancel(R.integer.PkJobSchedule);
            // This is skipped when the activity is destroyed only to be recreated, for example on
            // rotation, so the job and the static state carry over.
            isFirstTime = true;
        }


        super.onDestroy();
    }

    /**
     * Runs one HTTP request off the main thread and returns the response body.
     */
    private class DoTask extends AsyncTask<URL, Void, String> {

        @Override
        protected String doInBackground(URL... urls) {

            // Stays null when the request throws, so the result passed on is null after a failure.
            String api_result = null;

            // Only the first URL is used; any others are ignored.
            URL url = urls[0];

            try {
                api_result = NetworkUtils.makeHTTPRequest(url);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return api_result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }


        public void parserJson(String json) throws JSONException {


            JSONObject obj1 = null;

            try {
                obj1 = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            obj1.getJSONArray("abc");


        }
    }

}
