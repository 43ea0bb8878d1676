/*
 * Builds contexts whose resources resolve in a given language by copying the current configuration
 * and changing only its locale.
 */
package ca.mirafen.app.pkkiosk.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    public static Context wrap(Context context, String language) {
        // Copying keeps everything but the locale, such as density and orientation, as the
        // original context has it.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }

    public static String getString(Context context, String language, int resId) {
        // Builds a new configuration context on every call, so each lookup pays for one.
        return wrap(context, language).getString(resId);
    }
}
