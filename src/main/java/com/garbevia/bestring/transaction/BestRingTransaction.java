/*
 * Holds the full state of one point-of-sale transaction and turns it into a single Transaction XML
 * document. That state covers payment type, tab, coupon and token, amounts, receipt options, RFID
 * data, void details, timestamps and the cash-change breakdown. Callers fill it through setters,
 * then call toXMLString, or getEncryptedXMLString, which encrypts that same XML with
 * ENCRYPTION_KEY_INDEX. The RFID PIN is kept only as ciphertext: setRfidPin encrypts it with the
 * instance's EncryptionUtilities, and getRfidPin and getEncryptedRfidPinAsString read it back.
 * resetId reads deviceInfo, so setDeviceInfo must be called before it.
 */
package com.garbevia.bestring.transaction;

import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.ItemType;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.datamodel.Token;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Mutable bean with no synchronization; each setter overwrites one field, and toXMLString reads
 * them all at the moment it is called.
 */
public class BestRingTransaction {

	/**
	 * Receipt status codes stored in receiptStatus; toXMLString maps each code to a text label,
	 * and since an int field starts at 0, an unset status prints as NONE.
	 */
	public static final int RECEIPT_NONE = 0;
	public static final int RECEIPT_PRINTED = 1;
	public static final int RECEIPT_EMAILED = 2;
	public static final int RECEIPT_EMAIL_ERROR = 3;

	/**
	 * Key index passed to EncryptionUtilities for the PIN's encrypt and decrypt and for the
	 * whole-XML encryption; the PIN's encrypt and decrypt calls must use the same index to read
	 * the stored ciphertext back.
	 */
	private static final int ENCRYPTION_KEY_INDEX = 2;

	/**
	 * Starts true, so the XML says Type CASH unless setCash(false) is called; CREDIT is written
	 * for every non-cash transaction.
	 */
	private boolean cash = true;
	private boolean tab = false;
	private Token token;
	private Coupon coupon;
	private String bogoTokenUID;

	private String eventName;
	private String eventApiKey;
	private String clientCode;

	/**
	 * May stay null; StringBuilder.append then writes the text "null" in RealTime, and the
	 * ON/AUTO-only elements are left out.
	 */
	private GeneralUtilities.RealTimeMode realTimeMode;
	private String authTransactionId;

	/**
	 * Always written to the XML as the literal true or false.
	 */
	private boolean isBatched;

	private String clientName;
	private String clerkID;
	private String cardPresentTransactionKey;
	private String cardPresentLoginID;
	private String cardNotPresentTransactionKey;
	private String cardNotPresentLoginID;
	private String transactionID;
	private String orderID;
	/**
	 * Defaults to 0 and is written into the Version element unchanged.
	 */
	private int version;
	private String transactionType;
	private String originalTransResult;

	private boolean isTaxInclusive;
	private double inclusiveTaxRate;

	/**
	 * Only serialized when realTimeMode is ON or AUTO, written as YES or NO.
	 */
	private boolean isRealTimeTabDeclined;
	/**
	 * force a GW update customer card info;
	 * */
	private boolean updateCCInfo;

	/* transaction details */
	private double subTotal;
	private double tax;
	private double tips;

	/**
	 * Whole-number percentage; when it is 0 or less, none of the four service-fee elements are
	 * written, even if serviceFee itself is nonzero.
	 */
	private int serviceFeePercentage;
	private double serviceFee;

	private double serviceFeeTaxPercentage;
	private double serviceFeeTax;

	private double total;

	/* signature */
	private Signature signature;

	private double changeDue;

	/* transaction result or processed or error message */
	private String transactionResult;

	/**
	 * One of the RECEIPT_ constants; any other value makes toXMLString skip the ReceiptStatus
	 * element entirely.
	 */
	private int receiptStatus;
	private String receiptEmailAddress;
	private String receiptLogo;
	private boolean emailWhiteLabelReceiptEnabled;
	private int customerReceiptCopies;
	private int merchantReceiptCopies;

	/* tab stuff */
	private String tabStatus;
	private String tabName;
	private boolean walkedTab;

	private double employeeDiscountPercentage;

	private String rfidTagID;
	/**
	 * Ciphertext of the PIN; the plain PIN is not stored in any field, and null means no PIN has
	 * been set.
	 */
	private byte[] encryptedRfidPin = null;
	private String rfidGatewayRefID;
	private boolean chargeLoadedFunds;
	/**
	 * Written only when rfidTagID is non-null and this count is above 0.
	 */
	private int storedValueCreditsUsed = 0;

	/* time stamp info */
	private Date cloudArrivalTimeStamp;
	/**
	 * Millisecond values kept as strings; when null, toXMLString writes 0 in their place.
	 */
	private String cloudArrivalUnixTimeStamp;
	private Date transactionProcessedTimeStamp;
	private String transactionProcessedUnixTimeStamp;
	private Date transactionOccuranceTimeStamp;
	/**
	 * Milliseconds; 0, the default, means unset, and the element is then omitted.
	 */
	private long shoppingCartEntryTimestamp;
	private String transactionOccuranceUnixTimeStamp;
	/**
	 * Passed through to tabletCurrentTS as given, with no parsing or formatting.
	 */
	private String tabletCurrentTimeStamp;

	/* device info */
	private double batteryLevel;
	private DeviceInfo deviceInfo;

	/**
	 * Serializes itself; its XML fragment is inserted verbatim after the employee discount.
	 */
	private EncryptedPaymentData epd;
	private ArrayList<ItemType> itemTypes;
	
	/**
	 * Created in the constructor and never replaced, so addSummarizedItems can always append to
	 * it.
	 */
	private ArrayList<ShoppingCartItem> transactionItems;

	/**
	 * Used for the RFID PIN only; getEncryptedXMLString builds its own separate instance.
	 */
	private EncryptionUtilities eu;

	/* void parameters */
	private long voidTimestamp;
	private String voidReason;
	private String voidExceptionStackTrace;

	/* change due */
	private int d$100Count;
	/**
	 * Counts of each bill and coin handed back as change; all ten start at 0 and are always
	 * serialized.
	 */
	private int d$50Count;
	private int d$20Count;
	private int d$10Count;
	private int d$5Count;
	private int d$1Count;
	private int qtrCount;
	private int dimeCount;
	private int nickelCount;
	private int pennyCount;

	/**
	 * Stamps the occurrence time at construction, keeping the Date and its millisecond string in
	 * step so both XML forms agree.
	 */
	public BestRingTransaction() {
		rfidTagID = null;
		cash = true;
		tab = false;
		token = null;
		coupon = null;
		eu = new EncryptionUtilities();

		isBatched = false;
		updateCCInfo = false;
		isRealTimeTabDeclined = false;
		walkedTab = false;

		isTaxInclusive = false;

		this.d$100Count = 0;
		this.d$50Count = 0;
		this.d$20Count = 0;
		this.d$10Count = 0;
		this.d$5Count = 0;
		this.d$1Count = 0;
		this.qtrCount = 0;
		this.dimeCount = 0;
		this.nickelCount = 0;
		this.pennyCount = 0;

		transactionItems = new ArrayList<ShoppingCartItem>();
		// The same Date feeds the string below, so the two occurrence fields describe one instant.
		transactionOccuranceTimeStamp = new Date();
		transactionOccuranceUnixTimeStamp = String
				.valueOf(transactionOccuranceTimeStamp.getTime());
	}

	/**
	 * Refreshes the occurrence time and rebuilds transactionID as clientCode-serial-millis. For
	 * example, code C1, serial S9 and time 1000 give C1-S9-1000. The id uses the parameter, not
	 * the clientCode field, and leaves that field unchanged. A null deviceInfo throws
	 * NullPointerException here.
	 */
	public void resetId(String clientCode) {

		this.transactionOccuranceTimeStamp = new Date();
		this.transactionOccuranceUnixTimeStamp = String
				.valueOf(transactionOccuranceTimeStamp.getTime());
		// update transaction id
		this.transactionID = clientCode + "-" + deviceInfo.getSerialNumber()
				+ "-" + transactionOccuranceTimeStamp.getTime();

	}

	public boolean isCash() {
		return cash;
	}

	public void setCash(boolean cash) {
		this.cash = cash;
	}

	public boolean isTab() {
		return tab;
	}

	public void setTab(boolean tab) {
		this.tab = tab;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String code) {
		this.clientCode = code;
	}

	public String getClerkID() {
		return clerkID;
	}

	public void setClerkID(String clerkID) {
		this.clerkID = clerkID;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setEventName(String value) {
		eventName = value;
	}

	public String getEventName() {
		return eventName;
	}

	public void setCardPresentLoginID(String cardPresentLoginID) {
		this.cardPresentLoginID = cardPresentLoginID;
	}

	public void setCardPresentTransactionKey(String cardPresentTransactionKey) {
		this.cardPresentTransactionKey = cardPresentTransactionKey;
	}

	public void setCardNotPresentLoginID(String cardNotPresentLoginID) {
		this.cardNotPresentLoginID = cardNotPresentLoginID;
	}

	public void setCardNotPresentTransactionKey(
			String cardNotPresentTransactionKey) {
		this.cardNotPresentTransactionKey = cardNotPresentTransactionKey;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public void setTransactionResult(String transactionResult) {
		this.transactionResult = transactionResult;
	}

	public void setReceiptStatus(int receiptStatus) {
		this.receiptStatus = receiptStatus;
	}

	public void setReceiptAddress(String addr) {
		this.receiptEmailAddress = addr;
	}

	public String getReceiptAddress() {
		return this.receiptEmailAddress;
	}

	public void setBatteryLevel(double batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void setEmployeeDiscountPercentage(double employeeDiscountPercentage) {
		this.employeeDiscountPercentage = employeeDiscountPercentage;
	}

	public EncryptedPaymentData getEpd() {
		return epd;
	}

	public void setEpd(EncryptedPaymentData epd) {
		this.epd = epd;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public double getTips() {
		return tips;
	}

	public void setTips(double value) {
		tips = value;
	}

	public int getServiceFeePercentage() {
		return serviceFeePercentage;
	}

	public void setServiceFeePercentage(int serviceFeePercentage) {
		this.serviceFeePercentage = serviceFeePercentage;
	}

	public double getServiceFee() {
		return serviceFee;
	}

	public void setServiceFee(double serviceFee) {
		this.serviceFee = serviceFee;
	}

	public void setServiceFeeTaxPercentage(double serviceFeeTaxPercentage) {
		this.serviceFeeTaxPercentage = serviceFeeTaxPercentage;
	}

	public void setServiceFeeTax(double serviceFeeTax) {
		this.serviceFeeTax = serviceFeeTax;
	}

	public double getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(double subTotal) {
		this.subTotal = subTotal;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public String getTabStatus() {
		return tabStatus;
	}

	public void setTabStatus(String tStatus) {
		tabStatus = tStatus;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tName) {
		tabName = tName;
	}

	public void setTax(double tax) {
		this.tax = tax;
	}

	public double getTax() {
		return this.tax;
	}

	public Date getTransactionOccuranceTimeStamp() {
		return transactionOccuranceTimeStamp;
	}



	/**
	 * Works by substring test on the stored result text: null gives false, and any text containing
	 * APPROVED or CASH gives true. For example, a result of "APPROVED 1234" counts as success.
	 */
	public boolean wasProcessedSuccessfully() {

		boolean success = false;
		
		if (transactionResult != null) {

			if (transactionResult.contains("APPROVED")) {

				success = true;

			} else if (transactionResult.contains("CASH")) {

				success = true;
			}

		}
		return success;
	}

	/**
	 * adds the summarized shopping cart items to the list.
	 * **/
	public void addSummarizedItems(List<ShoppingCartItem> piSummaryList) {
		// Appends every element in order with no check for duplicates; the same item added twice
		// is serialized twice, and a null list throws NullPointerException from ArrayList.addAll.
		transactionItems.addAll(piSummaryList);
	}

	/**
	 * Returns the live internal list, so callers that add or remove items change what toXMLString
	 * will write.
	 */
	public ArrayList<ShoppingCartItem> getItems() {

		return this.transactionItems;
	}

	public int getVersion() {
		return this.version;
	}

	public void setD$100Count(int d$100Count) {
		this.d$100Count = d$100Count;
	}

	public void setD$50Count(int d$50Count) {
		this.d$50Count = d$50Count;
	}

	public void setD$20Count(int d$20Count) {
		this.d$20Count = d$20Count;
	}

	public void setD$10Count(int d$10Count) {
		this.d$10Count = d$10Count;
	}

	public void setD$5Count(int d$5Count) {
		this.d$5Count = d$5Count;
	}

	public void setD$1Count(int d$1Count) {
		this.d$1Count = d$1Count;
	}

	public void setQtrCount(int count) {
		this.qtrCount = count;
	}

	public void setDimeCount(int count) {
		this.dimeCount = count;
	}

	public void setNickelCount(int count) {
		this.nickelCount = count;
	}

	public void setPennyCount(int count) {
		this.pennyCount = count;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Builds the XML by appending one element per field in a fixed order; optional fields are left
	 * out when null, or when zero where a test is shown. Only voidReason, receiptEmailAddress and
	 * tabName go through escapeXml; every other value is appended exactly as stored. Null strings
	 * without a guard, such as transactionID or clerkID, appear as the text null.
	 */
	public String toXMLString() {

		StringBuilder sb = new StringBuilder();
		sb.append("<Transaction>\n");
		sb.append("<Version>").append(version).append("</Version>\n");
		sb.append("<TransactionID>").append(transactionID)
				.append("</TransactionID>\n");

		sb.append("<ClientCode>").append(clientCode).append("</ClientCode>\n");
		sb.append("<ClientName>").append(clientName).append("</ClientName>\n");

		if (eventName != null) {
			sb.append("<Event>").append(eventName).append("</Event>\n");
		}

		if (eventApiKey != null) {
			sb.append("<EventApiKey>").append(eventApiKey)
					.append("</EventApiKey>\n");
		}
		sb.append("<RealTime>").append(realTimeMode).append("</RealTime>\n");

		// Comparing from the enum constant side keeps a null realTimeMode from throwing; null
		// simply skips this block.
		if (GeneralUtilities.RealTimeMode.ON.equals(realTimeMode)
				|| GeneralUtilities.RealTimeMode.AUTO.equals(realTimeMode)) {

			if (authTransactionId != null) {

				sb.append("<AuthTransactionId>").append(authTransactionId)
						.append("</AuthTransactionId>\n");

			}

			if (this.isRealTimeTabDeclined) {
				sb.append("<isRealTimeTabDeclined>YES</isRealTimeTabDeclined>");

			} else {
				sb.append("<isRealTimeTabDeclined>NO</isRealTimeTabDeclined>");
			}

			sb.append("<originalTransResult>").append(originalTransResult)
					.append("</originalTransResult>");

		}

		if (updateCCInfo) {

			sb.append("<UpdateCCInfo>YES</UpdateCCInfo>\n");

		} else {
			sb.append("<UpdateCCInfo>NO</UpdateCCInfo>\n");
		}

		if (transactionType != null) {

			sb.append("<TransactionType>").append(transactionType)
					.append("</TransactionType>\n");

		}
		sb.append("<ClerkID>").append(clerkID).append("</ClerkID>\n");
		if (orderID != null) {
			sb.append("<OrderID>").append(orderID).append("</OrderID>\n");
		}

		// A transaction not yet sent to processing has no result, so the placeholder NOT SUBMITTED
		// is written instead.
		if (transactionResult != null) {
			sb.append("<TransactionResult>").append(transactionResult)
					.append("</TransactionResult>\n");
		} else {
			sb.append(
					"<TransactionResult>NOT SUBMITTED</TransactionResult>\n");
		}

		if (this.voidTimestamp > 0) {

			sb.append("<VoidTimestamp>").append(voidTimestamp)
					.append("</VoidTimestamp>\n");
		}
		if (this.voidReason != null) {

			sb.append("<VoidReason>").append(escapeXml(voidReason))
					.append("</VoidReason>\n");
		}

		// Wrapped in CDATA so stack-trace text with angle brackets or ampersands can be written
		// without escaping.
		if (voidExceptionStackTrace != null) {
			sb.append("<VoidExceptionStackTrace><![CDATA[")
					.append(voidExceptionStackTrace)
					.append("]]></VoidExceptionStackTrace>\n");
		}

		if (cash) {
			sb.append("<Type>CASH</Type>\n");
		} else {
			sb.append("<Type>CREDIT</Type>\n");
		}

		// Stored-value credits are tied to the RFID tag and are only reported inside this branch.
		if (rfidTagID != null) {
			sb.append("<RFIDTAG>").append(rfidTagID).append("</RFIDTAG>\n");
			if (this.storedValueCreditsUsed > 0) {

				sb.append("<StoredValueCreditsUsed>")
						.append(storedValueCreditsUsed)
						.append("</StoredValueCreditsUsed>\n");
			}
		}

		// Writes an empty marker element; its presence alone carries the flag.
		if (this.chargeLoadedFunds) {

			sb.append("<RFIDLOADEDFUNDS></RFIDLOADEDFUNDS>");
		}

		if (rfidGatewayRefID != null) {
			sb.append("<RFIDGATEWAYREFID>").append(rfidGatewayRefID)
					.append("</RFIDGATEWAYREFID>\n");

		}

		// Null when no PIN was set, so RFIDPIN appears only after setRfidPin received a non-null
		// value.
		String encryptedPin = this.getEncryptedRfidPinAsString();

		if (encryptedPin != null) {
			sb.append("<RFIDPIN>").append(encryptedPin).append("</RFIDPIN>\n");
		}

		if (cardPresentLoginID != null) {
			sb.append("<CardPresentLoginID>").append(cardPresentLoginID)
					.append("</CardPresentLoginID>\n");
		}
		if (cardPresentTransactionKey != null) {
			sb.append("<CardPresentTransactionKey>")
					.append(cardPresentTransactionKey)
					.append("</CardPresentTransactionKey>\n");
		}
		if (cardNotPresentLoginID != null) {
			sb.append("<CardNotPresentLoginID>").append(cardNotPresentLoginID)
					.append("</CardNotPresentLoginID>\n");
		}
		if (cardNotPresentTransactionKey != null) {
			sb.append("<CardNotPresentTransactionKey>")
					.append(cardNotPresentTransactionKey)
					.append("</CardNotPresentTransactionKey>\n");
		}

		sb.append("<isBatched>").append(isBatched).append("</isBatched>\n");

		// No default branch, so an unknown status code produces no ReceiptStatus element.
		switch (receiptStatus) {
		case RECEIPT_NONE:
			sb.append("<ReceiptStatus>NONE</ReceiptStatus>\n");
			break;
		case RECEIPT_PRINTED:
			sb.append("<ReceiptStatus>PRINTED</ReceiptStatus>\n");
			break;
		case RECEIPT_EMAILED:
			sb.append("<ReceiptStatus>EMAILED</ReceiptStatus>\n");
			break;
		case RECEIPT_EMAIL_ERROR:
			sb.append("<ReceiptStatus>EMAIL ERROR</ReceiptStatus>\n");
			break;
		}

		if (receiptEmailAddress != null) {
			sb.append("<ReceiptEmailAddress>").append(escapeXml(receiptEmailAddress))
					.append("</ReceiptEmailAddress>\n");
		}
		if (emailWhiteLabelReceiptEnabled) {
			sb.append(
					"<EmailWhiteLabelReceiptEnabled>true</EmailWhiteLabelReceiptEnabled>\n");
		}

		if (this.receiptLogo != null) {

			sb.append("<ReceiptLogo>").append(this.receiptLogo)
					.append("</ReceiptLogo>\n");

		}

		if (tab) {
			sb.append("<Tab>YES</Tab>\n");
		} else {
			sb.append("<Tab>NO</Tab>\n");

		}

		if (tabStatus != null) {
			sb.append("<TabStatus>").append(tabStatus).append("</TabStatus>\n");
		}
		if (tabName != null) {
			sb.append("<TabName>").append(escapeXml(tabName)).append("</TabName>\n");
		}

		String walkedTabString;
		if (this.walkedTab) {
			walkedTabString = "YES";
		} else {
			walkedTabString = "NO";
		}
		sb.append("<WalkedTab>").append(walkedTabString).append("</WalkedTab>");

		sb.append("<BatteryLevel>").append(batteryLevel)
				.append("</BatteryLevel>\n");

		sb.append("<EmployeeDiscountPercentage>")
				.append(employeeDiscountPercentage)
				.append("</EmployeeDiscountPercentage>\n");

		if (epd != null) {
			sb.append(epd.toXMLString());
		}

		if (deviceInfo != null) {

			sb.append(deviceInfo.toXMLString());
		}

		// Null item types mean no ItemTypes wrapper at all, while an empty list gives an empty
		// wrapper.
		if (itemTypes != null) {
			sb.append("<ItemTypes>\n");
			for (ItemType type : itemTypes) {
				sb.append(type.toXMLString());
			}
			sb.append("</ItemTypes>\n");

		}

		if (transactionItems != null) {
			sb.append("<TransactionItems>\n");
			// Each item renders its own XML, followed by a newline.
			for (ShoppingCartItem pi : transactionItems) {
				sb.append(pi.toXMLString()).append("\n");
			}
			sb.append("</TransactionItems>\n");

		}

		sb.append("<Tips>").append(tips).append("</Tips>\n");

		// All four service-fee fields are gated on the percentage alone, as noted on the field.
		if (this.serviceFeePercentage > 0) {

			sb.append("<ServiceFeePercentage>")
					.append(serviceFeePercentage)
					.append("</ServiceFeePercentage>\n");

			sb.append("<ServiceFee>").append(this.serviceFee)
					.append("</ServiceFee>\n");

			sb.append("<ServiceFeeTaxPercentage>")
					.append(serviceFeeTaxPercentage)
					.append("</ServiceFeeTaxPercentage>\n");
			sb.append("<ServiceFeeTax>").append(this.serviceFeeTax)
					.append("</ServiceFeeTax>\n");

		}

		sb.append("<Tax>").append(tax).append("</Tax>\n");
		sb.append("<SubTotal>").append(subTotal).append("</SubTotal>\n");

		// Only the coupon's name and amount are serialized.
		if (coupon != null) {
			sb.append("<Coupon>\n");
			sb.append("<Name>").append(coupon.getName()).append("</Name>\n");
			sb.append("<Amount>").append(coupon.getAmount())
					.append("</Amount>\n");
			sb.append("</Coupon>\n");
		}

		if (token != null) {

			sb.append("<Token>\n").append("<UID>").append(token.getUid())
					.append("</UID>\n").append("<Amount>")
					.append(token.getAmount()).append("</Amount>")
					.append("<Count>").append(token.getCount())
					.append("</Count>").append("</Token>\n");

		}

		if (this.bogoTokenUID != null) {
			sb.append("<BogoTokenUID>").append(this.bogoTokenUID)
					.append("</BogoTokenUID>");
		}

		// Tax inclusive adds the rate element; when false, neither element is written.
		if (isTaxInclusive) {
			sb.append("<IsTaxInclusive>YES</IsTaxInclusive>\n");
			sb.append("<InclusiveTaxRate>")
					.append(this.inclusiveTaxRate)
					.append("</InclusiveTaxRate>\n");
		}

		sb.append("<Total>").append(total).append("</Total>\n");

		if (signature != null) {

			sb.append("<Signature>")
					.append(signature.getImageEncodedBase64())
					.append("</Signature>\n");
		}

		// Full date-time style in the JVM's default locale and time zone, so the human-readable
		// stamps vary with device settings; the unix stamps do not.
		DateFormat formatter = DateFormat.getDateTimeInstance(
				DateFormat.FULL, DateFormat.FULL);

		if (shoppingCartEntryTimestamp > 0) {
			sb.append("<ShoppingCartEntryUnixTimeStamp>")
					.append(shoppingCartEntryTimestamp)
					.append("</ShoppingCartEntryUnixTimeStamp>\n");
		}

		// The three unix stamps below fall back to the literal 0 when unset, so each element is
		// always present.
		if (transactionOccuranceUnixTimeStamp != null) {
			sb.append("<TransactionOccuranceUnixTimeStamp>")
					.append(transactionOccuranceUnixTimeStamp)
					.append("</TransactionOccuranceUnixTimeStamp>\n");
		} else {
			sb.append(
					"<TransactionOccuranceUnixTimeStamp>0</TransactionOccuranceUnixTimeStamp>\n");
		}

		if (transactionProcessedUnixTimeStamp != null) {
			sb.append("<TransactionProcessedUnixTimeStamp>")
					.append(transactionProcessedUnixTimeStamp)
					.append("</TransactionProcessedUnixTimeStamp>\n");
		} else {
			sb.append(
					"<TransactionProcessedUnixTimeStamp>0</TransactionProcessedUnixTimeStamp>\n");
		}

		if (cloudArrivalUnixTimeStamp != null) {
			sb.append("<CloudArrivalUnixTimeStamp>")
					.append(cloudArrivalUnixTimeStamp)
					.append("</CloudArrivalUnixTimeStamp>\n");
		} else {
			sb.append(
					"<CloudArrivalUnixTimeStamp>0</CloudArrivalUnixTimeStamp>\n");
		}

		// Date-form stamps are formatted with the formatter above; a null Date writes 0 instead.
		if (transactionOccuranceTimeStamp != null) {
			sb.append("<TransactionOccuranceTimeStamp>")
					.append(formatter
							.format(transactionOccuranceTimeStamp))
					.append("</TransactionOccuranceTimeStamp>\n");
		} else {
			sb.append(
					"<TransactionOccuranceTimeStamp>0</TransactionOccuranceTimeStamp>\n");
		}

		if (transactionProcessedTimeStamp != null) {
			sb.append("<TransactionProcessedTimeStamp>")
					.append(formatter
							.format(transactionProcessedTimeStamp))
					.append("</TransactionProcessedTimeStamp>\n");
		} else {
			sb.append(
					"<TransactionProcessedTimeStamp>0</TransactionProcessedTimeStamp>\n");
		}

		if (cloudArrivalTimeStamp != null) {
			sb.append("<CloudArrivalTimeStamp>")
					.append(formatter.format(cloudArrivalTimeStamp))
					.append("</CloudArrivalTimeStamp>\n");
		} else {
			sb.append(
					"<CloudArrivalTimeStamp>0</CloudArrivalTimeStamp>\n");
		}

		// change due
		sb.append("<d$100Count>").append(d$100Count).append("</d$100Count>\n");
		sb.append("<d$50Count>").append(d$50Count).append("</d$50Count>\n");
		sb.append("<d$20Count>").append(d$20Count).append("</d$20Count>\n");
		sb.append("<d$10Count>").append(d$10Count).append("</d$10Count>\n");
		sb.append("<d$5Count>").append(d$5Count).append("</d$5Count>\n");
		sb.append("<d$1Count>").append(d$1Count).append("</d$1Count>\n");

		sb.append("<qtrCount>").append(qtrCount).append("</qtrCount>\n");
		sb.append("<dimeCount>").append(dimeCount).append("</dimeCount>\n");
		sb.append("<nickelCount>").append(nickelCount)
				.append("</nickelCount>\n");
		sb.append("<pennyCount>").append(pennyCount).append("</pennyCount>\n");

		if (this.tabletCurrentTimeStamp != null) {
			sb.append("<tabletCurrentTS>").append(tabletCurrentTimeStamp)
					.append("</tabletCurrentTS>\n");
		}

		sb.append("</Transaction>\n\n");

		return sb.toString();
	}

	public String getRFIDTagID() {
		return rfidTagID;
	}

	public void setRFIDTag(String tagId) {
		this.rfidTagID = tagId;
	}

	/**
	 * Decrypts the stored ciphertext with ENCRYPTION_KEY_INDEX and decodes it as UTF-8. It returns
	 * null when no PIN is set. If the charset lookup throws, it logs and returns the four-letter
	 * string NULL rather than null. Exceptions raised by decrypt itself are not caught here.
	 */
	public String getRfidPin() {

		String result = null;

		try {

			if (encryptedRfidPin != null) {

				byte[] decrypted = eu.decrypt(encryptedRfidPin,
						ENCRYPTION_KEY_INDEX);

				result = new String(decrypted, "UTF8");
			}
		} catch (UnsupportedEncodingException e) {
			Logger.errorNotify(e);

			result = "NULL";
		}

		return result;
	}

	/**
	 * Encodes the PIN as UTF-8 and encrypts it; a null pin leaves any earlier ciphertext in place
	 * rather than clearing it.
	 */
	public void setRfidPin(String pin) throws UnsupportedEncodingException {

		if (pin != null) {
			this.encryptedRfidPin = eu.encrypt(pin.getBytes("UTF8"),
					ENCRYPTION_KEY_INDEX);
		}
	}

	/**
	 * Converts the raw ciphertext bytes to text with GeneralUtilities for embedding in RFIDPIN;
	 * null when no PIN is stored.
	 */
	public String getEncryptedRfidPinAsString() {

		String eString = null;

		if (encryptedRfidPin != null) {

			eString = GeneralUtilities.byteArrayToString(encryptedRfidPin);

		}

		return eString;

	}


	/**
	 * Sets the number of stored value credits used by this transaction.
	 * */
	public void setSVItemTokensUsed(int storedValueCreditsUsed) {

		// The setter name differs from the field and its getter, but all three refer to the same
		// count.
		this.storedValueCreditsUsed = storedValueCreditsUsed;

	}


	public int getStoredValueCreditsUsed() {
		return storedValueCreditsUsed;
	}

	public void setEventApiKey(String eventApiKey) {
		this.eventApiKey = eventApiKey;

	}

	public GeneralUtilities.RealTimeMode getRealTimeMode() {
		return realTimeMode;
	}

	public void setRealTimeMode(GeneralUtilities.RealTimeMode value) {
		realTimeMode = value;
	}

	public void setReceiptLogo(String receiptLogo) {

		this.receiptLogo = receiptLogo;
	}

	public void setItemTypes(ArrayList<ItemType> itemTypes) {
		this.itemTypes = itemTypes;
	}

	public String getTransactionType() {
		return this.transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public void setUpdateCCInfo(boolean updateCCInfo) {
		this.updateCCInfo = updateCCInfo;
	}

	public void setRealTimeTabDeclined(boolean isRealTimeTabDeclined) {
		this.isRealTimeTabDeclined = isRealTimeTabDeclined;
	}

	public void setTabletCurrentTimeStamp(String tabletCurrentTimeStamp) {
		this.tabletCurrentTimeStamp = tabletCurrentTimeStamp;
	}

	public void setOriginalTransResult(String originalTransResult) {
		this.originalTransResult = originalTransResult;
	}

	public void setWalkedTab(boolean walkedTab) {
		this.walkedTab = walkedTab;

	}

	public Coupon getCoupon() {
		return this.coupon;
	}

	public void setCoupon(Coupon c) {
		this.coupon = c;
	}

	/**
	 * Keeps the first coupon; later calls are ignored while one is set. Use setCoupon to replace
	 * it or to clear it with null.
	 */
	public void addCoupon(Coupon coupon) {
		if (this.coupon == null) {
			this.coupon = coupon;
		}
	}

	public boolean hasCoupon() {
		boolean result = false;
		if (coupon != null) {

			result = true;
		}

		return result;

	}

	public Token getToken() {
		return this.token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	public String getBogoTokenUID() {
		return bogoTokenUID;
	}

	public void setBogoTokenUID(String bogoTokenUID) {
		this.bogoTokenUID = bogoTokenUID;
	}

	public Signature getSignature() {
		return signature;
	}

	public void setSignature(Signature signature) {
		this.signature = signature;
	}

	public void setChangeDue(double changeDue) {
		this.changeDue = changeDue;
	}

	public double getChangeDue() {
		return this.changeDue;
	}

	public int getCustomerReceiptCopies() {
		return this.customerReceiptCopies;
	}

	public int getMerchantReceiptCopies() {
		return this.merchantReceiptCopies;
	}

	public void setMerchantReceiptCopies(int merchantReceiptCopies) {
		this.merchantReceiptCopies = merchantReceiptCopies;
	}

	public void setCustomerReceiptCopies(int customerReceiptCopies) {
		this.customerReceiptCopies = customerReceiptCopies;
	}

	public void setInclusiveTaxRate(double taxPercentage) {
		this.inclusiveTaxRate = taxPercentage;
	}

	public void setTaxInclusive(boolean isTaxInclusive) {
		this.isTaxInclusive = isTaxInclusive;
	}

	/**
	 * Serializes the current state first, so the encrypted payload is only as current as the
	 * fields at call time. A fresh local EncryptionUtilities shadows the field, and it uses the
	 * same key index as the PIN.
	 */
	public String getEncryptedXMLString() {
		String data = this.toXMLString();
		EncryptionUtilities eu = new EncryptionUtilities();
		data = eu.encrypt(data, BestRingTransaction.ENCRYPTION_KEY_INDEX);

		return data;
	}

	public boolean isChargeLoadedFunds() {
		return chargeLoadedFunds;
	}

	public void setChargeLoadedFunds(boolean chargeLoadedFunds) {
		this.chargeLoadedFunds = chargeLoadedFunds;
	}

	public boolean isEmailWhiteLabelReceiptEnabled() {
		return emailWhiteLabelReceiptEnabled;
	}

	public void setEmailWhiteLabelReceiptEnabled(
			boolean emailWhiteLabelReceiptEnabled) {
		this.emailWhiteLabelReceiptEnabled = emailWhiteLabelReceiptEnabled;
	}

	public void setVoidTimestamp(long voidTimestamp) {
		this.voidTimestamp = voidTimestamp;
	}

	public void setVoidReason(String voidReason) {
		this.voidReason = voidReason;
	}

	public void setVoidExceptionStackTrace(String voidExceptionStackTrace) {
		this.voidExceptionStackTrace = voidExceptionStackTrace;
	}

	public long getShoppingCartEntryTimestamp() {
		return shoppingCartEntryTimestamp;
	}

	public void setShoppingCartEntryTimestamp(long shoppingCartEntryTimestamp) {
		this.shoppingCartEntryTimestamp = shoppingCartEntryTimestamp;
	}

	/**
	 * Replaces the ampersand first so the entities added by the later replacements are not escaped
	 * twice; for example, A<B & C becomes A&lt;B &amp; C. Quotes are left as they are, and a null
	 * argument throws NullPointerException, so callers check for null beforehand.
	 */
	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

}
