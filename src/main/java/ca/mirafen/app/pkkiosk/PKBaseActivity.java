package ca.mirafen.app.pkkiosk;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import ca.mirafen.app.pkkiosk.util.LocaleHelper;

/**
 * Base of every screen: wraps the screen's context in the language the order was started in, so
 * its strings come in that language.
 */
public class PKBaseActivity extends AppCompatActivity {

    protected String getLocaleLanguage(Context context) {
        return OrderDB.language;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase, getLocaleLanguage(newBase)));
    }
}
