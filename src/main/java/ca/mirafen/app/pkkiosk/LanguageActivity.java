/*
 * Runs the kiosk's welcome screen. A start or language button sets the order language and opens
 * the ordering flow, and a tap on the logo opens setup. After an idle delay the screen becomes a
 * slideshow of images and videos from the DCIM folder, driven by one Runnable on a Handler. Each
 * touch restarts the delay, and a tap on the slideshow brings back the welcome layout. The
 * background and logo come from LocalDB as Base64 text and are redrawn once LocalDB reports that
 * loading has finished.
 */
package ca.mirafen.app.pkkiosk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.mirafen.app.pkkiosk.util.CSNPrinter;
import ca.mirafen.app.pkkiosk.util.Constant;

import com.bumptech.glide.Glide;
import com.sunmi.printerhelper.utils.SunmiPrintHelper;

import java.io.File;
import java.util.ArrayList;

public class LanguageActivity extends PKBaseActivity implements View.OnClickListener {

    public Context context;
    Button languageEnglishButton;
    Button languageChineseButton;
    Button startButton;
    LinearLayout linearLayoutTop, linearLayoutButtonSection,linearLayoutFooterLayout;
    LinearLayout linearLayoutidleBackground;
    ImageView imageViewBackground;
    VideoView videoBackground;
    ImageView languageLogoImageView;
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private Handler backgroundHandler;
    private Runnable backgroundRunnable;

    private Runnable playRunnable;
    private static final String TAG = "LanguageActivity";
    private static final long TIMEOUT_MS = 6000;

    @Override
    protected String getLocaleLanguage(Context context) {
        return "en";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUI();
        // Re-applies the hidden bars whenever system UI visibility changes, so bars revealed by a
        // swipe are hidden again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> hideSystemUI());
        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.hide();
        }



        // Only the two named printer types start a printer service; any other stored value starts
        // none.
        String printerType = Storage.func.readStorage(Constant.Storage_Selected_Printer);
        if (printerType.equals("Sunmi-Printer"))
            SunmiPrintHelper.getInstance().initSunmiPrinterService(this);
        else if (printerType.equals("CSN-Printer"))
            CSNPrinter.initPrinter(this);

        setContentView(R.layout.activity_language);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
        // The application context, not the activity, is used for the intents and resources below.
        context = getApplicationContext();
        startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(this);

        languageEnglishButton = findViewById(R.id.languageEnglishButton);
        languageEnglishButton.setOnClickListener(this);
        languageChineseButton = findViewById(R.id.languageChineseButton);
        languageChineseButton.setOnClickListener(this);
        languageLogoImageView = findViewById(R.id.languageLogoImageView);
        languageLogoImageView.setOnClickListener(this);
        linearLayoutTop = findViewById(R.id.top);
        linearLayoutButtonSection = findViewById(R.id.buttonSection);
        linearLayoutFooterLayout = findViewById(R.id.languageFooterLayout);
        linearLayoutidleBackground = findViewById(R.id.idleBackground);
        imageViewBackground = findViewById(R.id.background_image);
        videoBackground = findViewById(R.id.background_video);

        //Skip Language Selection
        String skipLanguage = Storage.func.readStorage(Constant.Storage_language, "0");
        // With skipping on, the two language buttons give way to one start button, which onClick
        // treats as English.
        if ("1".equals(skipLanguage)) {
            languageEnglishButton.setVisibility(View.GONE);
            languageChineseButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
        }

        //come back from idle background
        imageViewBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comeBackFromIdel();

            }
        });

        videoBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comeBackFromIdel();

            }
        });
        linearLayoutidleBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comeBackFromIdel();

            }
        });

        // Videos move to the next item when playback ends, while images move on through the
        // handler delay.
        videoBackground.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playMedia();
            }
        });

        findMedias();

        // One Runnable serves both the idle timeout and the image display time, so removeCallbacks
        // in resetTimeout cancels whichever step is pending.
        backgroundHandler = new Handler();
        backgroundRunnable = new Runnable() {
            @Override
            public void run() {
                playMedia();
            }
        };

        startTimeout();

        View rootView = findViewById(android.R.id.content);
        // Returning false lets the touch still reach child views; the listener only restarts the
        // idle countdown.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetTimeout();
                return false;
            }
        });

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideSystemUI();
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    /**
     * Holds both image and video paths; it is filled once, from onCreate.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();

    private void findMedias()
    {
        // Only files directly in this folder are scanned, not subfolders. The suffix tests are
        // case-sensitive, so ".JPG" is skipped, and the order is whatever listFiles returns.
        String path = "/storage/emulated/0/DCIM";
        File directory = new File(path);
        File[] files = directory.listFiles();

        // listFiles gives null when the folder cannot be read, which leaves the list empty.
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String filePath = file.getAbsolutePath();
                    if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".png") ||
                            filePath.endsWith(".mp4") || filePath.endsWith(".avi") || filePath.endsWith(".mkv")) {
                        imagePaths.add(filePath);
                    }
                }
            }
        }
    }
    /**
     * Index of the next item to show; playMedia wraps it back to 0.
     */
    int imgIndex = 0;

    private void playMedia()
    {
        // With no media the welcome layout stays and nothing is posted again, so the slideshow
        // waits for the next timeout restart.
        if(imagePaths.size() < 1)
            return;
        // With three items, imgIndex becomes 3 after item 2 is shown and is reset to 0 here.
        if (imgIndex >= imagePaths.size())
        imgIndex =0;
        String filePath = imagePaths.get(imgIndex);

        linearLayoutTop.setVisibility(View.GONE);
        linearLayoutButtonSection.setVisibility(View.GONE);
        linearLayoutFooterLayout.setVisibility(View.GONE);
        linearLayoutidleBackground.setVisibility(View.VISIBLE);

        if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".png")) {
            imageViewBackground.setVisibility(View.VISIBLE);
            videoBackground.setVisibility(View.GONE);
            Glide.with(this).load(new File(filePath)).into(imageViewBackground);
            // Seconds each picture stays on screen, default 10; a non-numeric setting falls back
            // to 10, so "15" gives a 15000 ms delay.
            String SetupSlidShowPicTime = Storage.func.readStorage(Constant.slideShow_PicTime,"10");
            int value = 10;
            try{
                value = Integer.parseInt(SetupSlidShowPicTime);
            }catch (Exception e){

            }
            backgroundHandler.postDelayed(backgroundRunnable,value *1000);
        } else if (filePath.endsWith(".mp4") || filePath.endsWith(".avi") || filePath.endsWith(".mkv")) {
            imageViewBackground.setVisibility(View.GONE);
            videoBackground.setVisibility(View.VISIBLE);
            // Draws the video surface above the window so it is not hidden behind the layout.
            videoBackground.setZOrderOnTop(true);
            videoBackground.setVideoPath(filePath);
            videoBackground.requestFocus();
            videoBackground.start();

        }
        // Advanced after the item starts, so the next call shows the following item.
        imgIndex++;
    }

    private void startTimeout() {
        // Idle seconds before the slideshow starts, default 30; a non-numeric value keeps 30, and
        // "45" posts after 45000 ms.
        String SetupSlidShowIdelTime = Storage.func.readStorage(Constant.Storage_SlideShow_IdelTime,"30");
        int value = 30;
        try{
            value =  Integer.parseInt(SetupSlidShowIdelTime);
        }catch (Exception e){

        }
        backgroundHandler.postDelayed(backgroundRunnable,value*1000);
    }

    private void resetTimeout() {
        // Removing first keeps at most one pending callback.
        backgroundHandler.removeCallbacks(backgroundRunnable);
        startTimeout();
    }
    private void comeBackFromIdel() {
        // Stops any playing video and drops its top z-order before the welcome layout returns.
        videoBackground.stopPlayback();
        videoBackground.setZOrderOnTop(false);
        resetTimeout();
        linearLayoutTop.setVisibility(View.VISIBLE);
        linearLayoutButtonSection.setVisibility(View.VISIBLE);
        linearLayoutFooterLayout.setVisibility(View.VISIBLE);
        linearLayoutidleBackground.setVisibility(View.GONE);
        videoBackground.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The background is drawn now and again when LocalDB finishes loading. The listener is
        // registered only if none exists, and its redraw runs on the UI thread.
        setBackground();
        if (LocalDB.getOnLoadFinishListener() == null) {
            LocalDB.setOnLoadFinishListener(new LocalDB.OnLoadFinishListener() {
                @Override
                public void onFinish() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setBackground();
                        }
                    });
                }
            });
        }
        // Called on every start, so returning to this screen always unlocks the order.
        API.unlockOrder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending playMedia so it cannot run after destroy, and the load listener, so the
        // next Welcome screen registers its own.
        backgroundHandler.removeCallbacks(backgroundRunnable);
        LocalDB.setOnLoadFinishListener(null);
    }

    private void setBackground() {
        View rootView = findViewById(R.id.languageRoot);
        Drawable drawable;
        Bitmap bitmap;
        String backImage = LocalDB.getStoreImageDB().getPadImage();
        // Strings of seven characters or fewer are skipped. Everything up to the first comma is
        // dropped before Base64 decoding; with no comma, indexOf gives -1, offset is 0, and the
        // whole string is decoded.
        if (backImage.length() > 7) {
            int offset = backImage.indexOf(",") + 1;
            byte[] imageData = Base64.decode(backImage.substring(offset), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

            drawable = new BitmapDrawable(context.getResources(), bitmap);
            rootView.setBackground(drawable);
        }
        String logoImage = LocalDB.getStoreImageDB().getLogo();
        if (logoImage.length() > 7) {
            int offset = logoImage.indexOf(",") + 1;
            byte[] imageData = Base64.decode(logoImage.substring(offset), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

            drawable = new BitmapDrawable(context.getResources(), bitmap);
            View logo = findViewById(R.id.logo);
            logo.setBackground(drawable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opens setup and finishes this screen, so it is not left in the back stack.
     */
    private void goToSetup() {
        Intent page = new Intent(context, MainActivity.class);
        startActivity(page);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Other taps must pass the order dependency check, pick the next screen, set the language,
        // and need a nonzero menu id before the order starts.
        if (v == languageLogoImageView) {
            goToSetup();
        } else {
            Intent page = new Intent(context, OrderTypeActivity.class);
            OrderDB orderDB = LocalDB.getOrderDB();
            if (!LocalDB.getOrderDB().checkDependency())
                return;

            //Skip Order Type
            String skipOrderType = Storage.func.readStorage(Constant.Storage_Skip_Order_Type, "0");
            // Skipping order type forces takeout and goes straight to OrderActivity, but only when
            // menu data exists.
            if ("1".equals(skipOrderType)) {
                if (!LocalDB.getMenuDB().hasData()) {
                    MainActivity.showToast(getResources().getString(R.string.No_Menu_Data_Please_Contact_Admin));
                    return;
                }

                orderDB.setOrderType(OrderDB.TAKEOUT);
                page = new Intent(context, OrderActivity.class);
            }
            if (v == languageEnglishButton || v == this.startButton) {
                orderDB.setLanguage(OrderDB.ENGLISH);
            } else if (v == languageChineseButton) {
                orderDB.setLanguage(OrderDB.CHINESE);
            } else {
                return;
            }
            // A menu id of 0 shows an out-of-service dialog and keeps the customer on this screen.
            if (MenuDB.getCorrectMenuIDn() == 0) {
                MsgBox.showDialog(this, 1, "", orderDB.getLocalizedString(R.string.please_note), orderDB.getLocalizedString(R.string.out_of_service));
                return;
            }
            LocalDB.getOrderDB().initOrder();
            // If the target activity is already in the back stack, the activities above it are
            // cleared and that instance is reused.
            page.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(page);
            finish();
        }
    }
    /**
     * Logs the memory class and the heap figures in MiB, where 268435456 bytes shows as 256.0.
     */
    private void printMemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int memory = activityManager.getMemoryClass();
        System.out.println("memory: " + memory);
        float maxMemory = (float)(Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
        float totalMemory = (float)(Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
        float freeMemory = (float)(Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));

        Log.e(TAG, "maxMemory: " + maxMemory);
        Log.e(TAG, "totalMemory: " + totalMemory);
        Log.e(TAG, "freeMemory: " + freeMemory);
    }

}
