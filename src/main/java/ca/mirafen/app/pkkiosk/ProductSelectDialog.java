/*
 * Shows a full-screen, two-column grid of products and blocks the calling thread until the user
 * picks one or cancels, by running a nested Looper.loop() on that thread. The result is left in
 * the static selectedProduct. Callers read it after showCustomInputDialog returns: it holds the
 * chosen product id, or "0" after a cancel.
 */
package ca.mirafen.app.pkkiosk;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

public class ProductSelectDialog {
    public static String selectedProduct;

    public static void showCustomInputDialog(Context context, JSONArray productList) {
        // Reset first, so that a cancel leaves "0" rather than an earlier pick.
        selectedProduct = "0";
        AlertDialog.Builder builder = new AlertDialog.Builder(context,  android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        View view = LayoutInflater.from(context).inflate(R.layout.select_product, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        Button btnCancel = view.findViewById(R.id.btnCancel);
        // ✅ Set GridLayoutManager with 2 columns
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        builder.setView(view);
        AlertDialog dialog = builder.create();

        // Set up adapter and item click listener
        ProductSelectAdapter adapter = new ProductSelectAdapter(productList, productId -> {
            selectedProduct = productId;
            dialog.dismiss();
            // Break out of the nested Looper.loop() below
            throw new RuntimeException();
        });
        recyclerView.setAdapter(adapter);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Quitting this thread's looper also makes the Looper.loop() call below return.
                Looper.myLooper().quit();
            }
        });
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |  // Keep system bars hidden until user swipes
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |  // Hide navigation bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN  // Hide status bar
        );
        try {
            // Blocks here while still dispatching UI events, until one of the two handlers above
            // ends the loop.
            Looper.loop();
        } catch (Exception ignored) {}
    }

}
