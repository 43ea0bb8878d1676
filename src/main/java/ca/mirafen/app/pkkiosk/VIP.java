package ca.mirafen.app.pkkiosk;

import android.util.Log;

import org.json.JSONObject;

public class VIP {
    private static final String TAG = "VIP";

    public String vipNo;
    public String vipID;
    public String name;
    public double balance;
    public double points;
    public double pointsAmount;
    public String email;
    public String phone;

    //Check if VIP card should be accepted
    public int eWalletCheckVIP(String code, String[] error){
        //Only card codes of the form MiraFen:Card:x:number are accepted
        if(code.contains("MiraFen:Card:") == false) return 1;
        String[] data = code.split(":");
        // split drops trailing empty parts, so "MiraFen:Card:x:" gives 3 parts and is rejected.
        if(data.length != 4) return 1;
        vipNo = data[3];//VIP card number
        //Update from WS now!
        String ret = API.eWalletCheckVIP(code);
        try {
            JSONObject rt = new JSONObject(ret);
            int status = rt.getInt("status");
            if(status != 0){
                error[0] = rt.getString("message");
                return 99;
            }else{
                JSONObject vipData = rt.getJSONObject("data");
                vipID = vipData.getString("VipID");
                name = vipData.getString("Name");
                balance = vipData.getDouble("Balance");
                points = vipData.getDouble("Points");
                pointsAmount = vipData.getDouble("PointsAmount");
                email = vipData.getString("Email");
                phone = vipData.getString("Phone");
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.toString());
            error[0] = e.toString();
            return 98;
        }
    }

}
