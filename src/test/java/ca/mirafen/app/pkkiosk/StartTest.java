/*
 * Tests of the start activity's routing and its sync job: with no device ID it hands off to setup
 * without pairing, with one it pairs with the Box, loads the menu and shows the language screen.
 * The last test checks that the scheduled job, looked up by its resource ID, stays pending across
 * a recreate and across a full finish and relaunch.
 */
package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;

import ca.mirafen.app.pkkiosk.util.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends KioskTestBase {

    @Test
    public void firstStartWithoutDeviceIdOpensSetup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        // An empty Box token shows that pairing waits until setup has run.
        assertTrue(Storage.func.readStorage(Constant.Storage_BoxToken).isEmpty());
    }

    @Test
    public void startWithDeviceIdPairsAndOpensLanguage() {
        LanguageActivity language = launch();

        assertFalse(Storage.func.readStorage(Constant.Storage_BoxToken).isEmpty());
        assertTrue(LocalDB.getMenuDB().hasData());
        assertFalse(language.isFinishing());
    }

    @Test
    public void theSyncJobOutlivesARecreatedOrRelaunchedStart() {
        // Storing a device ID under the "Device ID" key skips setup, so MainActivity goes on to
        // schedule the job.
        prefs().putString("Device ID", DEVICE_ID).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        JobScheduler scheduler = main.get().jobScheduler;
        main.recreate();
        assertNotNull(scheduler.getPendingJob(R.integer.PkJobSchedule));

        // finishAffinity followed by pause, stop and destroy ends the whole task; the relaunched
        // instance must still find the job pending, so tearing the activity down must not cancel
        // it.
        main.get().finishAffinity();
        main.pause().stop().destroy();
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(relaunched.jobScheduler.getPendingJob(R.integer.PkJobSchedule));
    }
}
