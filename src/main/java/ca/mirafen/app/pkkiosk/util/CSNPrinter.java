/*
 * Drives a USB receipt printer through the CSNPOS SDK. initPrinter creates the shared CSNPOS and
 * USB objects, links them, and opens the first USB device that has permission; the print calls
 * then send work through that shared CSNPOS. print reads the printer status twice before writing
 * anything and maps the bits it tests to negative result codes. resultCodeToString turns those
 * codes into the messages that printImage and printTestText show as toasts. All state is static,
 * so initPrinter must run before any print call, or mPos is null.
 */
package ca.mirafen.app.pkkiosk.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.widget.TextView;

import ca.mirafen.app.pkkiosk.MainActivity;

import com.csnprintersdk.csnio.CSNPOS;
import com.csnprintersdk.csnio.CSNUSBPrinting;

import java.util.HashMap;
import java.util.Iterator;

public class CSNPrinter {

    /**
     * These are shared by every call, and initPrinter replaces both, so calling it again drops the
     * earlier connection objects.
     */
    private static CSNPOS mPos;
    private static CSNUSBPrinting mUsb;

    private static int nPrintWidth = 576; // 打印宽度, 80的打印纸一般宽度为576
    private static int nCompressMethod = 0; // 图片压缩模式

    public static void initPrinter(Activity activity){
        //创建打印实例
        mPos = new CSNPOS();
        mUsb = new CSNUSBPrinting();
        mPos.Set(mUsb);

        //连接打印机
        int result = usbDriverCheck(null, activity, false);

        if(result == 1){
            MainActivity.showToastInMain("Android build version error");
        }
        if(result == -1){
            MainActivity.showToastInMain("No printer found");
        }
    }

    /**
     * Trims the Base64 text, decodes it to a Bitmap and prints it. Any non-zero result is shown as
     * a toast before the code is returned.
     */
    public static int printImage(String base64){
        String rawdata = base64.trim();
        Bitmap bm = null;
        try{
            byte[] bytes = Base64.decode(rawdata, Base64.DEFAULT);
            bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }catch (Exception e){
            e.printStackTrace();
        }
        int nResult = print(mPos, false, bm);

        if(nResult != 0) MainActivity.showToastInMain(resultCodeToString(nResult));

        return nResult;
    }
    public static void printTestText(){
        int nResult = print(mPos, true, null);
        if(nResult != 0) MainActivity.showToastInMain(resultCodeToString(nResult));
    }

    /**
     * Walks every attached USB device, adding a VID/PID row for each. It stops at the first device
     * mUsb opens, which then stays the printer that mPos writes to.
     */
    public static int usbDriverCheck(TextView info, Activity activity, boolean bShowList){

        int nResult = -1;
        StringBuilder sb = new StringBuilder();

        UsbManager mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        if(deviceList.size() > 0){

            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                addRowForPrinterInfo(sb, String.format(" VID:%04X PID:%04X", device.getVendorId(), device.getProductId()));

                // requestPermission only starts the request, and the answer arrives later through
                // this PendingIntent. So hasPermission, checked right after, is usually still
                // false for a device not yet granted, and that device is skipped on this pass.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(activity.getApplicationInfo().packageName), 0);
                boolean bRequested = true;
                if(!mUsbManager.hasPermission(device)){
                    mUsbManager.requestPermission(device, mPermissionIntent);
                    if(!mUsbManager.hasPermission(device)){
                        bRequested = false;
                        addRowForPrinterInfo(sb, "Permission denied for device");
                    }
                }

                if(bRequested == true){
                    addRowForPrinterInfo(sb, "Connecting printer...");

                    boolean bOpened = mUsb.Open(mUsbManager, device, activity);
                    if(bOpened == true) {
                        nResult = 0;
                        addRowForPrinterInfo(sb, "Printer opened");
                        break;
                    }else{
                        addRowForPrinterInfo(sb, "Opening printer failed");
                    }
                }

            }
        }

        //若未找到usb打印机 对显示文字进行修改
        if(nResult == -1) addRowForPrinterInfo(sb, "No printer found");

        if(info != null) info.setText(sb.toString());

        return nResult;
    }

    /**
     * Writes each byte as 8 digits, high bit first. For example, 0x05 gives "00000101", and -1
     * gives "11111111" because the sign-extended int is masked with & 1 after each shift.
     */
    public static String byteArrayToBinaryString(byte[] bytes) {

        StringBuilder sb = new StringBuilder();

        for (byte b : bytes) {
            for (int i = 7; i >= 0; i--) {
                int bit = (b >> i) & 1;
                sb.append(bit);
            }
        }
        return sb.toString();
    }

    /**
     * Each row starts with a newline, so the collected text begins with a blank line.
     */
    private static void addRowForPrinterInfo(StringBuilder sb, String szText){

        sb.append("\n");
        sb.append(szText);
    }

    /**
     * Uses the mPos parameter, not the static field. One status byte is reused by both queries,
     * and bits are tested in a fixed order where the first match wins: a first reading of 0x48 has
     * both 0x40 and 0x08 set but returns -2, because 0x08 is checked first. Both readings must
     * succeed and show none of the tested bits before anything prints. After printing, the paper
     * is fully cut and 0 is returned.
     */
    public static int print(CSNPOS mPos, boolean bTestPage, Bitmap orgBM) {
        byte[] byRTStatus = new byte[1];

        if(mPos.POS_RTQueryStatus(byRTStatus, 3, 1000, 2) == true){
            if( (byRTStatus[0] & 0x08) == 0x08 )
                return -2; // 切刀异常

            if( (byRTStatus[0] & 0x40) == 0x40 )
                return -3; // 打印头过热

            // 查询打印机纸尽状态
            if(mPos.POS_RTQueryStatus(byRTStatus, 2, 1000, 2)){
                if( (byRTStatus[0] & 0x04) == 0x04 )
                    return -6; // 上盖打开

                if( (byRTStatus[0] & 0x20) == 0x20 )
                    return -5; // 打印机缺纸

                // A test page writes fixed sample receipt lines as text; any other call prints the
                // bitmap at nPrintWidth.
                if(bTestPage == true){
                    mPos.POS_Reset();
                    mPos.POS_FeedLine();
                    mPos.POS_TextOut("电子发票证明联\r\n", 0, 96, 1, 1, 0, 0);
                    mPos.POS_FeedLine();
                    mPos.POS_TextOut("小票：270500027719 收银员：010121212122121\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("------------------------------------------\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("   商品编码        单价  数量       小计\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("01.9940228004700    3.98   1.181  20080616\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("   番石榴     小计：4.70   小计： 4.70小计\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("02.996100800220     6.00   0.376  20080617\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("   白面条     小计：2.20          4.70小计\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("03.6921644701204    3.50   1(包)  20080617\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("   恒源德调味 小计：3.50          3.50小计\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("04.9940316000602    5.16   0.116  20080617\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("   生蚝       小计：0.60          0.60小计   \r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("------------------------------------------\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("购货总额：                         11.00   \r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("付款：   现金       人民币         101.00\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("找零：   现金       人民币         90.00  \r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("            售出商品数量：4件         \r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("           2005-09-13  16:50:19\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("            欢迎光临   多谢惠顾\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("             （开发票当月有效）\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("              满家福百货南邮店\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_TextOut("小票：270500027721           收银员：01012\r\n", 0, 0, 0, 0, 0, 0);
                    mPos.POS_FeedLine();
                } else {
                    mPos.POS_PrintPicture(orgBM, nPrintWidth, 1, nCompressMethod);
                }

                // 切刀指令
                mPos.POS_FullCutPaper();

                return 0;
            }
        }

        // -8 is returned when either status read fails.
        return -8;
    }

    /**
     * Codes not in the switch keep the default text assigned first, and 0 maps to a single space.
     */
    public static String resultCodeToString(int nIndex)
    {
        String strName = "未知错误";
        switch (nIndex){
            case 1: strName = "纸将尽，请注意更换纸卷"; break;
            case 2: strName = "纸将尽 且 出纸口有未取小票，请注意更换纸卷 和 及时取走小票"; break;
            case 3: strName = "出纸口有未取小票，请注意及时取走小票"; break;
            case 0: strName = " "; break;
            case -1: strName = "未打印小票，请检查是否卡纸"; break;
            case -2: strName = "切刀异常，请手动排除"; break;
            case -3: strName = "打印头过热，请等待打印机冷却"; break;
            case -4: strName = "打印机脱机"; break;
            case -5: strName = "打印机缺纸"; break;
            case -6: strName = "上盖打开"; break;
            case -7: strName = "实时状态查询失败"; break;
            case -8: strName = "查询状态失败，请检查通讯端口是否连接正常"; break;
            case -9: strName = "打印过程中缺纸，请检查单据完整性"; break;
            case -10: strName = "打印过程中上盖开启，请重新打印"; break;
            case -11: strName = "连接中断，请确认打印机是否连线"; break;
            case -12: strName = "请取走打印完的票据后，再进行打印！"; break;

        }
        return strName;
    }
}
