/*
 * Keeps the staff list received from the box and checks a typed password against it. getFromBox
 * fetches staff data using the current sync stamp, and buildData parses the reply into a static
 * map keyed by staff IDn. The raw reply is saved only when parsing succeeds. verifyPassword hashes
 * the input with getPasswordHash and records the IDn of the matching staff member in StaffIDn. The
 * map is static, so all instances share it.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffDB extends CommonDB {
    private static final String TAG = "StaffDB";
    /**
     * IDn of the staff member matched by the last successful verifyPassword; a failed check leaves
     * it unchanged.
     */
    static int StaffIDn;
    static String lastError;

    class Staff {
        int IDn;
        String UserName;
        String Password;

        public Staff(int theIDn, String theUserName, String thePassword) {
            IDn = theIDn;
            UserName = theUserName;
            Password = thePassword;
        }
    }

    static HashMap<Integer, Staff> list = new HashMap<>();

    public StaffDB(Context context) {
        super(String.valueOf(R.string.Staff_File), context);

    }

    public synchronized boolean buildData(String data) {
        try {
            JSONObject rt = new JSONObject(data);
            int status = rt.getInt("status");
            if (status == 0) {
                sync = rt.getString("stamp");
                String strData = rt.getString("data");
                // A data field shorter than 10 characters counts as no data and returns false,
                // although the new stamp has already been stored in sync.
                if (strData.length() < 10) {
                    return false;
                }
                JSONObject theData = rt.getJSONObject("data");
                JSONArray staffs = theData.getJSONArray("staffs");
                for (int i = 0; i < staffs.length(); i++) {
                    final JSONObject one = staffs.getJSONObject(i);
                    int theIDn = one.getInt("IDn");
                    String theUserName = one.getString("UserName");
                    String thePassword = one.getString("Password");
                    Staff staff = new Staff(theIDn, theUserName, thePassword);
                    // Entries are added or replaced by IDn. Staff missing from a reply stay in the
                    // map.
                    StaffDB.list.put(theIDn, staff);
                }

            } else {
                StaffDB.lastError = rt.getString("message");
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds the uppercase 40-digit hex SHA-1 of the UTF-8 bytes, padding each byte to two digits,
     * then moves the first 6 digits to the end. For example, a digest that begins "3A7F09"
     * followed by 34 more digits becomes those 34 digits followed by "3A7F09". Returns an empty
     * string if SHA-1 is unavailable.
     */
    private String getPasswordHash(String pwd) {
        String rt;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] encodedHash = digest.digest(pwd.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : encodedHash) {
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            String sha1 = hexString.toString().toUpperCase();
            rt = sha1.substring(6) + sha1.substring(0, 6);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            rt = "";
        }
        return rt;
    }

    public boolean verifyPassword(String Password) {
        boolean rt = false;
        if (!hasData()) {
            return false;
        }
        String hashPwd = getPasswordHash(Password);

        for (final Map.Entry<Integer, Staff> entry : StaffDB.list.entrySet()) {
            // Stored hashes are trimmed and uppercased before comparing, to match the uppercase
            // computed hash. The first match in the map's unspecified iteration order wins.
            String pwd = entry.getValue().Password.trim().toUpperCase();
            if (hashPwd.equals(pwd)) {
                StaffIDn = entry.getKey();
                rt = true;
                break;
            }
        }
        return rt;
    }

    @Override
    public String checkDependency() {
        return "";
    }

    @Override
    public boolean hasData() {
        return StaffDB.list != null && StaffDB.list.size() > 0;
    }

    @Override
    public boolean getFromBox() {
        String data = API.getStaffs(sync);
        // An empty reply returns whether cached staff already exist. Any non-empty reply returns
        // true, even when parsing fails.
        if (data.isEmpty()) {
            return hasData();
        }
        if (buildData(data)) {
            saveData(data);
        }
        return true;
    }
}
