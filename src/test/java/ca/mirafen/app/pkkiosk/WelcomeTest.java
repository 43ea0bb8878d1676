/*
 * Robolectric tests of the language screen returned by the base class's launch(): a language
 * button sets OrderDB's language and opens the order-type screen, the skip preferences replace the
 * buttons with one start button that goes straight to ordering as takeout, menu hours can block
 * ordering with a message box, the logo opens the start activity, and after idle time a DCIM
 * picture covers the buttons until tapped. Outcomes are read from the static state of OrderDB,
 * MenuDB and MsgBox and from the next started activity.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;

public class WelcomeTest extends KioskTestBase {

    @Test
    public void chineseOpensOrderTypeInChinese() {
        LanguageActivity welcome = launch();
        // The logo and the screen background must already hold bitmaps once launch returns.
        assertTrue(welcome.findViewById(R.id.logo).getBackground() instanceof BitmapDrawable);
        assertTrue(welcome.findViewById(R.id.languageRoot).getBackground() instanceof BitmapDrawable);
        // With no skip preference the start button stays hidden and the language buttons are the
        // way in.
        assertFalse(welcome.findViewById(R.id.startButton).isShown());

        tap(welcome.findViewById(R.id.languageChineseButton));
        OrderTypeActivity orderType = next();
        assertEquals("zh", OrderDB.language);
        // Choosing a language also selects the menu in force, here ID 1, and closes the language
        // screen.
        assertEquals(1, MenuDB.getMenuIDn());
        assertTrue(welcome.isFinishing());
        assertTrue(find(orderType.findViewById(R.id.dineInBtn), TextView.class, "堂食") != null);
    }

    @Test
    public void skipSwitchesShowStartAndOpenOrderAsTakeout() {
        // Both skip preferences are set before launch so the screen is built with the start button
        // instead of the language buttons.
        prefs().putString("Skip language", "1").putString("Skip Order Type", "1").commit();
        LanguageActivity welcome = launch();
        assertFalse(welcome.findViewById(R.id.languageEnglishButton).isShown());

        tap(welcome.findViewById(R.id.startButton));
        // With order type skipped the next activity is OrderActivity, the order is takeout and the
        // language stays English.
        assertEquals(OrderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(OrderDB.TAKEOUT, OrderDB.orderType);
        assertEquals("en", OrderDB.language);
    }

    @Test
    public void noMenuForThisHourShowsOutOfService() {
        LanguageActivity welcome = launch();
        // Turning time control on with a window from 00:00 to 00:00 is expected to leave no menu
        // in force, so the tap must start nothing and show the out-of-service message instead.
        for (MenuDB.Menu menu : MenuDB.list.values()) {
            menu.menuTimeControl = "1";
            menu.menuStart = "00:00";
            menu.menuEnd = "00:00";
        }

        tap(welcome.findViewById(R.id.languageEnglishButton));
        assertNull(shadowOf(app).getNextStartedActivity());
        View box = MsgBox.view;
        assertEquals("Out of service, no menu is served now", ((TextView) box.findViewById(R.id.msg2)).getText().toString());
    }

    @Test
    public void logoOpensTheAdminKeypad() {
        tap(launch().findViewById(R.id.languageLogoImageView));
        // Tapping the logo must start MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void idleTimePlaysTheDcimPictures() throws Exception {
        File picture = new File("/storage/emulated/0/DCIM/kiosk-test.png");
        // made records whether the test created the DCIM folder, so cleanup removes the folder
        // only in that case.
        boolean made = picture.getParentFile().mkdirs();
        try {
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // Only the first four bytes of the PNG signature are written; the file is not a
                // complete image.
                out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            }
            LanguageActivity welcome = launch();

            // Advancing the main looper by 31 seconds passes the idle delay, which the test
            // expects to be no longer than that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertTrue(welcome.findViewById(R.id.idleBackground).isShown());
            assertFalse(welcome.findViewById(R.id.buttonSection).isShown());

            // A tap on the picture ends the idle display and brings the buttons back.
            tap(welcome.findViewById(R.id.background_image));
            assertTrue(welcome.findViewById(R.id.buttonSection).isShown());
            assertFalse(welcome.findViewById(R.id.idleBackground).isShown());
        } finally {
            // Deleting in finally keeps the picture from reaching other tests even when an
            // assertion fails.
            picture.delete();
            if (made) {
                picture.getParentFile().delete();
            }
        }
    }
}
