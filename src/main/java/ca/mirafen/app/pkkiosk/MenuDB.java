/*
 * Holds kiosk menus parsed from a server JSON payload in static maps and lists, which every
 * instance and the UI share. buildData, called directly or from getFromBox, turns each menu entry
 * into a Menu. Its categories are resolved through CategoryDB and its products through ProductDB,
 * with prices taken from the menu's price group and images fetched per product from the API.
 * getCorrectMenuIDn or setMenuByName sets the current MenuIDn. getMenuCategories then copies that
 * menu's categories into categoryList, and setCurrentCategory fills productList from one category.
 * CategoryDB and ProductDB must already hold data, or building and reading stop and lastError
 * names the missing one.
 */
package ca.mirafen.app.pkkiosk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import ca.mirafen.app.pkkiosk.util.Constant;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuDB extends CommonDB {
    private static final String TAG = "MenuDB";
    static List<Product> productList; // 根据当前Category取得的Product List. used by UI
    static List<Category> categoryList; // 根据当前Menu取得的Category List. used by UI
    /**
     * Holds one of three things: the dependency name from checkDependency (empty when none is
     * missing), the server message when status is nonzero, or "Can't find Menu" from
     * setMenuByName.
     */
    static String lastError;

    /**
     * One category of a menu, built from a JSON category object. IDn stays 0 when CategoryDB has
     * no entry for CategoryIDn, and callers use that as the signal to reject it. products is keyed
     * by product ID, so a ProductIDn repeated in the JSON keeps only the later entry.
     */
    class Category {
        int IDn = 0;

        int categoryIDn;
        String Name1;
        String Name2;
        boolean hasImage;
        Bitmap image;
        HashMap<Integer, Product> products;

        /**
         * Copies names and image from CategoryDB, then builds a Product for each JSON entry. A
         * JSONException after IDn is set is printed and leaves the category with IDn set and
         * products only partly filled, so it is still kept.
         */
        Category(JSONObject jsa, String PriceGroup) {
            try {
                categoryIDn = jsa.getInt("CategoryIDn");
                CategoryDB categoryDB = LocalDB.getCategoryDB();
                CategoryDB.Category category = categoryDB.getCategory(categoryIDn);
                if (category == null)
                    return;
                IDn = category.IDn;
                Name1 = category.Name1;
                Name2 = category.Name2;
                hasImage = category.hasImage;
                if (hasImage) {
                    image = category.image;
                }
                products = new HashMap<Integer, Product>();
                JSONArray productList = jsa.getJSONArray("Products");

                for (int i = 0; i < productList.length(); i++) {
                    JSONObject jso = productList.getJSONObject(i);
                    int productIDn = jso.getInt("ProductIDn");
                    Product p = new Product(jso, PriceGroup);
                    // Replaces the seq copied from ProductDB with the entry's position in this
                    // category's Products array.
                    p.seq = i;
                    // IDn stays 0 when ProductDB lacks the product or reading failed early, so
                    // such entries are left out.
                    if (p.IDn == productIDn) {
                        products.put(productIDn, p);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A product as shown on a menu: ProductDB fields plus the price for one price group, a
     * starting Quantity and a decoded image. One constructor builds from a menu JSON entry, one
     * from a ProductDB record with a given combo price, and one from a ProductDB record priced by
     * the current menu.
     */
    class Product {
        int IDn = 0;
        boolean soldOut = false;

        String Name1;
        String Name2;
        int TaxTypeIDn;
        int PrinterIDn;
        int DepartmentIDn;
        int CategoryIDn;
        int MinQty;
        int Quantity;
        String PriceGroup;
        Double Price;
        Double Points;
        String PLU;
        int seq;
        String ShortName;
        String Description1;
        String Description2;

        List<Integer> Modifiers; //<ModifierGroupIDn>, might be more than 1
        boolean NonRevenue; //0/1
        boolean IsOpenPrice; //0/1
        boolean hasImage;
        Bitmap image;
        int productIDn;

        /**
         * A null Modifiers list counts as having none.
         */
        public boolean hasModifier() {

            return Modifiers != null && Modifiers.size() > 0;
        }

        public int getSeq() {
            return seq;
        }

        /**
         * Looks up ProductDB by the JSON ProductIDn. When the product is missing it returns with
         * IDn 0 so the caller can discard it.
         */
        Product(JSONObject jso, String PriceGroup) {
            try {
                productIDn = jso.getInt("ProductIDn");
                ProductDB productDB = LocalDB.getProductDB();

                ProductDB.Product product = productDB.getProduct(productIDn); // IDn==productIDn
                if (product == null) {
                    Log.d(TAG, "product ==========>>> null");
                    return;
                }
                IDn = product.IDn;

                Name1 = product.Name1;
                Name2 = product.Name2;
                TaxTypeIDn = product.TaxTypeIDn;
                PrinterIDn = product.PrinterIDn;
                DepartmentIDn = product.DepartmentIDn;
                CategoryIDn = product.CategoryIDn;
                MinQty = product.MinQty;
                // A MinQty of zero or less is raised to 1, and Quantity starts there; e.g. MinQty
                // -2 gives Quantity 1.
                if (MinQty <= 0)
                    MinQty = 1;
                Quantity = MinQty;
                this.PriceGroup = PriceGroup;

                // Price starts as the A price, and each later test replaces it only when
                // PriceGroup is B through J, so an unlisted group such as "K" keeps the A price.
                Price = product.APrice;
                if (PriceGroup.equals("B"))
                    Price = product.BPrice;
                if (PriceGroup.equals("C"))
                    Price = product.CPrice;
                if (PriceGroup.equals("D"))
                    Price = product.DPrice;
                if (PriceGroup.equals("E"))
                    Price = product.EPrice;
                if (PriceGroup.equals("F"))
                    Price = product.FPrice;
                if (PriceGroup.equals("G"))
                    Price = product.GPrice;
                if (PriceGroup.equals("H"))
                    Price = product.HPrice;
                if (PriceGroup.equals("I"))
                    Price = product.IPrice;
                if (PriceGroup.equals("J"))
                    Price = product.JPrice;

                Points = product.JPrice;
                PLU = product.PLU;
                seq = product.seq;
                ShortName = product.ShortName;
                Description1 = product.Description1;
                Description2 = product.Description2;

                Modifiers = product.Modifiers;
                NonRevenue = product.NonRevenue;
                IsOpenPrice = product.IsOpenPrice;

                hasImage = product.hasImage;
                if (hasImage) {
                    // getImage returns "" unless the server sent more than 14 characters of data,
                    // and an empty result clears hasImage.
                    String data = getImage(productIDn);
                    if (data.length() > 0) {
                        // When the data carries a header ending in a comma, as a data URI does,
                        // only the text after that comma is decoded. Without a comma the whole
                        // string is decoded.
                        String[] rt = data.split(",");
                        if (rt.length > 1) {
                            data = rt[1];
                            data = data.trim();
                        }

                        // The MIME decoder skips line breaks and other characters outside the
                        // Base64 alphabet. Bad padding throws IllegalArgumentException, caught
                        // below, which leaves image null while hasImage stays true.
                        byte[] decodedBytes = Base64.getMimeDecoder().decode(data);
                        // BitmapFactory returns null when the bytes are not a decodable image.
                        image = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    } else{
                        hasImage = false;
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Fields assigned before the failure keep their values.
                e.printStackTrace();
            }
        }

        // only for Combo Product, replace product price
        Product(ProductDB.Product product, double price, String PriceGroup, MenuDB mp) {
            // Builds from a record already loaded, using the given price in place of any
            // price-group price. seq is not set and stays 0, and the image is fetched through
            // mp.getImage.
            productIDn = product.IDn;
            IDn = product.IDn;

            Name1 = product.Name1;
            Name2 = product.Name2;
            TaxTypeIDn = product.TaxTypeIDn;
            PrinterIDn = product.PrinterIDn;
            DepartmentIDn = product.DepartmentIDn;
            CategoryIDn = product.CategoryIDn;
            // Same floor as the other constructors: 1 unless the record's MinQty is positive.
            MinQty = 1;
            if (product.MinQty > 0)
                MinQty = product.MinQty;
            Quantity = MinQty;
            this.PriceGroup = PriceGroup;
            Price = price;

            Points = product.JPrice;
            PLU = product.PLU;
            ShortName = product.ShortName;
            Description1 = product.Description1;
            Description2 = product.Description2;

            Modifiers = product.Modifiers;
            NonRevenue = product.NonRevenue;
            IsOpenPrice = product.IsOpenPrice;

            hasImage = product.hasImage;
            if (hasImage) {
                String data = mp.getImage(productIDn);
                if (data.length() > 0) {
                    String[] rt = data.split(",");
                    if (rt.length > 1) {
                        data = rt[1];
                        data = data.trim();
                    }
                    byte[] decodedBytes = Base64.getMimeDecoder().decode(data);
                    image = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                } else{
                    hasImage = false;
                }
            }
        }

        /**
         * A null record returns a Product with IDn 0 and every field at its default. Otherwise
         * fields are copied and priced like the JSON constructor, reading the static list and
         * MenuIDn.
         */
        Product(ProductDB.Product product) {
            if (product == null) {
                Log.d(TAG, "product ==========>>> null");
                return;
            }
            productIDn = product.IDn;
            IDn = product.IDn;

            Name1 = product.Name1;
            Name2 = product.Name2;
            TaxTypeIDn = product.TaxTypeIDn;
            PrinterIDn = product.PrinterIDn;
            DepartmentIDn = product.DepartmentIDn;
            CategoryIDn = product.CategoryIDn;
            MinQty = product.MinQty;
            if (MinQty <= 0)
                MinQty = 1;
            Quantity = MinQty;
            // The price group is the current menu's, "A" when there is none.
            this.PriceGroup = list.containsKey(MenuIDn) ? list.get(MenuIDn).PriceGroup : "A";

            // Same A-to-J selection as the JSON constructor, so an unlisted group keeps the A
            // price.
            Price = product.APrice;
            if (PriceGroup.equals("B"))
                Price = product.BPrice;
            if (PriceGroup.equals("C"))
                Price = product.CPrice;
            if (PriceGroup.equals("D"))
                Price = product.DPrice;
            if (PriceGroup.equals("E"))
                Price = product.EPrice;
            if (PriceGroup.equals("F"))
                Price = product.FPrice;
            if (PriceGroup.equals("G"))
                Price = product.GPrice;
            if (PriceGroup.equals("H"))
                Price = product.HPrice;
            if (PriceGroup.equals("I"))
                Price = product.IPrice;
            if (PriceGroup.equals("J"))
                Price = product.JPrice;

            Points = product.JPrice;
            PLU = product.PLU;
            seq = product.seq;
            ShortName = product.ShortName;
            Description1 = product.Description1;
            Description2 = product.Description2;

            Modifiers = product.Modifiers;
            NonRevenue = product.NonRevenue;
            IsOpenPrice = product.IsOpenPrice;

            hasImage = product.hasImage;
            if (hasImage) {
                String data = getImage(productIDn);
                if (data.length() > 0) {
                    String[] rt = data.split(",");
                    if (rt.length > 1) {
                        data = rt[1];
                        data = data.trim();
                    }
                    byte[] decodedBytes = Base64.getMimeDecoder().decode(data);
                    image = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                } else {
                    hasImage = false;
                }
            }
        }
    }

    /**
     * One menu from the server. It carries start and end times expected as "HH:MM", the IsEMenu
     * flag, menuTimeControl ("1" enables time windows), menuOrder as a numeric string, the price
     * group, and the categories gathered from all departments.
     */
    class Menu {
        int IDn;

        String Name1;
        String Name2;
        String menuStart;
        String menuEnd;
        int IsEMenu;
        String menuTimeControl;
        String menuOrder;
        String PriceGroup;
        String LocationID;
        int TaxGroupIDn;

        List<Category> categories;

        Menu(JSONObject json) {
            try {
                IDn = json.getInt("IDn");
                Name1 = json.getString("Name1");
                Name2 = json.getString("Name2");
                menuStart = json.getString("menuStart");
                menuEnd = json.getString("menuEnd");
                IsEMenu = json.getInt("IsEMenu");
                menuTimeControl = json.getString("menuTimeControl");
                menuOrder = json.getString("menuOrder");
                PriceGroup = json.getString("PriceGroup");
                LocationID = json.getString("LocationID");
                // optInt gives 0 when TaxGroupIDn is absent or not numeric. Any other missing
                // field throws and ends parsing, keeping the categories built so far.
                TaxGroupIDn = json.optInt("TaxGroupIDn");

                categories = new ArrayList<Category>();

                // Walks Departments, then Categorys, then Products. Departments are not kept, so
                // categories from every department end up in one list in payload order.
                JSONArray department = json.getJSONArray("Departments");
                for (int i = 0; i < department.length(); i++) {
                    JSONObject obj = department.getJSONObject(i);
                    JSONArray category = obj.getJSONArray("Categorys");
                    for (int j = 0; j < category.length(); j++) {
                        obj = category.getJSONObject(j);
                        JSONArray product = obj.getJSONArray("Products");
                        for (int k = 0; k < product.length(); k++) {
                            JSONObject objProduct = product.getJSONObject(k);
                            // Writes each product's array position into its JSON object as "seq"
                            // before the Category reads it.
                            objProduct.put("seq", k);
                        }
                        Category cat = new Category(obj, PriceGroup);
                        // A category that CategoryDB does not have keeps IDn 0 and is dropped.
                        if (cat.IDn != 0)
                            categories.add(cat);
                    }
                }
                // With no categories IDn becomes 0, so buildData's comparison with the JSON IDn
                // drops the menu unless that IDn is itself 0.
                if (categories.isEmpty())
                    IDn = 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * All parsed menus keyed by menu IDn. buildData adds or replaces entries and removes none, so
     * a menu missing from a later payload stays.
     */
    static HashMap<Integer, Menu> list = new HashMap<Integer, Menu>();
    static int MenuIDn = 0; // current menu
    static int currentCategoryIndex = 0; // used by UI

    /**
     * MenuIDn is static, so each new instance resets the current menu for everyone.
     */
    public MenuDB(Context context) {
        super(String.valueOf(R.string.Menu_File), context);
        MenuIDn = 0;
    }

    /**
     * Returns null when ProductDB has no such product. Otherwise it returns a Product priced at
     * comboPrice and tagged with the current menu's price group, or "A" when no menu is current.
     */
    public Product createComboMenuProduct(int productIDn, double comboPrice) {
        ProductDB productDB = LocalDB.getProductDB();
        ProductDB.Product product = productDB.getProduct(productIDn);
        if (product == null)
            return null;
        String priceGroup = "A";
        if (list.containsKey(MenuIDn))
            priceGroup = list.get(MenuIDn).PriceGroup;
        return new Product(product, comboPrice, priceGroup, this);
    }

    /**
     * Names the first empty dependency, CategoryDB checked before ProductDB, or returns "" when
     * both have data. Callers store the result in lastError and treat any non-empty value as
     * failure.
     */
    @Override // CommonDB
    public String checkDependency() {
        CategoryDB categoryDB = LocalDB.getCategoryDB();
        if (!categoryDB.hasData()) {
            Log.d(TAG, "checkDependency : CategoryDB no data");
            return "CategoryDB";
        }
        ProductDB productDB = LocalDB.getProductDB();
        if (!productDB.hasData()) {
            Log.d(TAG, "checkDependency : ProductDB no data");
            return "ProductDB";
        }
        return "";
    }

    /**
     * Checks only the shape of two digits, a colon and two digits, so "7:30" fails here. Ranges
     * are checked in isValidMenuTime.
     */
    private static final Pattern MENU_TIME_PATTERN = Pattern.compile("^\\d{2}:\\d{2}$");
    /**
     * Parses {status, stamp, data, message}. On status 0 it stores the stamp in sync and adds
     * every menu whose IDn survives parsing, returning true even when all are dropped. A nonzero
     * status copies message into lastError. The lock is per instance while list is static.
     */
    @Override // CommonDB
    public synchronized boolean buildData(String content){
        Log.d(TAG,"buildData got data ==========>>>" + content);
        if ( !(lastError = checkDependency()).isEmpty())
            return false;
        try {
            JSONObject jObject = new JSONObject(content);
            int status = jObject.getInt("status");
            if (status == 0) {
                sync = jObject.getString("stamp");
                String data = jObject.getString("data");
                // getString on an array yields its JSON text, so "[]" (2 characters) or any data
                // under 10 characters counts as no menus. By then sync is already updated.
                if (data.length() < 10)
                    return false;
                JSONArray jArray = jObject.getJSONArray("data");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jso = jArray.getJSONObject(i);
                    int IDn = jso.getInt("IDn");
                    Menu menu = new Menu(jso);
                    if (menu.IDn == IDn) {
                        list.put(IDn, menu);
                    }
                }
                return true;
            } else {
                lastError = jObject.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Falls back to index 0 when index is out of range and returns the index used. Returns 0 and
     * changes nothing when categoryList is not loaded.
     */
    public int setCurrentCategory(int index){
        if (categoryList == null) {
            return 0;
        }
        if (index < 0 || index >= categoryList.size()) {
            index = 0;
        }
        Category category = categoryList.get(index);
        currentCategoryIndex = index;
        productList = new ArrayList<Product>();

        HashMap<Integer, Product> products = category.products;

        // HashMap iteration order decides productList's order, not each product's seq.
        for (int key : products.keySet()) {
            Product product = products.get(key);
            productList.add(product);
        }
        return index;
    }

    /**
     * Indexes into the list built by the last setCurrentCategory.
     */
    public Product getMenuProduct(int ndx) {
        return productList.get(ndx);
    }

    public List<Product> getMenuProducts() {
        return productList;
    }

    /**
     * Returns a new copy of the current menu's categories, also stored in categoryList. It returns
     * null when a dependency is missing, no menus are loaded, MenuIDn is 0 (after a toast), or the
     * menu is unknown or empty. It uses MenuIDn as already set and does not pick a menu by time.
     */
    public List<Category> getMenuCategories() {
        if ( !(lastError = checkDependency()).isEmpty())
            return null;

        if (hasData()){
            MenuIDn = getMenuIDn();
            if (MenuIDn == 0) {
                MainActivity.showToastInMain("Menu isn't setup yes. Please contact admin");
                return null;
            }

            if (list.containsKey(MenuIDn)) {
                List<Category> getList = list.get(MenuIDn).categories;
                categoryList = new ArrayList<Category>();
                categoryList.addAll(getList);
                if (categoryList != null && !categoryList.isEmpty())
                    return categoryList;
            }
        }
        return null;
    }

    /**
     * Searches categoryList in order and returns the product from the first category that has this
     * ID.
     */
    public static Product getProductByID(int id) {
        for (int i = 0; i < categoryList.size(); i++) {
            Category c = categoryList.get(i);
            if (c.products.get(id) != null)
                return c.products.get(id);
        }
        return null;
    }

    /**
     * "23:59" passes, "24:00" fails the hour range and null fails at once.
     */
    private static boolean isValidMenuTime(String s) {
        if (s == null || !MENU_TIME_PATTERN.matcher(s).matches()) {
            return false;
        }
        String[] parts = s.split(":");
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        return hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59;
    }

    /**
     * Expects a string that passed isValidMenuTime; e.g. "07:30" gives 7*60+30 = 450.
     */
    private static int menuTimeToMinutes(String s) {
        String[] parts = s.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    public static int getMenuIDn(){
        return MenuIDn;
    }

    /**
     * Considers only menus with IsEMenu 1 and stores the result in MenuIDn. If any has valid start
     * and end times and menuTimeControl "1", only those compete, and the first whose window holds
     * the current minute wins. Otherwise the lowest menuOrder wins. When nothing qualifies it
     * stores and returns 0.
     */
    public static int getCorrectMenuIDn() {

        int menuOrder = 99999;
        int tempMenuIDn = 0;

        int haveTimeControlCount = 0;
        
        Calendar calendar = Calendar.getInstance();
        // Minutes since local midnight; e.g. 14:05 gives 845.
        int currentMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        // count how many menus have time control
        for (Menu menu : list.values()) {
            if (menu.IsEMenu != 1)
                continue;
            if (isValidMenuTime(menu.menuStart) && isValidMenuTime(menu.menuEnd)) {
                if (menu.menuTimeControl.equals("1")) {
                    ++haveTimeControlCount;
                }
            }
        }

        // if there is no menu with time control, check the menu order
        // if there is menu with time control, check the time control
        for (Menu menu : list.values()) {
            if (menu.IsEMenu != 1) {
                continue;
            }
            if (haveTimeControlCount > 0) {
                if (!isValidMenuTime(menu.menuStart) || !isValidMenuTime(menu.menuEnd) || !menu.menuTimeControl.equals("1")) {
                    continue;
                }
            }
            if (haveTimeControlCount >= 1) {
                int startMinutes = menuTimeToMinutes(menu.menuStart);
                int endMinutes = menuTimeToMinutes(menu.menuEnd);
                // Start is inclusive and end exclusive: for 11:00 to 14:00, 13:59 (839) matches
                // and 14:00 (840) does not. A window like 22:00 to 02:00 never matches because
                // start exceeds end. Overlapping windows resolve by HashMap iteration order.
                if (currentMinutes >= startMinutes && currentMinutes < endMinutes) {
                    MenuIDn = menu.IDn;
                    return menu.IDn;
                }
            } else {
                // menuOrder is parsed as an integer, and a non-numeric value throws
                // NumberFormatException. Only orders below the starting 99999 can win, and ties
                // keep the first seen.
                if (Integer.parseInt(menu.menuOrder) < menuOrder) {
                    tempMenuIDn = menu.IDn;
                    menuOrder = Integer.parseInt(menu.menuOrder);
                }
            }
        }
        if (tempMenuIDn != 0) {
            MenuIDn = tempMenuIDn;
            return tempMenuIDn;
        }

        MenuIDn = 0;
        return 0;
    }

    /**
     * Reads the stored menu ID when none is current. Returns Name2 for language "zh", Name1
     * otherwise, and "" when the ID is 0 or not in list.
     */
    public static String getCurMenuString() {

        if (MenuIDn == 0) {
            MenuIDn = Integer.parseInt(Storage.func.readStorage(Constant.Storage_Menu_IDn, "0"));
        }
        OrderDB orderDB = LocalDB.getOrderDB();
        if (MenuIDn == 0 || !list.containsKey(MenuIDn)) {
            return "";
        }
        if (orderDB.language.equals("zh"))
            return list.get(MenuIDn).Name2;
        return list.get(MenuIDn).Name1;
    }

    /**
     * Matches either name and takes the first hit in HashMap order. It saves the ID so
     * getCurMenuString can restore it later, and clears categoryList so stale categories are not
     * used before the next getMenuCategories.
     */
    public static int setMenuByName(String Name){
        for (Menu m : list.values()) {
            if (m.Name1.equals(Name) || m.Name2.equals(Name)) {
                Storage.func.saveStorage(Constant.Storage_Menu_IDn, Integer.toString(m.IDn));
                MenuIDn = m.IDn;
                categoryList = null;
                return MenuIDn;
            }
        }
        lastError = "Can't find Menu";
        return 0;
    }

    /**
     * Follows list iteration order, not menuOrder.
     */
    public static ArrayList<String> getMenuListString() {
        ArrayList<String> mString = new ArrayList<>();
        OrderDB orderDB = LocalDB.getOrderDB();

        for (Menu m : list.values()) {
            if (orderDB.language.equals("zh"))
                mString.add(m.Name2);
            else
                mString.add(m.Name1);
        }
        return mString;
    }

    @Override // CommonDB
    public boolean hasData() {
        if (list != null && list.size() > 0)
            return true;
        return false;
    }

    /**
     * Asks the API for menus newer than sync. An empty reply returns whether menus are already
     * loaded. Otherwise the raw payload is saved only when buildData succeeds, but true is
     * returned either way.
     */
    @Override // CommonDB
    public boolean getFromBox() {
        if ( !(lastError=checkDependency()).isEmpty())
            return false;

        String data = API.getMenu(sync);
        if (data.isEmpty())
            return hasData();

        if (buildData(data)) {
            saveData(data);
        }

        return true;
    }

    /**
     * Returns the data field only when status is 0 and it exceeds 14 characters. Malformed JSON or
     * any other reply gives "".
     */
    public String getImage(int IDn) {
        String data = API.getProductImage(IDn);

        try {
            JSONObject jObject = new JSONObject(data);
            int status = jObject.getInt("status");
            if (status == 0) {
                data = jObject.getString("data");
                // if bas64, length > 14
                if (data.length() > 14) {
                    return data;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
