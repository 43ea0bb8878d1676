/*
 * Holds public string constants, most named Storage_, for settings such as the box token, device
 * and terminal IDs, server URL and port, station number, language, order type, receipt printing,
 * printer choice and slideshow timing. The fields are static but not final, so any code can
 * reassign one, and every later reader then sees the new value.
 */
package ca.mirafen.app.pkkiosk.util;

public class Constant {
    public  static  String Storage_BoxToken = "BoxToken";
    public  static  String Storage_Device_ID = "Device ID";
    public  static  String Storage_Terminal_ID = "Terminal ID";
    public  static  String Storage_LocationID = "LocationID";
    public  static  String Storage_InventoryControl = "InventoryControl";
    public  static  String Storage_SoldoutControl = "SoldoutControl";
    public  static  String Storage_Menu_IDn = "Menu IDn";

    public static String Storage_Server_Port = "Server Port";
    public static String Storage_Server_URL = "Server URL";
    public static String Storage_Station_No = "Station Number"; //Station number
    public static String Storage_Pay_Machine = "Pay Machine";
    public static String Storage_language = "Skip language";
    public static String Storage_App_Language = "App Language";
    public static String Storage_Skip_Order_Type = "Skip Order Type";
    public static String Storage_Print_Merchant_Copy = "Print Merchant Copy"; //Print Merchant copy of receipt

    public static String Storage_Selected_Printer = "SelectedPrinter";
    public static String Storage_Super_Pass_Code = "Super Pass Code";

    public static String Storage_SlideShow_IdelTime = "slideShowIdelTime";
    public static String slideShow_PicTime = "slideShowPicTime;";
}
