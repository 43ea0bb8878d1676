/*
 * Setup screen where the operator picks a printer, payment machine and menu, edits station, server
 * and slideshow values, toggles three yes/no options and may set a numeric password. Spinner and
 * switch choices are written to storage as soon as they change, while the text fields are written
 * only by Save or by the box test. The testOK flag decides whether the screen can be left: Back
 * and Save act only while it is true. It is cleared when a new device ID is generated, when a
 * connection field is clicked or when a box test starts, and only a passing box test sets it
 * again. Leaving through Back or Save goes to LanguageActivity.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ca.mirafen.app.pkkiosk.component.CustomSpinnerAdapter;
import ca.mirafen.app.pkkiosk.util.CSNPrinter;
import ca.mirafen.app.pkkiosk.util.Constant;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivity extends PKBaseActivity implements View.OnClickListener {
    private static final String TAG = "SetupActivity";
    /**
     * Application context, used to build the Intent in gotoNext and for the menu toast.
     */
    Context context;
    private Spinner setupSelectPrinterSpinner;
    private TextView deviceID;
    private TextInputEditText stationNo, url, port, slideShowIdelTime, slideShowPicTime;
    private Button setupBackButton, setSaveButton, setupBoxTestButton;
    private Spinner setupMenuSpinner;
    private Spinner setupPayMachineSpinner;
    /**
     * Starts true so a device that already has an ID can leave without retesting.
     */
    Boolean testOK = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar aBar = getSupportActionBar();
        if (aBar != null) aBar.hide();
        setContentView(R.layout.activity_setup);
        context = getApplicationContext();
        setupBackButton = findViewById(R.id.setupBackButton);
        setupBackButton.setOnClickListener(this);
        setSaveButton = findViewById(R.id.setSaveButton);
        setSaveButton.setOnClickListener(this);
        setupBoxTestButton = findViewById(R.id.setupBoxTestButton);
        setupBoxTestButton.setOnClickListener(this);

        // Select Printer
        setupSelectPrinterSpinner = findViewById(R.id.setupSelectPrinterSpinner);
        // A blank first entry and two fixed printer choices come first, and printer names from
        // API.getPrinters are appended after them.
        List<String> options = new ArrayList<>();
        options.add("");
        options.add("CSN-Printer");
        options.add("Sunmi-Printer");
        JSONObject jsonObject = null;
        String ret = API.getPrinters();
        try {
            jsonObject = new JSONObject(ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the reply was not valid JSON, jsonObject is still null and this lookup throws; the
        // broad catch absorbs that, leaving only the blank entry and the two fixed entries.
        try {
            JSONArray jaPrinters = jsonObject.getJSONArray("printers");
            for (int i = 0; i < jaPrinters.length(); i++) {
                // The printer named "Graphic Printer Service" is kept out of the list.
                if (!jaPrinters.getString(i).equals("Graphic Printer Service")) {
                    options.add(jaPrinters.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        float fontSize = getResources().getDimension(R.dimen.setup_text_size);
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this, android.R.layout.simple_spinner_item, options, fontSize);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setupSelectPrinterSpinner.setAdapter(adapter);

        // 设置默认选定值
        int defaultPosition = -1; // 默认选定的位置
        // The stored choice defaults to the CSN entry, which is index 1. A stored name that is no
        // longer offered, such as a printer the server stopped reporting, finds no match, so the
        // spinner stays on its first entry, the blank one.
        String selectedPrinter = Storage.func.readStorage(Constant.Storage_Selected_Printer, "CSN-Printer");
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).equals(selectedPrinter)) {
                defaultPosition = i;
                break;
            }
        }
        if (defaultPosition != -1) {
            setupSelectPrinterSpinner.setSelection(defaultPosition);
        }

        // Every selection is saved at once. Android also reports the initial selection here after
        // layout, so the startup choice is saved and applied too. Choosing the CSN entry
        // initialises that printer and shows its check button and info lines; any other choice
        // hides them.
        setupSelectPrinterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String selectedOption = options.get(position);
                Storage.func.saveStorage(Constant.Storage_Selected_Printer, selectedOption);
                if (selectedOption.equals("CSN-Printer")) {
                    CSNPrinter.initPrinter(SetupActivity.this);
                    findViewById(R.id.setupPrinterButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.setupPrinterTextView).setVisibility(View.VISIBLE);
                    findViewById(R.id.setupPrinterInfoTextView).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.setupPrinterButton).setVisibility(View.INVISIBLE);
                    findViewById(R.id.setupPrinterTextView).setVisibility(View.INVISIBLE);
                    findViewById(R.id.setupPrinterInfoTextView).setVisibility(View.INVISIBLE);
                }
                Toast.makeText(SetupActivity.this, selectedOption, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // 未选中任何选项时的处理逻辑
                Toast.makeText(SetupActivity.this, "未选中任何选项", Toast.LENGTH_SHORT).show();
            }
        });

        // Pay Machine
        setupPayMachineSpinner = findViewById(R.id.setupPayMachineSpinner);
        List<String> machineNames = new ArrayList<>();
        List<PayMachineDB.PayMachine> machines = new ArrayList<>();
        // A blank placeholder machine is added unless exactly one machine exists, so a single
        // machine is shown without a blank entry. Names and machines are filled in step, so one
        // spinner position indexes both lists: with two machines, position 2 is the second
        // machine.
        if (LocalDB.getPayMachineDB().getList().size() != 1) {
            // Add a blank item for "None selected"
            machineNames.add("");
            machines.add(LocalDB.getPayMachineDB().createPayMachine("", ""));
        }
        for (PayMachineDB.PayMachine machine : LocalDB.getPayMachineDB().getList()) {
            machineNames.add(machine.ip);
            machines.add(machine);
        }
        CustomSpinnerAdapter machineAdapter = new CustomSpinnerAdapter(this, android.R.layout.simple_spinner_item, machineNames, fontSize);
        machineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setupPayMachineSpinner.setAdapter(machineAdapter);

        // Set default selection (if any)
        PayMachineDB.PayMachine curMachine = LocalDB.getPayMachineDB().getCurPayMachine();
        if (curMachine != null) {
            // Preselects the current machine by looking up its ip among the spinner names.
            setupPayMachineSpinner.setSelection(machineAdapter.getPosition(curMachine.ip));
        }
        setupPayMachineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking the blank entry makes the placeholder built from two empty strings the
                // current machine.
                LocalDB.getPayMachineDB().setCurPayMachine(machines.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Menu
        ArrayList<String> menuListString = MenuDB.getMenuListString();
        if (menuListString.size() != 1) {
            // Blank first entry unless there is exactly one menu
            menuListString.add(0, "");
        }
        CustomSpinnerAdapter menuAdapter = new CustomSpinnerAdapter(this, android.R.layout.simple_spinner_item, menuListString, fontSize);
        menuAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setupMenuSpinner = findViewById(R.id.setupMenuSpinner);
        setupMenuSpinner.setAdapter(menuAdapter);
        // Set default selection
        setupMenuSpinner.setSelection(menuAdapter.getPosition(MenuDB.getCurMenuString()));
        setupMenuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String selectedItem = parentView.getItemAtPosition(position).toString();
                // The chosen name is passed to MenuDB as it is, including the empty string of the
                // blank entry.
                MenuDB.setMenuByName(selectedItem);
                Toast.makeText(SetupActivity.this.context, "Selected item: " + selectedItem, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // Do nothing here
            }
        });

        deviceID = findViewById(R.id.setupDeviceIDDescTextView);
        stationNo = findViewById(R.id.setupStationInput);
        // Clicking any of the three connection fields clears testOK in onClick, so edited
        // connection settings must pass a box test before Back or Save work again.
        stationNo.setOnClickListener(this);
        url = findViewById(R.id.setupServerURLInput);
        url.setOnClickListener(this);
        port = findViewById(R.id.setupServerPortInput);
        port.setOnClickListener(this);

        slideShowIdelTime = findViewById(R.id.idelTimeInput);
        slideShowPicTime = findViewById(R.id.picDisplayTimeInput);
        // Must run after the fields above are looked up, since it writes into them; it may also
        // clear testOK.
        setupInitVal();


        // Keeps a reference to the activity for the anonymous listener below, where this would
        // mean the listener itself.
        SetupActivity activity = this;
        (findViewById(R.id.setupPrinterButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CSNPrinter.usbDriverCheck(findViewById(R.id.setupPrinterInfoTextView), activity, true);
            }
        });

        // The three switches below follow one pattern: a stored "1" means on, while any other
        // value or no value means off. Each change is saved at once as "1" or "0".
        String skipOrderType = Storage.func.readStorage(Constant.Storage_Skip_Order_Type, "0");
        Switch switchOrderTypeButton = findViewById(R.id.setupSkipOrderTypeSwitch);
        switchOrderTypeButton.setChecked("1".equals(skipOrderType));
        switchOrderTypeButton.setOnCheckedChangeListener((buttonView, isChecked)
                -> Storage.func.saveStorage(Constant.Storage_Skip_Order_Type, isChecked ? "1" : "0"));

        String skipLanguage = Storage.func.readStorage(Constant.Storage_language, "0");
        Switch switchLanguageButton = findViewById(R.id.setupSkipLanguageSwitch);
        switchLanguageButton.setChecked("1".equals(skipLanguage));
        switchLanguageButton.setOnCheckedChangeListener((buttonView, isChecked)
                -> Storage.func.saveStorage(Constant.Storage_language, isChecked ? "1" : "0"));

        String printMerchantCopy = Storage.func.readStorage(Constant.Storage_Print_Merchant_Copy, "0");
        Switch printSwitchButton = findViewById(R.id.setupPrintMerchantCopySwitch);
        printSwitchButton.setChecked("1".equals(printMerchantCopy));
        printSwitchButton.setOnCheckedChangeListener((buttonView, isChecked)
                -> Storage.func.saveStorage(Constant.Storage_Print_Merchant_Copy, isChecked ? "1" : "0"));
    }

    /**
     * Fills the fields from storage, using a default for each missing key, and makes sure a device
     * ID exists.
     */
    private void setupInitVal() {
        String setupDeviceID = Storage.func.readStorage(Constant.Storage_Device_ID, "");
        String setupStationInput = Storage.func.readStorage(Constant.Storage_Station_No, "09");
        String setupServerURLInput = Storage.func.readStorage(Constant.Storage_Server_URL, "192.168.2.200");
        String setupServerPortInput = Storage.func.readStorage(Constant.Storage_Server_Port, "8090");

        String SetupSlidShowIdelTime = Storage.func.readStorage(Constant.Storage_SlideShow_IdelTime, "30");
        String SetupSlidShowPicTime = Storage.func.readStorage(Constant.slideShow_PicTime, "10");

        // A stored ID shorter than 16 characters is replaced by a random UUID string of 36
        // characters, so a generated ID is kept on later starts. Generating one clears testOK, so
        // a fresh install must pass a box test before leaving.
        if (setupDeviceID.isEmpty() || setupDeviceID.length() < 16) {
            testOK = false;
            UUID uuid = UUID.randomUUID();
            setupDeviceID = uuid.toString();
            Storage.func.saveStorage(Constant.Storage_Device_ID, setupDeviceID);
        }
        deviceID.setText(setupDeviceID);
        stationNo.setText(setupStationInput);
        url.setText(setupServerURLInput);
        port.setText(setupServerPortInput);
        slideShowIdelTime.setText(SetupSlidShowIdelTime);
        slideShowPicTime.setText(SetupSlidShowPicTime);
    }

    /**
     * Finishes this activity after starting LanguageActivity, so going back from there does not
     * return to setup.
     */
    private void gotoNext() {
        Intent page = new Intent(context, LanguageActivity.class);
        startActivity(page);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Declared up here because the Save branch fills it from the confirm field.
        String confirm = "";
        if (v == setupBackButton) {
            // Back leaves only if a box test has passed, or if no test has been required since the
            // screen opened.
            if (testOK) {
                gotoNext();
            }
        } else if (v == setSaveButton) {
            // While testOK is false, Save stores nothing and stays on the screen.
            if (testOK) {
                String setupStationInput = "";
                // Each text value is read with a null guard on getText, and an empty string is
                // stored when the text is null.
                try {
                    Editable eText = stationNo.getText();
                    if (eText != null) {
                        setupStationInput = eText.toString();
                    }

                    String setupServerURLInput = "";
                    eText = url.getText();
                    if (eText != null) {
                        setupServerURLInput = eText.toString();
                    }

                    String setupServerPortInput = "";
                    eText = port.getText();
                    if (eText != null) {
                        setupServerPortInput = eText.toString();
                    }

                    // Connection and slideshow values are stored before the password checks, so
                    // they stay saved even when a password error keeps the screen open.
                    Storage.func.saveStorage(Constant.Storage_Station_No, setupStationInput);
                    Storage.func.saveStorage(Constant.Storage_Server_URL, setupServerURLInput);
                    Storage.func.saveStorage(Constant.Storage_Server_Port, setupServerPortInput);
                    // The slideshow reads have no null guard. A NullPointerException from them
                    // lands in the catch below, which ends Save without leaving the screen.
                    Storage.func.saveStorage(Constant.Storage_SlideShow_IdelTime, slideShowIdelTime.getText().toString());
                    Storage.func.saveStorage(Constant.slideShow_PicTime, slideShowPicTime.getText().toString());

                    TextView setBoxTestViewText = findViewById(R.id.setBoxTestViewText);
                    boolean doSave = true;

                    TextInputEditText setupNewPasswordInput = findViewById(R.id.setupNewPasswordInput);
                    TextInputEditText setupConfirmPasswordInput = findViewById(R.id.setupConfirmPasswordInput);
                    String password = "";
                    eText = setupNewPasswordInput.getText();
                    if (eText != null) {
                        password = eText.toString();
                    }
                    eText = setupConfirmPasswordInput.getText();
                    if (eText != null) {
                        confirm = eText.toString();
                    }
                    // An empty new password skips the password step and leaves the stored password
                    // as it was.
                    if (password.length() > 0) {
                        if (password.length() != confirm.length() || !password.equals(confirm)) {
                            doSave = false;
                            setBoxTestViewText.setText(R.string.Password_and_Confirm_Password_not_match);
                            setBoxTestViewText.setTextColor(Color.RED);
                        } else {
                            // matches requires the whole string to be digits, so "1234" is saved
                            // and "12a4" is refused with a red message.
                            if (password.matches("[0-9]+")) {
                                PasswordDB.savePassword(password);
                            } else {
                                doSave = false;
                                setBoxTestViewText.setText(R.string.Password_is_numbers_only);
                                setBoxTestViewText.setTextColor(Color.RED);
                            }
                        }
                    }
                    // Leaves the screen only if no password was entered or if the password was
                    // saved.
                    if (doSave) {
                        gotoNext();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } else if (v == setupBoxTestButton) {
            // Cleared first, so a failed test keeps Back and Save blocked.
            testOK = false;

            String setupStationInput = "";
            Editable eText = stationNo.getText();

            if (eText != null) {
                setupStationInput = eText.toString();
            }

            String setupServerURLInput = "";
            eText = url.getText();
            if (eText != null) {
                setupServerURLInput = eText.toString();
            }

            String setupServerPortInput = "";
            eText = port.getText();
            if (eText != null) {

                setupServerPortInput = eText.toString();
            }

            // The connection fields are stored before the test runs and stay stored whatever the
            // result.
            Storage.func.saveStorage(Constant.Storage_Station_No, setupStationInput);
            Storage.func.saveStorage(Constant.Storage_Server_URL, setupServerURLInput);
            Storage.func.saveStorage(Constant.Storage_Server_Port, setupServerPortInput);

            TextView setBoxTestViewText = findViewById(R.id.setBoxTestViewText);
            // Only a true result re-enables Back and Save and shows the green OK text.
            boolean rt = LocalDB.connectToBox();
            if (rt) {
                testOK = true;
                setBoxTestViewText.setText(R.string.Test_OK);
                setBoxTestViewText.setTextColor(Color.GREEN);
                Log.d(TAG, "Test OK");
            } else {
                setBoxTestViewText.setText(R.string.Can_not_find_BoxApp);
                setBoxTestViewText.setTextColor(Color.RED);
            }
        } else if (v == stationNo || v == url || v == port) {
            Log.d(TAG, "Try to some input");
            testOK = false;
        }
    }
}
