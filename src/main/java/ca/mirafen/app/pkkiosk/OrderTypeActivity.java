/*
 * Shows the kiosk's order-type screen, where a customer picks dine-in or takeout or goes back to
 * language selection. onCreate wires the three buttons to the activity's own onClick, presets the
 * shared order record to dine-in and paints the stored logo. onStart repaints the background from
 * the stored pad image each time the screen becomes visible. A chosen type is written to the order
 * record held by LocalDB before the menu screen opens, and the menu screen opens only when the
 * menu store reports data.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;

public class OrderTypeActivity extends AutoCancelOrderActivity implements View.OnClickListener {
    private static final String TAG = "OrderTypeActivity";
    ConstraintLayout orderTypeTakeoutButton;
    ConstraintLayout orderTypeDineInButton;
    Button orderTypeBackButton;

    OrderDB orderDB;
    public Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.hide();
        }
        setContentView(R.layout.activity_order_type);
        context = getApplicationContext();

        orderTypeBackButton = findViewById(R.id.orderTypeBackButton);
        orderTypeBackButton.setOnClickListener(this);

        orderTypeTakeoutButton = findViewById(R.id.takeOutBtn);
        orderTypeTakeoutButton.setOnClickListener(this);
        orderTypeDineInButton = findViewById(R.id.dineInBtn);
        orderTypeDineInButton.setOnClickListener(this);
        orderDB  = LocalDB.getOrderDB();
        // Dine-in is the default, so the order record already holds a type before any button is
        // pressed.
        orderDB.setOrderType(OrderDB.DINE_IN);
        Log.d(TAG, "onCreate End");

        // store logo image
        StoreImageDB store = LocalDB.getStoreImageDB();
        String logoImg = store.getLogo();
        // Strings of seven characters or fewer count as having no logo. The Base64 payload starts
        // after the first comma; with no comma, indexOf gives -1, the index becomes 0 and the
        // whole string is decoded.
        if (logoImg.length() > 7) {
            int index = logoImg.indexOf(",") + 1;
            byte[] decodedString = Base64.decode(logoImg.substring(index), Base64.DEFAULT);
            Bitmap bitmapImg = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            Drawable d = new BitmapDrawable(context.getResources(), bitmapImg);
            View logo = findViewById(R.id.logo);
            logo.setBackground(d);
        }
    }

    @Override
    public void onClick(View v) {
        // Called before any branch, so every tap, Back included, reaches it.
        resetTimer();

        Intent page = new Intent(context, OrderActivity.class);
        MenuDB menu = LocalDB.getMenuDB();
        if ( v == orderTypeBackButton) {
            startActivity(new Intent(context, LanguageActivity.class));
            finish();
            return;
        }

        if ( v == orderTypeDineInButton ) {
            // The type is stored before the menu check, so it stays recorded even when the toast
            // shows and the screen stays open.
            orderDB.setOrderType(OrderDB.DINE_IN);
            if (!menu.hasData()) {
                MainActivity.showToast(getResources().getString(R.string.No_Menu_Data_Please_Contact_Admin));
            } else {
                startActivity(page);
                finish();
            }
            return;
        }

        if ( v == orderTypeTakeoutButton ) {
            orderDB.setOrderType(OrderDB.TAKEOUT);
            if (!menu.hasData()) {
                MainActivity.showToast(getResources().getString(R.string.No_Menu_Data_Please_Contact_Admin));
            } else {
                startActivity(page);
                finish();
            }
            return;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so the recreated activity reads the new intent; recreation reruns
        // onCreate, which sets the order type back to dine-in.
        setIntent(intent);
        recreate();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not only on creation, so a changed pad image shows when the screen
        // returns to the foreground. It uses the same length guard and comma handling as the logo.
        View root = findViewById(R.id.orderTypeRoot);
        StoreImageDB store = LocalDB.getStoreImageDB();
        String padImg = store.getPadImage();
        if (padImg.length() > 7) {
            int index = padImg.indexOf(",") + 1;
            byte[] decodedString = Base64.decode(padImg.substring(index), Base64.DEFAULT);
            Bitmap bitmapImg = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            Drawable d = new BitmapDrawable(context.getResources(), bitmapImg);
            root.setBackground(d);
        }
    }
}
