/*
 * Runs as a scheduled job that pulls data from the box on a background thread. The thread repeats
 * LocalDB.getData until a counter reaches 15, then calls jobFinished without asking for a
 * reschedule.
 */
package ca.mirafen.app.pkkiosk;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PkJobService extends JobService {
    private final SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final String TAG = "PkJobService";
    public Context context;

    @Override
    public boolean onStartJob(JobParameters params) {
        // start a thread to do the download from BOX
        doBackgroundWork(params);

        // the work runs on its own thread, which finishes the job when it ends
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule a job it stops.
        return false;
    }

    // A method to carry on the work.
    private void doBackgroundWork(JobParameters params) {
        Thread thread = new Thread(() -> {
            syncDataFromBox();
            jobFinished(params, false);
        });
        thread.start();
    }

    private void syncDataFromBox() {
        int longSleepTime = 300000;
        int shortSleepTime = 60000;
        // Each success adds 5 to x and each failure adds 1; the run ends once x reaches 15. Three
        // successes give two five-minute sleeps, and fifteen failures give fourteen one-minute
        // sleeps. The sleep is skipped once x reaches the limit.
        int x = 0;
        int mainLoop = 15;
        try {
            do {
                String dataTime = dtFormat.format(new Date());
                Log.d("PKJobService", "syncDataFromBox at " + dataTime + " : " + Integer.toString(x));
                if (LocalDB.getData()) {
                    x = x + 5;
                    if (x < mainLoop) {
                        Thread.sleep(longSleepTime);
                    }
                } else {
                    x = x + 1;
                    if (x < mainLoop) {
                        Thread.sleep(shortSleepTime);
                    }
                }
            } while (x < mainLoop);
        } catch (InterruptedException e) {
            // An interrupt ends the loop early; jobFinished is still called after this method
            // returns.
            Log.w(TAG, "syncDataFromBox ===>>> Thread Interrupted");
        }
    }
}
