package ca.mirafen.app.pkkiosk;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int backup_rules = 2131820544;
        public static final int data_extraction_rules = 2131820545;
        public static final int network_security_config = 2131820546;

        private xml() {
        }
    }

    public static final class string {
        public static final int Add = 2131623936;
        public static final int Apply = 2131623937;
        public static final int Back = 2131623938;
        public static final int Back_To_Order = 2131623939;
        public static final int Balance = 2131623940;
        public static final int BalanceInsufficient = 2131623941;
        public static final int Can_not_find_BoxApp = 2131623942;
        public static final int Cancel = 2131623943;
        public static final int Cancel_Order = 2131623944;
        public static final int CardScanOK = 2131623945;
        public static final int Cart_Empty = 2131623946;
        public static final int Category_File = 2131623947;
        public static final int Checkout = 2131623948;
        public static final int Chinese = 2131623949;
        public static final int Choose_Your_Food = 2131623950;
        public static final int Close = 2131623951;
        public static final int Closing_Second = 2131623952;
        public static final int ConfirmOrder = 2131623953;
        public static final int Confirm_Password = 2131623954;
        public static final int Continue_Order = 2131623955;
        public static final int Delivery_Method_File = 2131623956;
        public static final int Department_File = 2131623957;
        public static final int Device_ID = 2131623958;
        public static final int Dine_In = 2131623959;
        public static final int DoYouHaveCoupon = 2131623960;
        public static final int DoYouHaveCouponVIP = 2131623961;
        public static final int DoYouHaveVIP = 2131623962;
        public static final int Edit = 2131623963;
        public static final int English = 2131623964;
        public static final int Happy_Hour_File = 2131623965;
        public static final int Inventory_File = 2131623966;
        public static final int Language = 2131623967;
        public static final int Least = 2131623968;
        public static final int Menu = 2131623969;
        public static final int Menu_File = 2131623970;
        public static final int MinSpent = 2131623971;
        public static final int MinSpentIs = 2131623972;
        public static final int Modifier_File = 2131623973;
        public static final int Most = 2131623974;
        public static final int New_Password = 2131623975;
        public static final int No_Menu_Data_Please_Contact_Admin = 2131623976;
        public static final int OK = 2131623977;
        public static final int OneCouponOnly = 2131623978;
        public static final int OrderType = 2131623979;
        public static final int Order_File = 2131623980;
        public static final int Order_Review = 2131623981;
        public static final int Pass_File = 2131623982;
        public static final int Password_and_Confirm_Password_not_match = 2131623983;
        public static final int Password_is_nor_correct = 2131623984;
        public static final int Password_is_numbers_only = 2131623985;
        public static final int Pay = 2131623986;
        public static final int Pay_Machine = 2131623987;
        public static final int Pay_Machine_File = 2131623988;
        public static final int Payment = 2131623989;
        public static final int Payment_Done = 2131623990;
        public static final int Payment_Done_But = 2131623991;
        public static final int Payment_File = 2131623992;
        public static final int Please_Pay_Counter = 2131623993;
        public static final int Please_Pay_Machine = 2131623994;
        public static final int Please_Scan_Alipay = 2131623995;
        public static final int Please_Scan_Wechatpay = 2131623996;
        public static final int Point = 2131623997;
        public static final int Print_Merchant_Copy = 2131623998;
        public static final int Printer = 2131623999;
        public static final int Product_File = 2131624000;
        public static final int Quick_Notes_File = 2131624001;
        public static final int Retry = 2131624002;
        public static final int Save = 2131624003;
        public static final int Scroll_down_for_more = 2131624004;
        public static final int SelectPromotionItem = 2131624005;
        public static final int Select_Payment_Method = 2131624006;
        public static final int Selected = 2131624007;
        public static final int Server_Port = 2131624008;
        public static final int Server_URL = 2131624009;
        public static final int Setting_File = 2131624010;
        public static final int Settings = 2131624011;
        public static final int Shopping_Cart = 2131624012;
        public static final int Skip_Order_Type = 2131624013;
        public static final int Skip_language = 2131624014;
        public static final int Soldout = 2131624015;
        public static final int Staff_File = 2131624016;
        public static final int Station = 2131624017;
        public static final int StoreImage = 2131624018;
        public static final int SubTotal = 2131624019;
        public static final int Table_File = 2131624020;
        public static final int Takeout = 2131624021;
        public static final int Tax_Fee = 2131624022;
        public static final int Tax_File = 2131624023;
        public static final int Test = 2131624024;
        public static final int Test_OK = 2131624025;
        public static final int Too_Few = 2131624026;
        public static final int Too_Many = 2131624027;
        public static final int Total = 2131624028;
        public static final int Total_Code_File = 2131624029;
        public static final int Total_Item = 2131624030;
        public static final int Total_Payment_Amount = 2131624031;
        public static final int Transaction_Closed = 2131624032;
        public static final int Transaction_Exception = 2131624033;
        public static final int Transaction_Timeout = 2131624034;
        public static final int VIPAdd = 2131624035;
        public static final int app_name = 2131624063;
        public static final int discount = 2131624072;
        public static final int discounted_text = 2131624073;
        public static final int error = 2131624074;
        public static final int error_coupon_used = 2131624075;
        public static final int error_coupon_used_info = 2131624076;
        public static final int error_expired = 2131624077;
        public static final int error_expired_info = 2131624078;
        public static final int error_product_not_exist = 2131624080;
        public static final int error_qrcode = 2131624081;
        public static final int error_qrcode_info = 2131624082;
        public static final int error_system = 2131624083;
        public static final int input_password = 2131624089;
        public static final int num_0 = 2131624146;
        public static final int num_1 = 2131624147;
        public static final int num_2 = 2131624148;
        public static final int num_3 = 2131624149;
        public static final int num_4 = 2131624150;
        public static final int num_5 = 2131624151;
        public static final int num_6 = 2131624152;
        public static final int num_7 = 2131624153;
        public static final int num_8 = 2131624154;
        public static final int num_9 = 2131624155;
        public static final int num_clear = 2131624156;
        public static final int num_enter = 2131624157;
        public static final int out_of_service = 2131624158;
        public static final int pk_info_inc = 2131624164;
        public static final int pk_info_phone1 = 2131624165;
        public static final int pk_info_phone2 = 2131624166;
        public static final int pk_info_sales = 2131624167;
        public static final int pk_info_support = 2131624168;
        public static final int pk_take_place = 2131624169;
        public static final int pk_version = 2131624170;
        public static final int pk_web_url = 2131624171;
        public static final int please_note = 2131624172;
        public static final int promotion_apply = 2131624173;
        public static final int promotion_apply_item = 2131624174;
        public static final int promotion_apply_item_on = 2131624175;
        public static final int promotion_apply_order = 2131624176;
        public static final int promotion_apply_order_on = 2131624177;
        public static final int scan_coupon = 2131624178;
        public static final int scan_coupon_button = 2131624179;
        public static final int scan_coupon_detail = 2131624180;
        public static final int vip_prompt_add = 2131624183;
        public static final int vip_prompt_message = 2131624184;
        public static final int vip_prompt_skip = 2131624185;

        private string() {
        }
    }

    public static final class style {
        public static final int RoundedCornerImageStyle = 2131689728;
        public static final int Theme_PKKiosk = 2131689939;

        private style() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class layout {
        public static final int activity_cart = 2131427356;
        public static final int activity_language = 2131427357;
        public static final int activity_main = 2131427358;
        public static final int activity_order = 2131427359;
        public static final int activity_order_type = 2131427360;
        public static final int activity_payment_type = 2131427361;
        public static final int activity_setup = 2131427362;
        public static final int cart_item = 2131427363;
        public static final int category_item = 2131427364;
        public static final int item_product = 2131427381;
        public static final int message_box = 2131427396;
        public static final int modifier_group = 2131427397;
        public static final int modifier_item_no_price = 2131427398;
        public static final int modifier_item_price = 2131427399;
        public static final int modifier_popup = 2131427400;
        public static final int payment_type_item = 2131427436;
        public static final int product_item = 2131427437;
        public static final int quantity_layout = 2131427438;
        public static final int quantity_layout_2 = 2131427439;
        public static final int question_layout = 2131427440;
        public static final int rectangle_8 = 2131427441;
        public static final int scan_qrcode = 2131427442;
        public static final int select_product = 2131427446;
        public static final int toast_view = 2131427463;
        public static final int vip_prompt_dialog = 2131427464;

        private layout() {
        }
    }

    public static final class integer {
        public static final int PkJobSchedule = 2131296256;

        private integer() {
        }
    }

    public static final class id {
        public static final int PaymentItemButton = 2131230727;
        public static final int ScanTitle = 2131230733;
        public static final int background_image = 2131230809;
        public static final int background_video = 2131230810;
        public static final int btnCancel = 2131230822;
        public static final int buttonSection = 2131230824;
        public static final int cancelButton = 2131230826;
        public static final int cartBackButton = 2131230829;
        public static final int cartButtonSection = 2131230830;
        public static final int cartDiscountTextView = 2131230831;
        public static final int cartImageView = 2131230832;
        public static final int cartItemCountTextView = 2131230833;
        public static final int cartItemDeleteImageView = 2131230834;
        public static final int cartItemEditButton = 2131230835;
        public static final int cartItemImageCard = 2131230836;
        public static final int cartItemImageView = 2131230837;
        public static final int cartItemModifierTextView = 2131230838;
        public static final int cartItemNameTextView = 2131230839;
        public static final int cartItemPriceTextView = 2131230840;
        public static final int cartItemQuantityLayout = 2131230841;
        public static final int cartPayButton = 2131230842;
        public static final int cartRecyclerView = 2131230843;
        public static final int cartSubTotalTextView = 2131230844;
        public static final int cartTaxFeeTextView = 2131230845;
        public static final int cartTitleSection = 2131230846;
        public static final int cartTotalItemTextView = 2131230847;
        public static final int cartTotalLayout = 2131230848;
        public static final int cartTotalTextView = 2131230849;
        public static final int categoryItemImageView = 2131230850;
        public static final int categoryItemLayout = 2131230851;
        public static final int categoryItemNameTextView = 2131230852;
        public static final int categoryName = 2131230853;
        public static final int categoryRecyclerView = 2131230854;
        public static final int couponDel = 2131230885;
        public static final int dineInBtn = 2131230904;
        public static final int dineInPic = 2131230905;
        public static final int dineInText = 2131230906;
        public static final int divider = 2131230913;
        public static final int editTextInput = 2131230927;
        public static final int et_input = 2131230934;
        public static final int guideline = 2131230959;
        public static final int ic_minus = 2131230966;
        public static final int ic_plus = 2131230967;
        public static final int idelTimeInput = 2131230970;
        public static final int idelTimeLayout = 2131230971;
        public static final int idelTimeTextView = 2131230972;
        public static final int idleBackground = 2131230973;
        public static final int inputPanelLayout = 2131230981;
        public static final int languageChineseButton = 2131230989;
        public static final int languageEnglishButton = 2131230990;
        public static final int languageFooterLayout = 2131230991;
        public static final int languageLogoImageView = 2131230992;
        public static final int languageLogoImageView1 = 2131230993;
        public static final int languageRoot = 2131230994;
        public static final int logo = 2131231004;
        public static final int mainBackButton = 2131231005;
        public static final int mainFooterLayout = 2131231006;
        public static final int mainRoot = 2131231007;
        public static final int mainframe = 2131231008;
        public static final int modifierBottomLayout = 2131231034;
        public static final int modifierCancelButton = 2131231035;
        public static final int modifierDescriptionTextView = 2131231036;
        public static final int modifierGroupTitleTextView = 2131231037;
        public static final int modifierHeaderLayout = 2131231038;
        public static final int modifierItemDeleteImageView = 2131231039;
        public static final int modifierItemLayout = 2131231040;
        public static final int modifierItemNameTextView = 2131231041;
        public static final int modifierItemPriceTextView = 2131231042;
        public static final int modifierItemRecyclerView = 2131231043;
        public static final int modifierListContainer = 2131231044;
        public static final int modifierOKButton = 2131231045;
        public static final int modifierOKButtonText = 2131231046;
        public static final int modifierProductTextView = 2131231047;
        public static final int modifierQuantityLayout = 2131231048;
        public static final int modifierRecyclerView = 2131231049;
        public static final int modifierScrollHintOverlay = 2131231050;
        public static final int modifierScrollHintText = 2131231051;
        public static final int msg1 = 2131231059;
        public static final int msg2 = 2131231060;
        public static final int numClear = 2131231101;
        public static final int numEight = 2131231102;
        public static final int numEnter = 2131231103;
        public static final int numFive = 2131231104;
        public static final int numFour = 2131231105;
        public static final int numNine = 2131231106;
        public static final int numOne = 2131231107;
        public static final int numSeven = 2131231108;
        public static final int numSix = 2131231109;
        public static final int numThree = 2131231110;
        public static final int numTwo = 2131231111;
        public static final int numZero = 2131231112;
        public static final int ok_button = 2131231114;
        public static final int orderMenuLayout = 2131231116;
        public static final int orderTopLayout = 2131231117;
        public static final int orderTypeBackButton = 2131231118;
        public static final int orderTypeRoot = 2131231119;
        public static final int passwordNumberInput = 2131231129;
        public static final int payButtonText = 2131231133;
        public static final int paymentTotal = 2131231134;
        public static final int paymentTotalAmount = 2131231135;
        public static final int paymentTypeBackButton = 2131231136;
        public static final int paymentTypeCancelButton = 2131231137;
        public static final int paymentTypeItemImageView = 2131231138;
        public static final int paymentTypeItemNameTextView = 2131231139;
        public static final int paymentTypeLayout = 2131231140;
        public static final int paymentTypePayAtCounter = 2131231141;
        public static final int paymentTypePayAtCounterButton = 2131231142;
        public static final int paymentTypePayAtCounterImageView = 2131231143;
        public static final int paymentTypePayAtCounterText = 2131231144;
        public static final int paymentTypePayByCard = 2131231145;
        public static final int paymentTypePayByCardButton = 2131231146;
        public static final int paymentTypePayByCardText = 2131231147;
        public static final int paymentTypePayByQRCode = 2131231148;
        public static final int paymentTypePayByQRCodeButton = 2131231149;
        public static final int paymentTypePayByQRCodeImage = 2131231150;
        public static final int paymentTypePayByQRCodeText = 2131231151;
        public static final int paymentTypeRecyclerView = 2131231152;
        public static final int paymentTypeSelectPanel = 2131231153;
        public static final int paymentTypeTitleSection = 2131231154;
        public static final int picDisplayTimeInput = 2131231157;
        public static final int picDisplayTimeLayout = 2131231158;
        public static final int picDisplayTimeTextView = 2131231159;
        public static final int productCountTextView = 2131231163;
        public static final int productItemImageView = 2131231164;
        public static final int productItemLayout = 2131231165;
        public static final int productNameTextView = 2131231166;
        public static final int productPriceTextView = 2131231167;
        public static final int productRecyclerView = 2131231168;
        public static final int quantity_frame = 2131231171;
        public static final int question_countdown = 2131231172;
        public static final int question_message = 2131231173;
        public static final int question_no_button = 2131231174;
        public static final int question_yes_button = 2131231175;
        public static final int recyclerView = 2131231179;
        public static final int scanCode = 2131231191;
        public static final int scanCouponCode = 2131231192;
        public static final int setBoxTestViewText = 2131231212;
        public static final int setSaveButton = 2131231213;
        public static final int setupBackButton = 2131231214;
        public static final int setupBoxTestButton = 2131231215;
        public static final int setupConfirmPasswordInput = 2131231216;
        public static final int setupConfirmPasswordLayout = 2131231217;
        public static final int setupConfirmPasswordTextView = 2131231218;
        public static final int setupDeviceIDDescTextView = 2131231219;
        public static final int setupDeviceIDTextView = 2131231220;
        public static final int setupMenuSpinner = 2131231221;
        public static final int setupMenuTextView = 2131231222;
        public static final int setupNewPasswordInput = 2131231223;
        public static final int setupNewPasswordLayout = 2131231224;
        public static final int setupNewPasswordTextView = 2131231225;
        public static final int setupPayMachineSpinner = 2131231226;
        public static final int setupPayMachineTextView = 2131231227;
        public static final int setupPrintMerchantCopySwitch = 2131231228;
        public static final int setupPrintMerchantCopyTextView = 2131231229;
        public static final int setupPrinterButton = 2131231230;
        public static final int setupPrinterInfoTextView = 2131231231;
        public static final int setupPrinterTextView = 2131231232;
        public static final int setupSelectPrinterSpinner = 2131231233;
        public static final int setupSelectPrinterTextView = 2131231234;
        public static final int setupServerPortInput = 2131231235;
        public static final int setupServerPortLayout = 2131231236;
        public static final int setupServerPortTextView = 2131231237;
        public static final int setupServerURLInput = 2131231238;
        public static final int setupServerURLLayout = 2131231239;
        public static final int setupServerURLTextView = 2131231240;
        public static final int setupSkipLanguageSwitch = 2131231241;
        public static final int setupSkipLanguageTextView = 2131231242;
        public static final int setupSkipOrderTypeSwitch = 2131231243;
        public static final int setupSkipOrderTypeTextView = 2131231244;
        public static final int setupStationInput = 2131231245;
        public static final int setupStationLayout = 2131231246;
        public static final int setupStationTextView = 2131231247;
        public static final int setupTitleView = 2131231248;
        public static final int shoppingCartButton = 2131231251;
        public static final int startButton = 2131231278;
        public static final int tab = 2131231289;
        public static final int takeOutBtn = 2131231304;
        public static final int takeOutPic = 2131231305;
        public static final int takeOutText = 2131231306;
        public static final int title = 2131231328;
        public static final int toastTextView = 2131231331;
        public static final int top = 2131231333;
        public static final int tvProductName = 2131231344;
        public static final int vip_prompt_add_button = 2131231356;
        public static final int vip_prompt_message = 2131231357;
        public static final int vip_prompt_skip_button = 2131231358;

        private id() {
        }
    }

    public static final class drawable {
        public static final int add_1 = 2131165270;
        public static final int add_2 = 2131165271;
        public static final int add_3 = 2131165272;
        public static final int add_coupon_rectangle = 2131165273;
        public static final int background_main = 2131165276;
        public static final int backspace = 2131165277;
        public static final int backspace_vector = 2131165278;
        public static final int badge_background = 2131165279;
        public static final int cart_icon = 2131165288;
        public static final int cash = 2131165289;
        public static final int cash_counter = 2131165290;
        public static final int category_default_icon = 2131165291;
        public static final int category_frame = 2131165292;
        public static final int coupon_del = 2131165293;
        public static final int dec_1 = 2131165294;
        public static final int dec_2 = 2131165295;
        public static final int delete = 2131165296;
        public static final int delete_item = 2131165297;
        public static final int dine_in = 2131165303;
        public static final int dinein_button = 2131165304;
        public static final int edit_item = 2131165305;
        public static final int ellipse_pay = 2131165306;
        public static final int green_button = 2131165307;
        public static final int grey_button = 2131165308;
        public static final int ic_launcher_background = 2131165311;
        public static final int ic_launcher_foreground = 2131165312;
        public static final int input_qrcode = 2131165317;
        public static final int item_default_icon = 2131165318;
        public static final int koisk = 2131165319;
        public static final int language_button = 2131165320;
        public static final int line = 2131165321;
        public static final int mastercard = 2131165322;
        public static final int modifier_card = 2131165333;
        public static final int modifier_item_btn = 2131165334;
        public static final int modifier_item_btn_selected = 2131165335;
        public static final int modifier_scroll_fade_bottom = 2131165336;
        public static final int modifier_scrollbar_thumb = 2131165337;
        public static final int next = 2131165349;
        public static final int none_color = 2131165350;
        public static final int ok_tag = 2131165363;
        public static final int pay_at_cashier = 2131165364;
        public static final int pay_by_card = 2131165365;
        public static final int pay_machine = 2131165366;
        public static final int payment_type_ae = 2131165367;
        public static final int payment_type_alipay = 2131165368;
        public static final int payment_type_cash = 2131165369;
        public static final int payment_type_default_icon = 2131165370;
        public static final int payment_type_item_bg = 2131165371;
        public static final int payment_type_mastercard = 2131165372;
        public static final int payment_type_visa = 2131165373;
        public static final int payment_type_wechatpay = 2131165374;
        public static final int pklogo = 2131165375;
        public static final int product_count_background = 2131165376;
        public static final int product_default_icon = 2131165377;
        public static final int product_name = 2131165378;
        public static final int product_price = 2131165379;
        public static final int qrcode_loading = 2131165380;
        public static final int qrcode_scan = 2131165381;
        public static final int quantity_bg = 2131165382;
        public static final int quantity_ic_minus = 2131165383;
        public static final int quantity_ic_plus = 2131165384;
        public static final int quantity_left_selector = 2131165385;
        public static final int quantity_right_selector = 2131165386;
        public static final int quantity_text = 2131165387;
        public static final int rectangle_back_order = 2131165388;
        public static final int rectangle_btn_long = 2131165389;
        public static final int rectangle_cancel_order = 2131165390;
        public static final int rectangle_cart = 2131165391;
        public static final int rectangle_dialog = 2131165392;
        public static final int rectangle_modifier_pop = 2131165393;
        public static final int rectangle_msgbox = 2131165394;
        public static final int rectangle_next = 2131165395;
        public static final int rectangle_ok = 2131165396;
        public static final int rectangle_pay_btn = 2131165397;
        public static final int rectangle_to_pay = 2131165398;
        public static final int rectangle_total = 2131165399;
        public static final int rectangle_yes = 2131165400;
        public static final int red_button = 2131165401;
        public static final int rounded_corner = 2131165402;
        public static final int scan_qrcode_btn = 2131165403;
        public static final int scanner_bg = 2131165404;
        public static final int selected_modifier_item = 2131165405;
        public static final int shopping_cart = 2131165406;
        public static final int shopping_cart_icon = 2131165407;
        public static final int step1 = 2131165408;
        public static final int step2 = 2131165409;
        public static final int step3 = 2131165410;
        public static final int step3_1 = 2131165411;
        public static final int step_done = 2131165412;
        public static final int take_out = 2131165413;
        public static final int unselected_modifier_item = 2131165417;
        public static final int vector = 2131165418;
        public static final int vip_tag = 2131165419;
        public static final int visa = 2131165420;
        public static final int warning = 2131165421;
        public static final int white_button = 2131165422;
        public static final int yellow_button = 2131165423;

        private drawable() {
        }
    }

    public static final class dimen {
        public static final int button_radius = 2131099731;
        public static final int quantity_btn_padding = 2131100051;
        public static final int quantity_btn_width = 2131100052;
        public static final int quantity_selector_radius = 2131100053;
        public static final int quantity_text_radius = 2131100054;
        public static final int quantity_textsize = 2131100055;
        public static final int quantity_tv_minwidth = 2131100056;
        public static final int setup_input_height = 2131100057;
        public static final int setup_input_inner_height = 2131100058;
        public static final int setup_input_width = 2131100059;
        public static final int setup_line_margin_end_to_guideline = 2131100060;
        public static final int setup_line_margin_start_to_guideline = 2131100061;
        public static final int setup_line_margin_top = 2131100062;
        public static final int setup_text_size = 2131100063;

        private dimen() {
        }
    }

    public static final class color {
        public static final int background = 2131034141;
        public static final int black = 2131034146;
        public static final int black_popup = 2131034147;
        public static final int btn_bg = 2131034154;
        public static final int btn_pressed = 2131034155;
        public static final int btn_text = 2131034156;
        public static final int button_red = 2131034159;
        public static final int button_yellow = 2131034160;
        public static final int font_color = 2131034210;
        public static final int font_total = 2131034211;
        public static final int footer = 2131034212;
        public static final int gray = 2131034215;
        public static final int green_background = 2131034216;
        public static final int menu_category = 2131034253;
        public static final int menu_product = 2131034254;
        public static final int purple_200 = 2131034316;
        public static final int purple_500 = 2131034317;
        public static final int purple_700 = 2131034318;
        public static final int quantity_bg = 2131034319;
        public static final int quantity_pressed = 2131034320;
        public static final int quantity_text = 2131034321;
        public static final int red = 2131034323;
        public static final int red_background = 2131034324;
        public static final int teal_200 = 2131034337;
        public static final int teal_700 = 2131034338;
        public static final int white = 2131034343;
        public static final int white_F0 = 2131034344;
        public static final int yellow_background = 2131034345;

        private color() {
        }
    }
}
