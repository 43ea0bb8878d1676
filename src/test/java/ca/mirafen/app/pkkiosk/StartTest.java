package ca.mirafen.app.pkkiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartWithoutDeviceIdOpensSetup() {
        RuntimeEnvironment.getApplication().getSharedPreferences("appSetting", Context.MODE_PRIVATE)
                .edit().putString("Server URL", "127.0.0.1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(SetupActivity.class, next).setup();
    }
}
