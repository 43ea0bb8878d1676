/*
 * Keeps the kiosk password in a file in app-private storage and mirrors it in the static
 * kiosk_pass. The constructor sets the shared file path and moves a copy from external storage
 * when no private file exists. It then loads the stored value, or writes "999" as the default when
 * the file is missing or empty. savePassword and getPassword work on the same static state, so a
 * PasswordDB must be constructed before either is used.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PasswordDB {
    private static final String TAG = "PasswordDB";
    public static File pass;
    public static String kiosk_pass;

    public PasswordDB(Context context) {
        File rootDir = context.getFilesDir();
        pass = new File(rootDir, "/" + R.string.Pass_File);
        File externalDir = context.getExternalFilesDir(null);
        if (!pass.exists() && externalDir != null) {
            // move a password kept on external storage by earlier versions into app-private storage
            File externalPass = new File(externalDir, "/" + R.string.Pass_File);
            if (externalPass.isFile()) {
                String previous = readPassword(externalPass);
                if (previous != null) {
                    // The external copy is deleted only once the private file exists, so a failed
                    // write leaves the old password where the next construction can read it again.
                    savePassword(previous);
                    if (pass.exists()) {
                        externalPass.delete();
                    }
                }
            }
        }
        if (pass.isFile()) {
            Log.d(TAG, "PasswordDB ===>>> constructor pass is null");
        } else {
            Log.d(TAG, "PasswordDB ===>>> constructor has pass");
        }
        // At most 16 bytes are read and surrounding whitespace is trimmed, so a longer stored
        // value comes back cut to its first 16 bytes.
        if (pass.length() > 0) {
            // file holds a password, you can read it
            try {
                FileInputStream fis = new FileInputStream(pass);
                byte[] buffer = new byte[16];
                int bytesRead = fis.read(buffer);

                String data = new String(buffer, 0, bytesRead);
                kiosk_pass = data.trim();
                Log.d(TAG, "Read data from file");
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // file missing or empty, create it with the default password
            savePassword("999");
        }
    }

    public static void savePassword(String pwd) {

        try {
            // pass must already be set by the constructor; with it null, opening the stream throws
            // NullPointerException, which the IOException catch does not take.
            FileOutputStream fos = new FileOutputStream(pass);

            // kiosk_pass changes only after the file opens, so a failed open leaves both memory
            // and file at the old value, while a failed write leaves only memory updated.
            kiosk_pass = pwd;
            byte[] data = kiosk_pass.getBytes();
            fos.write(data);

            fos.close();
            Log.d(TAG, "Data written to file");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public String getPassword() {
        return kiosk_pass;
    }

    private static String readPassword(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[16];
            int bytesRead = fis.read(buffer);
            // Returns null for an empty file or a failed read, which makes the constructor skip
            // the migration.
            if (bytesRead <= 0) {
                return null;
            }
            return new String(buffer, 0, bytesRead).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
