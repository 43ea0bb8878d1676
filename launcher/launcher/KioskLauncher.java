package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import boxstandin.BoxServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the kiosk as a person would meet it: the Box stand-in on 127.0.0.1, the app's Server URL
 * and Port settings pointed at it, then the manifest's launcher activity in Robolectric, bringing
 * up each activity the app starts and running the job it schedules, as Android would. Prints the
 * screen that ends up showing and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
public class KioskLauncher {

    public static void main(String[] args) {
        JUnitCore.main(KioskLauncher.class.getName());
    }

    @Test
    public void start() throws Exception {
        // Binding port 0 lets the OS choose an unused port; the try block closes that socket again
        // so BoxServer can bind the same number.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        BoxServer box = new BoxServer(port, new File("stubs/box/store.json"));
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so both values are stored before the launcher activity is
        // created and can first read them.
        app.getSharedPreferences("appSetting", Context.MODE_PRIVATE).edit()
                .putString("Server URL", "127.0.0.1").putString("Server Port", String.valueOf(port)).commit();

        // Resolves the activity the manifest marks as the launcher entry, the same intent a home
        // screen would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity showing = bringUp(launch);
        JobScheduler scheduler = (JobScheduler) showing.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Robolectric's JobScheduler only records scheduled jobs, so each pending one is built
        // from its service class name and started once, with null as its JobParameters.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Class<? extends JobService> service = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            Robolectric.buildService(service).create().get().onStartJob(null);
        }
        // Drains the queue of started-activity intents; each activity brought up may queue
        // another, so the loop ends only when none is left and showing holds the last one.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            showing = bringUp(next);
        }
        // Runs work still posted to the main thread, such as layout passes and callbacks, so the
        // view drawn below is current.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = showing.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws when either side is
        // zero, so the view must already have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // Named after the activity class, so a later run that ends on the same screen overwrites
        // the earlier file.
        File shot = new File("target/screens/" + showing.getClass().getSimpleName() + ".png").getAbsoluteFile();
        // Creates target/screens when absent; the boolean mkdirs returns is not checked.
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing: " + showing.getClass().getSimpleName());
        System.out.println("Screenshot: " + shot);
        box.stop();
    }

    /**
     * Loads the class named by the intent's explicit component and drives it through create,
     * start, resume and visible with setup; the intent is passed along so getIntent returns it,
     * and an intent without a component throws here.
     */
    private static Activity bringUp(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
