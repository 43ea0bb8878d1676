/*
 * Tests the admin password keypad opened from the logo on the Welcome screen. The first test types
 * and clears digits and enters a wrong code. It enters 999 and leaves through Setup and the back
 * button. It then enters 888, which must not close the keypad while Super Pass Code 4321 is stored
 * and must once it is removed. The second test creates an empty file in the app's files directory
 * before launch and expects the kiosk password to be 999.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AdminKeypadTest extends KioskTestBase {

    @Test
    public void keypadChecksThePassword() {
        // Tapping the logo opens the keypad, which is a MainActivity.
        tap(launch().findViewById(R.id.languageLogoImageView));
        MainActivity keypad = next();
        EditText field = keypad.findViewById(R.id.passwordNumberInput);

        tap(keypad.findViewById(R.id.numOne));
        tap(keypad.findViewById(R.id.numTwo));
        assertEquals("12", field.getText().toString());
        tap(keypad.findViewById(R.id.numClear));
        assertEquals("", field.getText().toString());

        tap(keypad.findViewById(R.id.numFive));
        tap(keypad.findViewById(R.id.numEnter));
        // A wrong code shows the toast and empties the field for the next attempt.
        assertEquals("Password is not correct", ShadowToast.getTextOfLatestToast());
        assertEquals("", field.getText().toString());

        for (int i = 0; i < 3; i++) {
            tap(keypad.findViewById(R.id.numNine));
        }
        tap(keypad.findViewById(R.id.numEnter));
        // getNextStartedActivity removes the intent it returns, so the check after the back button
        // sees only the intent that button started.
        assertEquals(SetupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        tap(keypad.findViewById(R.id.mainBackButton));
        assertEquals(LanguageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs().putString("Super Pass Code", "4321").commit();
        // The field is cleared before each attempt; the tries before this leave text in it.
        for (boolean stored : new boolean[]{true, false}) {
            if (!stored) {
                prefs().remove("Super Pass Code").commit();
            }
            tap(keypad.findViewById(R.id.numClear));
            for (int i = 0; i < 3; i++) {
                tap(keypad.findViewById(R.id.numEight));
            }
            tap(keypad.findViewById(R.id.numEnter));
            assertEquals(!stored, keypad.isFinishing());
        }
    }

    @Test
    public void anEmptyPasswordFileGetsTheDefaultPassword() throws Exception {
        // createNewFile returns false when the file already exists, so this also checks that the
        // test starts without it; the file it leaves is empty.
        assertTrue(new File(app.getFilesDir(), "2131623982").createNewFile());
        launch();
        assertEquals("999", PasswordDB.kiosk_pass);
    }
}
