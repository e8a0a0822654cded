/*
 * Loads a client's product and settings XML from app-private file storage into one mutable object
 * that the rest of the app queries through getters. parseFromXMLFile reads the whole file into a
 * string and takes the ClientProductList element through the shared XMLParser instance. It turns
 * each tag into a typed field, with a fallback when the tag is missing or unrecognized. It then
 * builds a DisplayProduct per item in productMap, a ProductCategory per category and an ItemType
 * per item type. Those collections are appended to rather than replaced, so reloading the same
 * object relies on wipeout first, which resets identifiers, codes and several flags and empties
 * the collections in place.
 */
package com.garbevia.bestring.datamodel;

import android.content.Context;

import com.garbevia.bestring.enums.CashTokenFlowType;
import com.garbevia.bestring.enums.TipDisplayType;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.XMLParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Client product list.  This object parses the product settings file and holds the
 * category and item menu contents, as well as client-specific settings.
 */
public class ClientProducts {
    /** Payment types. */
    public enum PaymentType {
        /** Any payment. */
        ALL("ALL"),
        /** Cash payments. */
        CASH("CASH"),
        /** Cash and Credit payments. */
        CASH_CREDIT("CASH_CREDIT"),
        /** Card payments. */
        CREDIT("AUTH_CAPTURE"),
        /** Cashless payments. */
        CASHLESS("RFID");

        /**
         * Code string returned by getValue. For CREDIT and CASHLESS it differs from the constant
         * name (AUTH_CAPTURE and RFID), so code that needs the stored string must call getValue,
         * not name().
         */
        private String value;

        PaymentType(String value) {
            this.value = value;
        }

        /**
         * Get the stored value for this payment type.
         * @return the value
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * When to open the cash drawer after a sale.
     */
    public enum CashDrawerOptions {
        /** Open the drawer for all payment types. */
        ALL,
        /** Open the drawer for cash. */
        CASH,
        /** Open the drawer for mixed cash and credit. */
        CASH_CREDIT,
        /** Open the drawer for credit. */
        CREDIT,
        /** Do not open the cash drawer. */
        NONE,
        /** Open the drawer for cashless payments. */
        CASHLESS;
    }

    /** The default selection on the receipt screen. */
    public enum DefaultReceipt {
        /** Select No Receipt from the Receipt screen. */
        NO_RECEIPT(0),
        /** Select Receipt from the Receipt screen. */
        PRINT_RECEIPT(1),
        /** Select email from the Receipt screen. */
        EMAIL_RECEIPT(2);

        /**
         * Numeric form of the receipt choice: 0, 1 and 2 in declaration order, returned unchanged
         * by getValue.
         */
        private int value;

        DefaultReceipt(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    /** Default Tip amount button #1. */
    private static final int DEFAULT_TIP_BUTTON_1 = 1;
    /** Default Tip amount button #2. */
    private static final int DEFAULT_TIP_BUTTON_2 = 5;
    /** Default Tip amount button #3. */
    private static final int DEFAULT_TIP_BUTTON_3 = 10;
    /** Default Tip percentage button #1. */
    private static final int DEFAULT_TIP_PERCENTAGE_1 = 15;
    /** Default Tip percentage button #2. */
    private static final int DEFAULT_TIP_PERCENTAGE_2 = 18;
    /** Default Tip percentage button #3. */
    private static final int DEFAULT_TIP_PERCENTAGE_3 = 20;

    /**
     * Each setting below keeps its initializer until parseFromXMLFile runs. Fields without one
     * (tip, EMV, service fee, BOGO and reverse-UID settings) read as false, 0 or null until then,
     * and tipDisplayType and realTimeMode stay null.
     */
    private boolean tabsAllowed = false;
    private boolean cashEnabled = true;
    private boolean fastCashEnabled = false;
    private boolean creditCardEnabled = true;
    private boolean signedReceiptsforSwipedCards = false;
    private boolean signedReceiptsForRFID = false;
    private double employeeDiscountPercentage = 0;
    private String clientName = null;
    private String eventName = null;
    private String eventApiKey = null;
    /**
     * Null before the first parse and after wipeout. Every branch of the RealTime handling in
     * parseFromXMLFile sets it to ON, OFF or AUTO.
     */
    private GeneralUtilities.RealTimeMode realTimeMode;
    private boolean enableRFID = false;
    private boolean fastRFIDEnabled = false;
    private boolean itemTokenEnabled = false;
    private boolean cashTokenEnabled = false;
    private CashTokenFlowType cashTokenFlowType = CashTokenFlowType.MULTIPLE;
    private boolean storedValueCurrencyEnabled = false;
    private boolean storedValueCurrencyTipsEnabled = true;
    private boolean storedValuePinEnabled = true;
    private boolean storedValueLocalized = false;
    private boolean bogoPromoEnabled;
    private boolean reverseUID;
    private boolean chipCardAccepted = true;
    private boolean displayTips;
    private boolean emvEnabled;
    private TipDisplayType tipDisplayType;
    private int tipPercentageFirst;
    private int tipPercentageSecond;
    private int tipPercentageThird;
    private int tipButtonAmountFirst;
    private int tipButtonAmountSecond;
    private int tipButtonAmountThird;
    private boolean displayServiceFee;
    private boolean enableCoupon = false;
    /**
     * Set from the event name during parse, or directly through setTableName. It is null before
     * parse and after wipeout.
     */
    private String tableName = null;
    private double serviceFeeTax = 0;
    private String removeCode = null;
    private String modifyCode = null;
    private String rfidLookupCode = null;
    private String receiptLogo = null;
    private String receiptHeader = null;
    private String receiptAddress1 = null;
    private String receiptAddress2 = null;
    private String receiptPhone = null;
    private String receiptFooter = null;
    /**
     * Card-present and card-not-present login ID and transaction key, copied from the XML as raw
     * strings with no fallback value.
     */
    private String cpLoginID = null;
    private String cpTransKey = null;
    private String cnpLoginID = null;
    private String cnpTransKey = null;
    private DefaultReceipt defaultReceipt = DefaultReceipt.NO_RECEIPT;
    private PaymentType paymentType = PaymentType.ALL;
    private int customerCopies = 0;
    private int merchantCopies = 0;
    private CashDrawerOptions openCashDrawer = CashDrawerOptions.NONE;
    /**
     * Created lazily by addCategory and addItemType, so getCategories and getItemTypes return null
     * until the first entry is added. wipeout clears these lists but keeps the same objects.
     */
    private ArrayList<ProductCategory> categories = null;
    private ArrayList<ItemType> itemTypes = null;
    /**
     * These two fields back both the inclusive-tax settings and the tax-percentage accessors
     * (isTaxPercentageEnabled, getTaxPercentage and their setters), so either pair of tags or
     * setters changes the same values.
     */
    private boolean isTaxInclusive = false;
    private double inclusiveTaxRate = 0;
    private boolean emailWhiteLabelReceiptEnabled;

    /**
     * Display entries keyed by ProductItem.getKey(). It is filled by parseFromXMLFile, read by
     * getItem and getProductMap, and emptied by wipeout. A later item with the same key replaces
     * the earlier one.
     */
    private Map<String, DisplayProduct> productMap = new HashMap<String, DisplayProduct>();

    public boolean isReverseUID() {
        return reverseUID;
    }

    public String getName() {
        return clientName;
    }

    public void setName(String newName) {
        // new String on a null name throws NullPointerException, so parseFromXMLFile needs the
        // Client tag to yield a value. Otherwise it fails after all other settings are stored but
        // before the products are built.
        clientName = new String(newName);
    }

    /**
     * Returns the sanitized version of the event name, suitable for creating
     * SQL tables.
     *
     * @return Lowercase event name, with spaces replaced with underscores.
     */
    public String getTableName() {
        // Returns whatever setTableName last stored. Parse stores the derived name, but
        // setTableName accepts any value, including null.
        return tableName;
    }

    public double getEmployeeDiscountPercentage() {
        return employeeDiscountPercentage;
    }

    public void setEmployeeDiscountPercentage(double edp) {
        employeeDiscountPercentage = edp;
    }

    public ArrayList<ProductCategory> getCategories() {
        return categories;
    }

    public void addCategory(ProductCategory pg) {
        if (categories == null)
            categories = new ArrayList<ProductCategory>();

        categories.add(pg);
    }

    public DisplayProduct getItem(String descript) {
        // Uses the key under which parseFromXMLFile stored each product, ProductItem.getKey().
        // HashMap.get returns null when no product has that key, including before any parse and
        // after wipeout.
        return productMap.get(descript);
    }

    /**
     * Whether tabs are allowed for this event.
     */
    public boolean areTabsAllowed() {
        return tabsAllowed;
    }

    /**
     * Whether cash is allowed for this event.
     */
    public boolean isCashEnabled() {
        return cashEnabled;
    }

    /**
     * Whether fast cash is allowed for this event.
     */
    public boolean isFastCashEnabled() {
        return fastCashEnabled;
    }

    /**
     * Whether credit cards are allowed for this event.
     */
    public boolean isCreditCardEnabled() {
        return creditCardEnabled;
    }

    public String getRemoveCode() {
        return removeCode;
    }

    public String getModifyCode() {
        return modifyCode;
    }

    public String getReceiptLogo() {
        return receiptLogo;
    }

    public boolean isSignedReceipts() {
        // Backed by the SignedReceiptsForSwipedCards setting, which defaults to false when the tag
        // is missing.
        return signedReceiptsforSwipedCards;
    }

    public boolean isSignedReceiptsForRFID() {
        return signedReceiptsForRFID;
    }

    public String getReceiptAddress1() {
        return receiptAddress1;
    }

    public String getReceiptAddress2() {
        return receiptAddress2;
    }

    public String getReceiptPhone() {
        return receiptPhone;
    }

    public String getReceiptFooter() {
        return receiptFooter;
    }

    public String getReceiptHeader() {
        return receiptHeader;
    }

    public DefaultReceipt getDefaultReceiptMode() {
        return defaultReceipt;
    }

    public String getCpLoginID() {
        return cpLoginID;
    }

    public String getCpTransKey() {
        return cpTransKey;
    }

    public String getCnpLoginID() {
        return cnpLoginID;
    }

    public String getCnpTransKey() {
        return cnpTransKey;
    }

    /**
     * Parse an XML product list and store all the relevant information for the
     * client.
     *
     * @param context
     *            Application execution context.
     * @param xmlFileName
     *            Name of the XML file in the application directory.
     */
    public void parseFromXMLFile(Context context, String xmlFileName) throws IOException {
        // getFileStreamPath resolves the name inside the app's private files directory, so
        // xmlFileName must be a plain file name without path separators.
        File localFile = context.getFileStreamPath(xmlFileName);
        String mlString;
        StringBuilder mlSB = new StringBuilder();

        // read the file into a string for parse
        BufferedReader reader = new BufferedReader(new FileReader(localFile));
        // Reads line by line and appends a newline after each line, so the parser sees the text
        // with line breaks normalized to \n. FileReader decodes with the platform default charset.
        while (true) {
            String line = reader.readLine();
            if (line == null)
                break;

            mlSB.append(line + "\n");
        }
        reader.close();

        mlString = mlSB.toString();

        XMLParser parser = XMLParser.getInstance();

        // All settings except RemoveCode, ModifyCode and RFIDLookupCode are read only from inside
        // this ClientProductList element.
        String cpl = parser.getTagValue("ClientProductList", mlString, true);

        // get the general client info
        String clientName = parser.getTagValue("Client", cpl, true);

        eventName = parser.getTagValue("Event", cpl, true);

        eventApiKey = parser.getTagValue("EventApiKey", cpl, true);

        // The table name is the event name lowercased with each single space replaced by an
        // underscore, e.g. 'Summer Fest' becomes 'summer_fest'. If the parser yields null for
        // Event, toLowerCase throws NullPointerException here and nothing after this point is
        // parsed.
        setTableName(eventName.toLowerCase().replaceAll(" ", "_"));

        String realTimeString = parser.getTagValue("RealTime", cpl, true);

        // Mapping, case-insensitive: yes or true gives ON, no gives OFF, and a missing tag gives
        // OFF. Any other text gives AUTO, so 'false' and 'auto' both produce AUTO.
        if (realTimeString != null) {
            String realTimeStatus = realTimeString.toLowerCase();

            if (realTimeStatus.equals("yes") || realTimeString.toLowerCase().equals("true")) {
                realTimeMode = GeneralUtilities.RealTimeMode.ON;
            } else if (realTimeStatus.equals("no")) {
                realTimeMode = GeneralUtilities.RealTimeMode.OFF;
            } else { // any other value means auto
                realTimeMode = GeneralUtilities.RealTimeMode.AUTO;
            }
        } else {
            realTimeMode = GeneralUtilities.RealTimeMode.OFF;
        }

        // Boolean tags in this method treat only 'yes' or 'true', in any letter case, as true. Any
        // other text, such as '1' or ' yes' with a leading space, is false, and a missing tag
        // takes the per-setting default, which is false here.
        String enableRFIDString = parser.getTagValue("EnableRFID", cpl, true);

        if (enableRFIDString != null) {
            if (enableRFIDString.toLowerCase().compareTo("yes") == 0)
                enableRFID = true;
            else if (enableRFIDString.toLowerCase().compareTo("true") == 0)
                enableRFID = true;
            else
                enableRFID = false;
        } else
            enableRFID = false;

        String fastRFIDEnabledString = parser.getTagValue("EnableFastRFID", cpl, true);
        // Same yes/true rule as EnableRFID, written as one expression: a missing tag
        // short-circuits to false.
        fastRFIDEnabled = (fastRFIDEnabledString != null) &&
                ((fastRFIDEnabledString.toLowerCase().compareTo("yes") == 0)
                        || (fastRFIDEnabledString.toLowerCase().compareTo("true") == 0));

        String itemTokensEnabledString = parser.getTagValue("ItemTokenEnabled", cpl, true);
        itemTokenEnabled = (itemTokensEnabledString != null) &&
                ((itemTokensEnabledString.toLowerCase().compareTo("yes") == 0)
                        || (itemTokensEnabledString.toLowerCase().compareTo("true") == 0));

        String cashTokensEnabledString = parser.getTagValue("CashTokenEnabled", cpl, true);
        cashTokenEnabled = (cashTokensEnabledString != null) &&
                ((cashTokensEnabledString.toLowerCase().compareTo("yes") == 0)
                        || (cashTokensEnabledString.toLowerCase().compareTo("true") == 0));

        String cashTokenFlowTypeString = parser.getTagValue("CashTokenFlowType", cpl, true);
        // Only SINGLE, in any letter case, selects SINGLE. Any other value, including a missing
        // tag, falls back to MULTIPLE.
        if (cashTokenFlowTypeString != null && cashTokenFlowTypeString.toUpperCase().equals("SINGLE"))
            cashTokenFlowType = CashTokenFlowType.SINGLE;
        else
            cashTokenFlowType = CashTokenFlowType.MULTIPLE;

        String storedValueCurrencyEnabledString = parser.getTagValue("StoredValueCurrencyEnabled", cpl, true);
        storedValueCurrencyEnabled = (storedValueCurrencyEnabledString != null) &&
                ((storedValueCurrencyEnabledString.toLowerCase().compareTo("yes") == 0)
                        || (storedValueCurrencyEnabledString.toLowerCase().compareTo("true") == 0));

        String storedValueCurrencyTipsEnabledString = parser.getTagValue("StoredValueCurrencyTipsEnabled", cpl, true);
        // Unlike most flags, this one and StoredValuePinEnabled are true when the tag is missing.
        // Only an explicit value other than yes or true turns them off, e.g. 'no' gives false.
        storedValueCurrencyTipsEnabled = (storedValueCurrencyTipsEnabledString == null) ||
                ((storedValueCurrencyTipsEnabledString.toLowerCase().compareTo("yes") == 0)
                        || (storedValueCurrencyTipsEnabledString.toLowerCase().compareTo("true") == 0));

        String storedValuePinEnabledString = parser.getTagValue("StoredValuePinEnabled", cpl, true);
        storedValuePinEnabled = (storedValuePinEnabledString == null) ||
                ((storedValuePinEnabledString.toLowerCase().compareTo("yes") == 0)
                        || (storedValuePinEnabledString.toLowerCase().compareTo("true") == 0));

        String storedValueLocalizedString = parser.getTagValue("StoredValueLocalized", cpl, true);
        storedValueLocalized = (storedValueLocalizedString != null) &&
                ((storedValueLocalizedString.toLowerCase().compareTo("yes") == 0)
                        || (storedValueLocalizedString.toLowerCase().compareTo("true") == 0));

        String bogoPromoEnabledString = parser.getTagValue("BogoPromoEnabled", cpl, true);
        bogoPromoEnabled = (bogoPromoEnabledString != null) &&
                ((bogoPromoEnabledString.toLowerCase().equals("yes"))
                        || (bogoPromoEnabledString.toLowerCase().equals("true")));

        String reverseUIDString = parser.getTagValue("ReverseUID", cpl, true);
        reverseUID = (reverseUIDString != null) &&
                ((reverseUIDString.toLowerCase().equals("yes"))
                        || (reverseUIDString.toLowerCase().equals("true"))) ;

        String displayTipsString = parser.getTagValue("DisplayTips", cpl, true);

        if (displayTipsString != null) {
            if (displayTipsString.toLowerCase().compareTo("yes") == 0)
                displayTips = true;
            else if (displayTipsString.toLowerCase().compareTo("true") == 0)
                displayTips = true;
            else
                displayTips = false;
        } else
            displayTips = false;

        String chipCardAcceptedString = parser.getTagValue("ChipCardAccepted", cpl, true);

        //default to chipped payments enabled by default
        chipCardAccepted = ((chipCardAcceptedString == null) ||
                (chipCardAcceptedString.toLowerCase().equals("yes")) || (chipCardAcceptedString.toLowerCase().equals("true"))) ;


        String emvEnabledString = parser.getTagValue("EMVEnabled", cpl, true);
        emvEnabled = (emvEnabledString != null) &&
                ((emvEnabledString.toLowerCase().equals("yes")) || (emvEnabledString.toLowerCase().equals("true"))) ;

        String tipDisplayTypeString = parser.getTagValue("TipDisplayType", cpl, true);
        if (tipDisplayTypeString != null) {
            // The value is upper-cased and then compared with each constant's toString(). Unknown
            // or missing values fall back to BUTTONS_AND_PERCENTAGE.
            tipDisplayTypeString = tipDisplayTypeString.toUpperCase();
            if (tipDisplayTypeString.equals(TipDisplayType.INPUT_AND_PERCENTAGE.toString()))
                tipDisplayType = TipDisplayType.INPUT_AND_PERCENTAGE;
            else if (tipDisplayTypeString.equals(TipDisplayType.BUTTONS_AND_PERCENTAGE.toString()))
                tipDisplayType = TipDisplayType.BUTTONS_AND_PERCENTAGE;
            else if (tipDisplayTypeString.equals(TipDisplayType.PERCENTAGE_ONLY.toString()))
                tipDisplayType = TipDisplayType.PERCENTAGE_ONLY;
            else
                tipDisplayType = TipDisplayType.BUTTONS_AND_PERCENTAGE;
        } else
            tipDisplayType = TipDisplayType.BUTTONS_AND_PERCENTAGE;

        String tipPercentagesString = parser.getTagValue("TipPercentages", cpl, true);
        // matches requires the whole string to be exactly three digit groups separated by commas,
        // e.g. '12,15,25' yields 12, 15 and 25. '12, 15, 25' with spaces, or only two values,
        // falls back to 15, 18 and 20. A group too large for an int passes the regex but makes
        // Integer.valueOf throw NumberFormatException.
        if (tipPercentagesString != null && tipPercentagesString.matches("[0-9]+,[0-9]+,[0-9]+")) {
            String[] percentages = tipPercentagesString.split(",");
            tipPercentageFirst = Integer.valueOf(percentages[0]);
            tipPercentageSecond = Integer.valueOf(percentages[1]);
            tipPercentageThird = Integer.valueOf(percentages[2]);
        } else {
            tipPercentageFirst = DEFAULT_TIP_PERCENTAGE_1;
            tipPercentageSecond = DEFAULT_TIP_PERCENTAGE_2;
            tipPercentageThird = DEFAULT_TIP_PERCENTAGE_3;
        }

        String tipButtonAmounts = parser.getTagValue("TipButtonAmounts", cpl, true);
        // Same three-value rule as the tip percentages. On a mismatch the buttons default to 1, 5
        // and 10.
        if (tipButtonAmounts != null && tipButtonAmounts.matches("[0-9]+,[0-9]+,[0-9]+")) {
            String[] buttonAmounts = tipButtonAmounts.split(",");
            tipButtonAmountFirst = Integer.valueOf(buttonAmounts[0]);
            tipButtonAmountSecond = Integer.valueOf(buttonAmounts[1]);
            tipButtonAmountThird = Integer.valueOf(buttonAmounts[2]);
        } else {
            tipButtonAmountFirst = DEFAULT_TIP_BUTTON_1;
            tipButtonAmountSecond = DEFAULT_TIP_BUTTON_2;
            tipButtonAmountThird = DEFAULT_TIP_BUTTON_3;
        }

        String displayServiceFeeString = parser.getTagValue("DisplayServiceFee", cpl, true);
        displayServiceFee = (displayServiceFeeString != null)
                && ((displayServiceFeeString.toLowerCase().compareTo("yes") == 0)
                || (displayServiceFeeString.toLowerCase().compareTo("true") == 0));

        String serviceFeeTaxString = parser.getTagValue("ServiceFeeTax", cpl, true);
        // The fee tax is parsed only when DisplayServiceFee is on and the tag is non-empty;
        // malformed text is logged and stored as 0.0. In every other case serviceFeeTax keeps its
        // current value, which wipeout does not reset.
        if (displayServiceFee && serviceFeeTaxString != null && !serviceFeeTaxString.isEmpty()) {
            try {
                serviceFeeTax = Double.valueOf(serviceFeeTaxString);
            } catch (NumberFormatException e) {
                Logger.debug("Malformed service fee tax");
                serviceFeeTax = 0.0;
            }
        }

        // get the employee discount percentage
        String edp = parser.getTagValue("EmployeeDiscountPercentage", cpl, true);

        // find all the categories
        ArrayList<String> categories = parser.getTagValues("Category", cpl, true);

        // get the item types
        String itemTypeSet = parser.getTagValue("ItemTypes", cpl, true);
        ArrayList<String> itemTypesString = parser.getTagValues("ItemType",
                itemTypeSet, true);

        // get the full set of items
        String itemList = parser.getTagValue("ItemList", cpl, true);
        // Item blocks are only collected here. They become ProductItem objects at the end of the
        // method, after every setting has been read.
        ArrayList<String> items = parser.getTagValues("Item", itemList, true);

        String tabsAllowedString = parser.getTagValue("AllowTabs", cpl, true);

        if (tabsAllowedString != null) {
            if (tabsAllowedString.toLowerCase().compareTo("yes") == 0)
                tabsAllowed = true;
            else if (tabsAllowedString.toLowerCase().compareTo("true") == 0)
                tabsAllowed = true;
            else
                tabsAllowed = false;
        } else
            tabsAllowed = false;

        String enableTaxPercentage = parser.getTagValue("EnablePercentageTax", cpl, true);
        // EnablePercentageTax set to yes or true turns isTaxInclusive on and, when PercentageTax
        // is present, sets inclusiveTaxRate. The IsTaxInclusive block further down assigns both
        // fields again in every case, so its outcome is what remains. For example,
        // EnablePercentageTax=yes with no IsTaxInclusive tag ends with false and rate 0.
        if(enableTaxPercentage != null)
        {
            enableTaxPercentage.toUpperCase();

            if(enableTaxPercentage.equalsIgnoreCase("TRUE") || enableTaxPercentage.equalsIgnoreCase("YES"))
            {
                setTaxPercentageEnabled(true);
                String taxPercentage = parser.getTagValue("PercentageTax",cpl, true);
                if(taxPercentage != null)
                    inclusiveTaxRate = Double.parseDouble(taxPercentage);
            }
        }

        String enableCouponString = parser.getTagValue("AddCoupon", cpl, true);
        if (enableCouponString != null) {
            if(enableCouponString.toLowerCase().equals("yes") || enableCouponString.toLowerCase().equals("true"))
                setEnableCoupon(true);
            else
                setEnableCoupon(false);

        } else
            setEnableCoupon(false);

        String fastCashEnabledString = parser.getTagValue("EnableFastCash", cpl, true);

        if (fastCashEnabledString != null) {
            if (fastCashEnabledString.toLowerCase().compareTo("yes") == 0)
                fastCashEnabled = true;
            else if (fastCashEnabledString.toLowerCase().compareTo("true") == 0)
                fastCashEnabled = true;
            else
                fastCashEnabled = false;
        } else
            fastCashEnabled = false;

        String cashEnabledString = parser.getTagValue("CashEnabled", cpl, true);

        // Cash and credit card payments default to enabled when their tags are missing, using the
        // same yes/true rule for explicit values.
        cashEnabled = (cashEnabledString == null) || (cashEnabledString.toLowerCase().equals("yes")) || (cashEnabledString.toLowerCase().equals("true"));

        String creditCardEnableString = parser.getTagValue("CreditCardEnabled", cpl, true);

        creditCardEnabled = (creditCardEnableString == null) || (creditCardEnableString.toLowerCase().equals("yes")) || (creditCardEnableString.toLowerCase().equals("true"));

        // parse the remove and modify codes
        removeCode = parser.getTagValue("RemoveCode", mlString, true);
        modifyCode = parser.getTagValue("ModifyCode", mlString, true);
        // These three codes are searched in the whole file text rather than in the
        // ClientProductList element, so their tags are found even outside it.
        rfidLookupCode = parser.getTagValue("RFIDLookupCode", mlString, true);

        String signedReceiptsString = parser.getTagValue("SignedReceiptsForSwipedCards", cpl, true);

        if (signedReceiptsString != null) {
            if (signedReceiptsString.toLowerCase().compareTo("yes") == 0)
                signedReceiptsforSwipedCards = true;
            else if (signedReceiptsString.toLowerCase().compareTo("true") == 0)
                signedReceiptsforSwipedCards = true;
            else
                signedReceiptsforSwipedCards = false;
        } else
            signedReceiptsforSwipedCards = false;

        String signedReceiptsForRFIDString = parser.getTagValue("SignedReceiptsForRFID", cpl, true);

        if (signedReceiptsForRFIDString != null) {
            if (signedReceiptsForRFIDString.toLowerCase().compareTo("yes") == 0)
                signedReceiptsForRFID = true;
            else if (signedReceiptsForRFIDString.toLowerCase().compareTo("true") == 0)
                signedReceiptsForRFID = true;
            else
                signedReceiptsForRFID = false;
        } else
            signedReceiptsForRFID = false;

        // Receipt text fields are stored exactly as the parser returns them, with no fallback
        // value.
        receiptLogo = parser.getTagValue("ReceiptLogo", cpl, true);
        receiptHeader = parser.getTagValue("ReceiptHeader", cpl, true);
        receiptAddress1 = parser.getTagValue("ReceiptAddress1", cpl, true);
        receiptAddress2 = parser.getTagValue("ReceiptAddress2", cpl, true);
        receiptPhone = parser.getTagValue("ReceiptPhone", cpl, true);
        receiptFooter = parser.getTagValue("ReceiptFooter", cpl, true);

        // Only the first ReceiptOptions block is used. Inside it, Default accepts print, email or
        // no receipt, and PaymentType accepts all, credit, cash, cashless or cash and credit, all
        // case-insensitive. A null or empty value selects NO_RECEIPT and ALL respectively.
        ArrayList<String> rOptions = parser.getTagValues("ReceiptOptions", cpl, true);
        if (rOptions != null) {
            String receiptOptions = rOptions.get(0);

            if (receiptOptions != null) {
                String defaultReceiptMode = parser.getTagValue("Default", receiptOptions, true);
                String paymentTypeString = parser.getTagValue("PaymentType", receiptOptions, true);

                if (defaultReceiptMode == null || defaultReceiptMode.equals("")) {
                    defaultReceipt = DefaultReceipt.NO_RECEIPT;
                } else {
                    // An unrecognized Default value matches no branch and leaves defaultReceipt as
                    // it was before this call, e.g. 'paper' keeps NO_RECEIPT on a first parse.
                    if (defaultReceiptMode.toLowerCase().equals("print"))
                        defaultReceipt = DefaultReceipt.PRINT_RECEIPT;
                    else if (defaultReceiptMode.toLowerCase().equals("email"))
                        defaultReceipt = DefaultReceipt.EMAIL_RECEIPT;
                    else if (defaultReceiptMode.toLowerCase().equals("no receipt"))
                        defaultReceipt = DefaultReceipt.NO_RECEIPT;
                }

                if (paymentTypeString == null || paymentTypeString.equals("")) {
                    paymentType = PaymentType.ALL;
                } else {
                    // An unknown payment type also leaves paymentType unchanged. 'credit' maps to
                    // the CREDIT constant, whose stored value is AUTH_CAPTURE.
                    if (paymentTypeString.toLowerCase().equals("all"))
                        setPaymentType(PaymentType.ALL);
                    else if (paymentTypeString.toLowerCase().equals("credit"))
                        setPaymentType(PaymentType.CREDIT);
                    else if (paymentTypeString.toLowerCase().equals("cash"))
                        setPaymentType(PaymentType.CASH);
                    else if (paymentTypeString.toLowerCase().equals("cashless"))
                        setPaymentType(PaymentType.CASHLESS);
                    else if (paymentTypeString.toLowerCase().equals("cash and credit"))
                        setPaymentType(PaymentType.CASH_CREDIT);
                }
            }
        } else {
            defaultReceipt = DefaultReceipt.NO_RECEIPT;
            paymentType = PaymentType.ALL;
        }

        String cashDrawerOption = parser.getTagValue("OpenCashDrawer", cpl, true);

        if (cashDrawerOption == null || cashDrawerOption.equals("")) {
            openCashDrawer = CashDrawerOptions.NONE;
        } else {
            // Accepts all, cash, credit, none, cashless and cash and credit, case-insensitive.
            // Empty or missing means NONE, and any other text leaves openCashDrawer unchanged.
            if (cashDrawerOption.toLowerCase().equals("all"))
                setOpenCashDrawer(CashDrawerOptions.ALL);
            else if (cashDrawerOption.toLowerCase().equals("cash"))
                setOpenCashDrawer(CashDrawerOptions.CASH);
            else if (cashDrawerOption.toLowerCase().equals("credit"))
                setOpenCashDrawer(CashDrawerOptions.CREDIT);
            else if (cashDrawerOption.toLowerCase().equals("none"))
                setOpenCashDrawer(CashDrawerOptions.NONE);
            else if(cashDrawerOption.toLowerCase().equals("cashless"))
                setOpenCashDrawer(CashDrawerOptions.CASHLESS);
            else if(cashDrawerOption.toLowerCase().equals("cash and credit"))
                setOpenCashDrawer(CashDrawerOptions.CASH_CREDIT);
        }

        ArrayList<String> prOptions = parser.getTagValues("PrintReceiptOptions", cpl, true);
        if (prOptions != null) {
            String printReceiptOptions = prOptions.get(0);

            if (printReceiptOptions != null) {
                String cc = parser.getTagValue("CustomerCopies", printReceiptOptions, true);
                // Copy counts come from the first PrintReceiptOptions block. Empty or missing
                // counts become 0, and non-numeric text makes Integer.parseInt throw
                // NumberFormatException out of this method.
                setCustomerCopies(cc == null || cc.equals("") ? 0 : Integer.parseInt(cc));
                String mc = parser.getTagValue("MerchantCopies", printReceiptOptions, true);
                setMerchantCopies(mc == null || mc.equals("") ? 0 : Integer.parseInt(mc));
            } else {
                customerCopies = 0;
                merchantCopies = 0;
            }
        } else {
            customerCopies = 0;
            merchantCopies = 0;
        }

        // Set the client name
        setName(clientName);

        // Set the employee discount percentage
        setEmployeeDiscountPercentage(edp == null ? 0.0 : Double.valueOf(edp));

        // Card present and card not present login ID and transaction key
        cpLoginID = parser.getTagValue("CardPresentLoginID", cpl, true);
        // Like the receipt text, these credentials have no fallback and may be null when the
        // parser finds nothing.
        cpTransKey = parser.getTagValue("CardPresentTransactionKey", cpl, true);
        cnpLoginID = parser.getTagValue("CardNotPresentLoginID", cpl, true);
        cnpTransKey = parser.getTagValue("CardNotPresentTransactionKey", cpl, true);

        //  Tax inclusive rate
        String isTaxInclusiveString = parser.getTagValue("IsTaxInclusive", cpl, true);
        // This block assigns both tax fields in every branch, so it decides the final
        // inclusive-tax state regardless of EnablePercentageTax. For example, IsTaxInclusive 'Yes'
        // with InclusiveTaxRate '8.25' ends with true and 8.25.
        if (isTaxInclusiveString != null && !isTaxInclusiveString.equals("")) {
            isTaxInclusive = isTaxInclusiveString.toLowerCase().equals("true") ||
                    isTaxInclusiveString.toLowerCase().equals("yes");
        } else {
            isTaxInclusive = false;
        }
        String inclusiveTaxRateString = parser.getTagValue("InclusiveTaxRate", cpl, true);
        if (inclusiveTaxRateString != null && !inclusiveTaxRateString.equals("")) {
            // Non-numeric rate text makes parseDouble throw NumberFormatException, which
            // propagates out of parseFromXMLFile.
            inclusiveTaxRate = Double.parseDouble(inclusiveTaxRateString);
        } else {
            inclusiveTaxRate = 0;
        }

        String emailWhiteLabelReceiptEnabledString = parser.getTagValue("EmailWhiteLabelReceiptEnabled", cpl, true);
        emailWhiteLabelReceiptEnabled = emailWhiteLabelReceiptEnabledString != null &&
                (emailWhiteLabelReceiptEnabledString.toLowerCase().equals("yes")
                        || emailWhiteLabelReceiptEnabledString.toLowerCase().equals("true"));

        // create the products for display
        for (String item : items) {
            // Each Item block becomes a DisplayProduct with counter 0, keyed by
            // ProductItem.getKey(). When two items share a key, only the last one survives.
            ProductItem pi = getProductFromXML(item);

            DisplayProduct displayProduct = new DisplayProduct();
            displayProduct.setCounter(0);
            displayProduct.setProduct(pi);

            productMap.put(pi.getKey(), displayProduct);
        }

        // Categories are built after productMap is complete, and each one receives this object and
        // the context. Any product lookup a category makes through this object therefore sees
        // every parsed item.
        for (String category : categories) {
            ProductCategory pc = new ProductCategory(category, this, context);

            addCategory(pc);
        }
        // A null item type list skips this loop, leaving itemTypes as it was.
        if (itemTypesString != null) {
            for (String itemType : itemTypesString) {
                ItemType type = new ItemType(itemType);

                addItemType(type);
            }
        }
    }

    // extract the relevant data from an item block of XML
    private ProductItem getProductFromXML(String xmlData) {
        // Builds one ProductItem from an Item block. ItemPrice and ItemSKU must be present: a null
        // price makes Double.valueOf throw NullPointerException, and a null SKU fails on
        // toLowerCase. Non-numeric text throws NumberFormatException.
        XMLParser xmlParser = XMLParser.getInstance();

        ProductItem productItem = new ProductItem();

        productItem.setDescription(xmlParser.getTagValue("ItemDescription", xmlData, true));
        productItem.setPrice(Double.valueOf(xmlParser.getTagValue("ItemPrice", xmlData, true)));

        String skuString = xmlParser.getTagValue("ItemSKU", xmlData, true);

        // A SKU of 'custom', in any letter case, is stored as 999. Every other value must parse as
        // a long.
        if (skuString.toLowerCase().equals("custom"))
            productItem.setSKU(999L);
        else
            productItem.setSKU(Long.valueOf(skuString));

        // A missing or empty TaxRate means 0.0; otherwise the rate is parsed with parseDouble. The
        // tag is looked up once per use, up to three times.
        productItem.setTaxRate(xmlParser.getTagValue("TaxRate", xmlData, true) == null
                || xmlParser.getTagValue("TaxRate", xmlData, true).equals("") ? 0.0
                : Double.parseDouble(xmlParser.getTagValue("TaxRate", xmlData, true)));

        String typeString = xmlParser.getTagValue("ItemType", xmlData, true);

        // Items without an ItemType tag get the literal type NOT-SPECIFIED.
        if (typeString != null)
            productItem.setType(typeString);
        else
			productItem.setType("NOT-SPECIFIED");

        return productItem;
    }

    private void addItemType(ItemType type) {
        if (itemTypes == null)
            itemTypes = new ArrayList<ItemType>();

        itemTypes.add(type);
    }

    /**
     * Wipe out this object's internal state, presumably in preparation for
     * loading a new set of categories and products.
     */
    public void wipeout() {
        // reset everything
        tabsAllowed = false;
        // Resets identifiers, codes, RFID and token flags, coupon and tax settings, and empties
        // the collections while keeping the same list and map objects. References returned earlier
        // by getCategories, getItemTypes or getProductMap are emptied too. Fields not touched
        // here, such as cashEnabled, tip settings, receipt options and serviceFeeTax, keep their
        // values until the next parse assigns them.
        signedReceiptsforSwipedCards = false;
        signedReceiptsForRFID = false;
        clientName = null;
        setTableName(null);
        eventApiKey = null;
        eventName = null;
        // getRealTimeMode returns null from here until the next parse.
        realTimeMode = null;
        employeeDiscountPercentage = 0;
        
        removeCode = null;
        modifyCode = null;

        isTaxInclusive = false;
        inclusiveTaxRate = 0;

        rfidLookupCode = null;
        enableRFID = false;
        itemTokenEnabled = false;
        cashTokenEnabled = false;
        enableCoupon = false;

        // parseFromXMLFile appends to categories and itemTypes, so reloading without this call
        // would leave the old entries followed by the new ones. productMap entries would instead
        // be replaced key by key.
        if (categories != null)
            categories.clear();

        if (productMap != null)
            productMap.clear();

        if (itemTypes != null)
            itemTypes.clear();
    }

    /**
     * Return the event name from the product XML.
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Return the event's API key.
     */
    public String getEventApiKey() {
        return eventApiKey;
    }

    public GeneralUtilities.RealTimeMode getRealTimeMode() {
        return realTimeMode;
    }

    public String getRfidLookupCode() {
        return rfidLookupCode;
    }

    public boolean isUsingRFID() {
        // True when any of plain RFID, fast RFID, item tokens, cash tokens or stored-value
        // currency is enabled. isRFIDEnabled reports only the EnableRFID flag.
        return enableRFID || itemTokenEnabled || cashTokenEnabled || storedValueCurrencyEnabled || fastRFIDEnabled;
    }

    public boolean isRFIDEnabled() {
        return enableRFID;
    }

    public boolean isFastRFIDEnabled() { return fastRFIDEnabled;}

    public boolean isItemTokenEnabled() {
        return itemTokenEnabled;
    }

    public boolean isCashTokenEnabled() {
        return cashTokenEnabled;
    }

    public CashTokenFlowType getCashTokenFlowType() {
        return cashTokenFlowType;
    }

    public boolean isStoredValueCurrencyEnabled() {
        return storedValueCurrencyEnabled;
    }

    public boolean isStoredValueCurrencyTipsEnabled() {
        return storedValueCurrencyTipsEnabled;
    }

    public boolean isStoredValuePinEnabled() {
        return storedValuePinEnabled;
    }

    public boolean isStoredValueLocalized() {
        return storedValueLocalized;
    }

    public boolean isBogoPromoEnabled() {
        return bogoPromoEnabled;
    }

    public void setBogoPromoEnabled(boolean bogoPromoEnabled) {
        this.bogoPromoEnabled = bogoPromoEnabled;
    }

    public ArrayList<ItemType> getItemTypes() {
        return itemTypes;
    }

    public boolean displayTips() {
        return displayTips;
    }

    public boolean isChipCardAccepted() {
        return chipCardAccepted;
    }

    public boolean isEmvEnabled() {
        return emvEnabled;
    }

    public TipDisplayType getTipDisplayType() {
        return tipDisplayType;
    }

    public int getTipPercentageFirst() {
        return tipPercentageFirst;
    }

    public int getTipPercentageSecond() {
        return tipPercentageSecond;
    }

    public int getTipPercentageThird() {
        return tipPercentageThird;
    }

    public int getTipButtonAmountFirst() {
        return tipButtonAmountFirst;
    }

    public int getTipButtonAmountSecond() {
        return tipButtonAmountSecond;
    }

    public int getTipButtonAmountThird() {
        return tipButtonAmountThird;
    }

    public boolean displayServiceFee() {
        return displayServiceFee;
    }

    public double getServiceFeeTax() {
        return serviceFeeTax;
    }

    public boolean isEnableCoupon() {
        return enableCoupon;
    }

    public void setEnableCoupon(boolean enableCoupon) {
        this.enableCoupon = enableCoupon;
    }

    public int getCustomerCopies() { return customerCopies; }

    public void setCustomerCopies(int customerCopies) {
        // Accepts any int without range checks. Parse passes the parsed CustomerCopies count, or 0
        // when the tag is empty or missing.
        this.customerCopies = customerCopies;
    }

    public int getMerchantCopies() {
        return merchantCopies;
    }

    public void setMerchantCopies(int merchantCopies) { this.merchantCopies = merchantCopies; }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public CashDrawerOptions getOpenCashDrawer() {
        return openCashDrawer;
    }

    public void setOpenCashDrawer(CashDrawerOptions openCashDrawer) {
        this.openCashDrawer = openCashDrawer;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isTaxPercentageEnabled() {
        // Reads the same field as the inclusive-tax setting, which parse derives from both
        // EnablePercentageTax and IsTaxInclusive.
        return isTaxInclusive;
    }

    public void setTaxPercentageEnabled(boolean isTaxPercentageEnabled) {
        // Overrides the parsed value until the next parse, which always reassigns it, or until
        // wipeout sets it to false.
        this.isTaxInclusive = isTaxPercentageEnabled;
    }

    public double getTaxPercentage() {
        return inclusiveTaxRate;
    }

    public void setTaxPercentage(double taxPercentage) {
        // Overrides the parsed rate until the next parse, which always reassigns it, or until
        // wipeout sets it to 0.
        this.inclusiveTaxRate = taxPercentage;
    }

    public boolean isEmailWhiteLabelReceiptEnabled() {
        return emailWhiteLabelReceiptEnabled;
    }

    public void setEmailWhiteLabelReceiptEnabled(boolean emailWhiteLabelReceiptEnabled) {
        this.emailWhiteLabelReceiptEnabled = emailWhiteLabelReceiptEnabled;
    }

    public Map<String, DisplayProduct> getProductMap() {
        // Returns the live map, not a copy, so changes callers make are seen by getItem and are
        // cleared by wipeout.
        return productMap;
    }
}
