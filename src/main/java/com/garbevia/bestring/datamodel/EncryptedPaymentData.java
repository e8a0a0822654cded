/*
 * Holds one payment card's data, keeping the card number, names, expiration, e-mail and raw swipe
 * as byte arrays from EncryptionUtilities.encrypt and decrypting them only on demand in the
 * getters. A raw magnetic-stripe string goes through validatePaymentString to pick a track and
 * then through processPaymentData, which relies on processNumberData, validateCardType and
 * processServiceCode to set the card type and flags. Other constructors build the same state from
 * typed-in fields or from EmvSwipeData. toXMLString and parseFromXMLString carry the encrypted
 * values and reader fields in and out of XML tags. Checks such as canUsePaymentData and
 * unusableCard combine the parsed flags with decrypted values, and pciComply strips the stored
 * data down.
 */
package com.garbevia.bestring.datamodel;

import android.util.Log;

import com.garbevia.bestring.enums.DateValidation;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.XMLParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * <code>EncryptedPaymentData</code>
 *
 * The <code>EncryptedPaymentData</code> class encapsulates the raw magnetic
 * stripe data from a credit card swipe into a data object.  The raw data is then
 * stored in the object as two seperate pieces of data, Track One and Track Two.
 * It is up to the <code>EncryptedPaymentData</code> object to parse the seperate
 * tracks into their component pieces like card number, expiration date, cardholder
 * name, country code, and so forth.
 * <p>
 * The <code>EncryptedPaymentData</code> object has methods for extracting the
 * different data elements from the track data.
 * </p>
 */

public class EncryptedPaymentData
{    
    /**
     * Card type tags that validateCardType stores in cardType; processNumberData compares against
     * them to enforce a length per type, and toXMLString writes the chosen tag into the CardType
     * element.
     */
    public static final String VISA_CARD = "visa";
    public static final String AMEX_CARD = "amex";
    public static final String MASTER_CARD = "mc";
    public static final String DISCOVER_CARD = "discover";
    private static final String TAG = EncryptedPaymentData.class.getName();    
    /**
     * The whole raw swipe, including both tracks, encrypted. Only the swipe constructor and
     * parseFromXMLString set it, and pciComply clears it; whether it is null selects the branch in
     * canUsePaymentData and whether toXMLString can write RawCardData.
     */
    private byte[] encryptedFullPaymentString = null; 
    private byte[] encryptedFirstName = null;
    private byte[] encryptedLastName = null;
    /**
     * Full card number once parsing succeeds, or the reader's masked PAN for EMV data; after
     * pciComply it holds only the last four digits. getNumber, getDisplayNumber, getFirstSix,
     * getLastFour and isTestNumber all decrypt this field.
     */
    private byte[] encryptedNumber = null;
    /**
     * A separate encrypted copy of the last four digits, written to XML as LastFour; getLastFour
     * does not read it and derives its value from encryptedNumber instead.
     */
    private byte[] encryptedLastFour = null;
    /**
     * Expiration as plain text before encryption: YYMM from a track, year followed by month from
     * the manual constructor, or the reader's expiry string. The expiration getters split only 4-
     * or 6-character values.
     */
    private byte[] encryptedExpiration = null;
    private byte[] encryptedEmailAddress = null;
    private String cardType = null;
    private String countryCode = null;
    private String authorizationCode = null;
    /**
     * Three-digit service code as an int; 0 means none was parsed, and toXMLString leaves out the
     * ServiceCode element unless the value is positive.
     */
    private int serviceCode = 0;
    /**
     * Set by validatePaymentString when track one contains "%B", and by the manual and EMV
     * constructors; track-one parsing in processPaymentData runs only when it is true, and
     * canUsePaymentData requires it.
     */
    private boolean bankCard = false;
    /**
     * True while full card data from a read is held; toXMLString writes the raw data elements only
     * when it is set, and pciComply turns it off.
     */
    private boolean cardPresent = false;
    /**
     * When true, track-one parsing treats the two characters after the first '^' as a country code
     * and skips one more character before the name.
     */
    private boolean hasCountryCode = false;
    private boolean pinRequired = false;
    /**
     * These five flags are set, never cleared, by processServiceCode from the service code digits;
     * unusableCard reads ATMCard, pinRequired and testCard.
     */
    private boolean chipCard = false;
    private boolean ATMCard = false;
    private boolean testCard = false;
    private boolean noCash = false;
    private boolean cashOnly = false;
    private boolean goodData = false;
    /**
     * Result of the Luhn check run by processNumberData; canUsePaymentData requires it to be true.
     */
    private boolean validCardNumber = false;
    /**
     * Set by pciComply or by a PCICompliant tag of YES or TRUE in parsed XML; pciComply uses it so
     * the card number is cut down to four digits only once.
     */
    private boolean pciCompliant = false;
    private boolean isTempCard = false;
    /**
     * Null until a track is accepted, so goodCardRead is simply a null test on this field.
     */
    private Tracks validTrack;
    /**
     * Each constructor creates its own instance; every encrypt and decrypt call in the class goes
     * through it with the same second argument, so data encrypted here is read back by the same
     * calls.
     */
    private EncryptionUtilities eu = null;
    private FCSLogger logger = null;

    //variables for reader encryption.

    private String ksn;
    /**
     * Encrypted tracks and their key serial number from the reader, copied from EmvSwipeData and
     * written to XML only when ksn is not null.
     */
    private String encTrack1;
    private String encTrack2;
    /**
     * The EmvSwipeData object serialized with Gson and encrypted as a string; toXMLString writes
     * it as RawEncryptedReadJson only when no raw swipe string exists.
     */
    private String encRawDataJson;

    //variables for EMV reader
    private String emvData;        //emv data
    private String emvKsn;            //ksn for emv data
    private String emvType;        //emv type
    private String panCaptureMethod;    //how card was read

    /**
     * Set by processServiceCode when the second service code digit is 4.
     */
    private boolean onlineValidationRequired = false;

    //enum to track which track is the valid one.
    enum Tracks {TRACK_ONE, TRACK_TWO}

    /**
     * Constructs an EncryptedPaymentData object from the raw MS string.
     *
     * <p>
     * Track one has the form
     * <code>%B&lt;card number&gt;^&lt;LAST/FIRST M&gt;^&lt;YYMM&gt;&lt;service code&gt;&lt;discretionary data&gt;?</code>
     * and track two has the form
     * <code>;&lt;card number&gt;=&lt;YYMM&gt;&lt;service code&gt;&lt;discretionary data&gt;?</code>.
     * An unreadable track is reported as <code>%E?</code> or <code>;E?</code>.
     * </p>
     *
     * <p>
     * Track one is used when it holds two '^' separators, otherwise track two
     * is used.  The chosen track is parsed into its basic components such as
     * Number, Expiration, Name and Service Code.
     * </p>
     *
     * @param paymentString the raw magnetic stripe data
     */

    public EncryptedPaymentData(String paymentString)
    {
        // The logger is fetched before anything else because later steps report their failures
        // through it.
        logger = FCSLogger.getInstance();
        logger.method_entry_trace();
        eu = new EncryptionUtilities();
        // Besides returning the chosen track's text or null, validatePaymentString sets validTrack
        // and bankCard, which the next check and processPaymentData depend on.
        String trackToUse = validatePaymentString(paymentString);

        // When neither track was accepted nothing is encrypted or parsed, so every getter returns
        // its null or default value.
        if(!goodCardRead())
            cardPresent = false;
        else
        {
            try{
                // The entire input, not only the chosen track, is encrypted before parsing so
                // getRawCardData can return it later; if encoding fails the field stays null,
                // which moves canUsePaymentData onto its other branch.
                encryptedFullPaymentString = eu.encrypt(paymentString.getBytes("UTF8"),1);
            }
            catch(UnsupportedEncodingException uee)
            {
                logger.error("","Could not encrypt the raw card data");
            }

            // Only the selected track is parsed; data in the other track is ignored.
            processPaymentData(trackToUse,validTrack);
        }

    }

    /**
     * Default contructor
     */

    public EncryptedPaymentData()
    {
        // Leaves all card fields at their defaults, so parseFromXMLString or the setters have to
        // fill the object before it holds a card.
        logger = FCSLogger.getInstance();
        try
        {
            logger.method_entry_trace();
            eu = new EncryptionUtilities();
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }
    }

    /**
     * The EncryptedPaymentData constructor method provides functionality to generate an encrypted card data object manually
     * @param ccNumber Credit Card Number
     * @param cardName Credit Card Holder name
     * @param cardExpiryMonth Card Expiry Month
     * @param cardExpiryYear Card Expiry Year
     */
    public EncryptedPaymentData(String ccNumber, String cardName, String cardExpiryMonth, String cardExpiryYear)
    {
        logger = FCSLogger.getInstance();

        try
        {
            logger.method_entry_trace();
            eu = new EncryptionUtilities();
            // processNumberData checks digits, length and card type and stores the encrypted
            // number and Luhn result; when it returns false nothing else is stored, not even the
            // name or expiration.
            if(processNumberData(ccNumber))
            {
                // processNumberData accepted only 13 to 19 digits here, so taking the last four
                // characters cannot go out of range.
                String lastFour = ccNumber.substring((ccNumber.length()-4),ccNumber.length());
                encryptedLastFour = eu.encrypt(lastFour.getBytes("UTF8"),1);
                // Marking manual entry as a bank card lets it pass the bankCard test in
                // canUsePaymentData.
                bankCard = true;

                // Integer.valueOf throws NumberFormatException on a non-numeric month or year; the
                // catch below then ends construction with the name still unset.
                int month = Integer.valueOf(cardExpiryMonth);
                if(month > 0 && month < 13)
                {
                    int year = Integer.valueOf(cardExpiryYear);
                    if(year > 0)
                    {
                        // Year and month are joined as given: "25" and "07" give "2507", which the
                        // getters split as YYMM, while "2025" and "07" give "202507", split as
                        // YYYYMM.
                        String expiration = cardExpiryYear+cardExpiryMonth;
                        encryptedExpiration = eu.encrypt(expiration.getBytes("UTF8"),1);
                    }
                }

                //need to set the name values.
                String firstName;
                String lastName;
                // Splits on the last space, so "Mary Ann Smith" gives first name "Mary Ann" and
                // last name "Smith".
                int nameSeparatorPos = cardName.lastIndexOf(" ");
                if(nameSeparatorPos > -1)
                {
                    firstName = cardName.substring(0,nameSeparatorPos).trim();
                    lastName = cardName.substring(nameSeparatorPos+1,cardName.length()).trim();
                    // A name of only spaces, such as " ", splits into two empty parts and marks
                    // the card as temporary, yet both empty names are still stored.
                    if(firstName.isEmpty() && lastName.isEmpty())
                        setTempCard(true);
                    encryptedFirstName = eu.encrypt(firstName.getBytes("UTF8"),1);
                    encryptedLastName = eu.encrypt(lastName.getBytes("UTF8"),1);
                }
                else
                {
                    // With no space, the whole name becomes the last name and the first name is a
                    // single space, so it is never empty.
                    firstName = " ";
                    if(cardName.trim().isEmpty())
                        setTempCard(true);
                    encryptedFirstName = eu.encrypt(firstName.getBytes("UTF8"),1);
                    encryptedLastName = eu.encrypt(cardName.getBytes("UTF8"),1);
                }

            }

        }
        catch(Exception e)
        {
            // Any failure stops construction at that step; fields already set, such as the
            // encrypted number, stay in place.
            logger.exception(null,e);
        }
    }

    /**
     * Constructs an EncryptedPaymentData object from the swipe data of an EMV reader.
     *
     * @param data the swipe data delivered by the reader
     */

    public EncryptedPaymentData(EmvSwipeData data)
    {
        logger = FCSLogger.getInstance();

        try
        {
            logger.method_entry_trace();
            eu = new EncryptionUtilities();
            // validateCardType reads the first six characters as numbers, so a masked PAN shorter
            // than six characters or with a non-digit among them throws, and the catch below
            // leaves the object empty.
            validateCardType(data.getMaskedPAN());

            // An unrecognized prefix leaves cardType null, so nothing is stored and cardPresent
            // stays false.
            if(cardType != null)
            {
                // The reader's masked PAN is stored as the number as given, so getNumber and
                // getDisplayNumber work from that value.
                encryptedNumber = eu.encrypt(data.getMaskedPAN().getBytes("UTF8"),1);

                String lastFour = data.getMaskedPAN().substring(data.getMaskedPAN().length()-4,data.getMaskedPAN().length());
                encryptedLastFour = eu.encrypt(lastFour.getBytes("UTF8"),1);

                encryptedExpiration = eu.encrypt(data.getExpiryDate().getBytes("UTF8"),1);
                bankCard = true;

                // Track one is preferred when the reader supplied both encrypted tracks; when
                // neither is present validTrack stays null.
                if(data.getEncTrack1() != null && !data.getEncTrack1().isEmpty())
                    validTrack = Tracks.TRACK_ONE;
                else if(data.getEncTrack2() != null && !data.getEncTrack2().isEmpty())
                    validTrack = Tracks.TRACK_TWO;

                // A null name marks a temporary card and stores no names; an empty name on other
                // paths reaches the else branch, where the empty last name also marks the card
                // temporary.
                if(data.getCardholderName() == null || (validTrack == Tracks.TRACK_ONE && data.getCardholderName().isEmpty()))
                    setTempCard(true);
                else
                {
                    // Reader names use LAST/FIRST: "SMITH/JOHN" gives first name "JOHN" and last
                    // name "SMITH"; the last '/' is the divider.
                    int dividerIndex = data.getCardholderName().lastIndexOf("/");
                    if(dividerIndex > -1)
                    {
                        String firstName = data.getCardholderName().substring(dividerIndex+1,data.getCardholderName().length()).trim();
                        String lastName = data.getCardholderName().substring(0,dividerIndex).trim();
                        if(firstName.isEmpty() && lastName.isEmpty())
                            setTempCard(true);
                        encryptedFirstName = eu.encrypt(firstName.getBytes("UTF8"),1);
                        encryptedLastName = eu.encrypt(lastName.getBytes("UTF8"),1);
                    }
                    else
                    {
                        String lastName = data.getCardholderName().trim();
                        if(lastName.isEmpty())
                            setTempCard(true);
                        String firstName = " ";
                        encryptedFirstName = eu.encrypt(firstName.getBytes("UTF8"),1);
                        encryptedLastName = eu.encrypt(lastName.getBytes("UTF8"),1);
                    }
                }

                // The service code is applied only when it is all digits; a null value throws
                // here, and construction stops before the tracks and cardPresent are set.
                if(data.getServiceCode().matches("[0-9]+"))
                {
                    serviceCode = Integer.valueOf(data.getServiceCode());
                    processServiceCode();
                }

                this.ksn = data.getKsn();
                this.encTrack1 = data.getEncTrack1();
                this.encTrack2 = data.getEncTrack2();

                //populate raw json data
                Gson gson = new Gson();
                // The whole swipe object is serialized and encrypted, keeping every reader field
                // together for RawEncryptedReadJson.
                String json = gson.toJson(data, EmvSwipeData.class);
                encRawDataJson = eu.encrypt(json,1);

                // Reached only when every step above succeeded, so cardPresent true means the EMV
                // data was fully stored.
                cardPresent = true;
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }
    }

    /**
     * Returns null when no first name was stored, and the literal "NULL" when decryption fails, so
     * callers cannot tell that literal from a real name.
     */
    public String getFirstName()
    {
        byte[] fnData;
        String result = null;

        try{
            if(encryptedFirstName != null)
            {
                fnData = eu.decrypt(encryptedFirstName,1);
                result = new String(fnData,"UTF8");

            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
            result = "NULL";
        }
        return result;
    }

    /**
     * True only when track one was chosen, either during swipe validation or from the EMV data.
     */
    public boolean isUsingTrackOne()
    {
        return(validTrack == Tracks.TRACK_ONE);
    }

    public String getLastName()
    {
        String result = null;
        byte[] decrypted;

        try{
            if(encryptedLastName != null)
            {
                decrypted = eu.decrypt(encryptedLastName,1);
                result = new String(decrypted,"UTF8");
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
            result = "NULL";
        }
        return result;
    }

    /**
     * Returns null when no number is stored and sixteen zeros when decryption fails;
     * canUsePaymentData rejects that zero string explicitly.
     */
    public String getNumber() throws UnsupportedEncodingException
    {
        String result = null;
        byte[] decrypted;

        try{
            if(encryptedNumber != null)
            {
                decrypted = eu.decrypt(encryptedNumber,1);
                result = new String(decrypted,"UTF8");
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
            result = "0000000000000000";
        }
        return result;
    }

    /**
     * Masks every character except the last four with X: a 16-digit number ending in 1234 becomes
     * twelve X characters followed by "1234". A number shorter than four characters throws inside
     * the try and yields the zero string.
     */
    public String getDisplayNumber()
    {
        String result = null;
        byte[] decrypted;

        try{
            if(encryptedNumber != null)
            {
                decrypted = eu.decrypt(encryptedNumber,1);
                String decNumber = new String(decrypted,"UTF8");

                int nLen = decNumber.length();

                StringBuilder sb = new StringBuilder();

                for(int i = 0; i < nLen - 4; i++)
                    sb.append("X");

                sb.append(decNumber.substring(nLen - 4 , nLen));

                result = sb.toString();
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
            result = "0000000000000000";
        }
        return result;
    }

    /**
     * Takes the last four characters of the decrypted full number and returns "0000" when there is
     * no number or decryption fails; after pciComply the number is already four digits, so the
     * same four are returned.
     */
    public String getLastFour() throws UnsupportedEncodingException
    {
        String result = "0000";
        String fullEN;
        int length;
        byte[] decrypted;

        if(encryptedNumber != null)
        {
            try{
                decrypted = eu.decrypt(encryptedNumber,1);
                fullEN = new String(decrypted,"UTF8");
                length = fullEN.length();
                result = fullEN.substring(length-4,length);
            }
            catch(Exception e)
            {
                logger.exception(null,e);
            }
        }
        return result;
    }

    /**
     * Returns "000000" when no number is stored or anything fails, including after pciComply, when
     * the stored number has only four characters and substring(0,6) throws.
     */
    public String getFirstSix() throws UnsupportedEncodingException
    {
        String result = "000000";

        byte[] decrypted;

        if(encryptedNumber != null)
        {
            try{
                decrypted = eu.decrypt(encryptedNumber,1);
                result = new String(decrypted,"UTF8").substring(0,6);
            }
            catch(Exception e)
            {
                logger.exception(null,e);
            }
        }
        return result;
    }
    /**
     * Returns the first two characters of a 4-character value ("2507" gives "25") or the first
     * four of a 6-character value ("202507" gives "2025"); any other length gives null and a
     * decryption failure gives "00".
     */
    public String getExpirationYear()
    {
        String result = null;
        byte[] decrypted;
        String unencExpiration;

        try{
            if(encryptedExpiration != null)
            {
                decrypted = eu.decrypt(encryptedExpiration,1);
                unencExpiration = new String(decrypted,"UTF8");
                if(unencExpiration.length() == 4)
                    result = unencExpiration.substring(0,2);
                else if(unencExpiration.length() == 6)
                    result = unencExpiration.substring(0,4);
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
            result = "00";
        }

        return result;
    }
    /**
     * Returns the last two characters of a 4- or 6-character expiration, so both "2507" and
     * "202507" give "07"; other lengths give null.
     */
    public String getExpirationMonth()
    {
        String result = null;
        byte[] decrypted;
        String unencExpiration;

        try{
            if(encryptedExpiration != null)
            {
                decrypted = eu.decrypt(encryptedExpiration,1);
                unencExpiration = new String(decrypted,"UTF8");
                if(unencExpiration.length() == 4)
                    result = unencExpiration.substring(2,4);
                else if(unencExpiration.length() == 6)
                    result = unencExpiration.substring(4,6);

            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
            result = "00";
        }
        return result;
    }
    /**
     * A null address is ignored and any previously stored address is kept.
     */
    public void setEmailAddress(String address) throws UnsupportedEncodingException
    {
        if(address != null)
        {
            encryptedEmailAddress = eu.encrypt(address.getBytes("UTF8"),1);
        }
    }
    public String getCardType()
    {
        return cardType;
    }
    /**
     * Returns the decrypted full swipe string, null when none is stored, or a fixed message string
     * when decryption fails.
     */
    public String getRawCardData() throws UnsupportedEncodingException
    {
        byte[] rcData;
        String result = null;

        try{
            if(encryptedFullPaymentString != null)
            {
                rcData = eu.decrypt(encryptedFullPaymentString,1);
                result = new String(rcData,"UTF8");
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
            result = "NO RAW CARD DATA";
        }
        return result;
    }

    public void setAuthorizationCode(String authorizationCode)
    {
        this.authorizationCode = authorizationCode;
    }

    /**
     * A null or non-numeric year or month makes Integer.valueOf throw NumberFormatException, which
     * is reported as INVALID.
     */
    public DateValidation validateExpiryDate()
    {
        String ey = getExpirationYear();
        String em = getExpirationMonth();
        int cardExpirationYear;
        int cardExpirationMonth;

        try{
            cardExpirationYear = Integer.valueOf(ey);
            cardExpirationMonth = Integer.valueOf(em);
        }
        catch (NumberFormatException nfe)
        {
            logger.exception(null,nfe);
            return DateValidation.INVALID;
        }

        if (cardExpirationMonth < 1 || cardExpirationMonth > 12){
            return DateValidation.INVALID;
        }

        // Two-digit years are windowed: above 60 goes to the 1900s and the rest to the 2000s, so
        // 75 becomes 1975 and 25 becomes 2025; four-digit years are used as they are.
        if (cardExpirationYear < 100) {
            if (cardExpirationYear > 60)
                cardExpirationYear += 1900;
            else
                cardExpirationYear += 2000;
        }
        // check the date!
        Calendar cal = Calendar.getInstance();
        int nowYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added before comparing with the card's 1-based
        // month.
        int nowMonth = cal.get(Calendar.MONTH); //Jan = 0

        if (cardExpirationYear < nowYear)
        {
            return DateValidation.EXPIRED;
        }

        // A card stays valid through its expiry month: with the current month July (nowMonth 6), a
        // card month of 7 in this year is VALID and 6 is EXPIRED.
        if(cardExpirationYear == nowYear)
            if (cardExpirationMonth < (nowMonth + 1)){
                return DateValidation.EXPIRED;
            }
        return DateValidation.VALID;
    }



    public boolean isBankCard()
    {
        return bankCard;
    }

    /**
     * True once a track was chosen from a swipe or from EMV data; the manual constructor does not
     * set validTrack, so a manually built card reports false.
     */
    public boolean goodCardRead()
    {
        return (validTrack != null);
    }

    /**
     * The non-short-circuit OR evaluates isTestNumber every time, which decrypts the number; any
     * of the service-code flags or a match with the test list makes the card unusable.
     */
    public boolean unusableCard()
    {
        boolean unusable = false;

        try{
            unusable = ATMCard | pinRequired | testCard | isTestNumber();
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }

        return unusable;
    }

    public boolean isChipCard()
    {
        return chipCard;
    }

    /**
     * Both branches apply the same checks: a number of at least 12 characters that is not the zero
     * string, a non-empty last name, an expiry year and month, then bankCard, a VALID expiry date
     * and a passing Luhn check. A track-two swipe stores an empty last name, so it fails the
     * last-name test. Any exception leaves the result false.
     */
    public boolean canUsePaymentData()
    {
        boolean usable = false;

        try {
            logger.method_entry_trace();
            if(encryptedFullPaymentString == null)
            {
                if(encryptedNumber != null)
                    if(getNumber() != null && getNumber().length() >= 12 && getNumber().compareTo("0000000000000000") != 0)
                        if(getLastName() != null && getLastName().length() > 0)
                            if(getExpirationYear() != null && getExpirationYear().length() > 0)
                                if(getExpirationMonth() != null && getExpirationMonth().length() > 0)
                                {
                                    usable = bankCard;
                                    usable &= (validateExpiryDate() == DateValidation.VALID);
                                    usable &= validCardNumber;
                                }

            }
            else
            {
                if(getNumber() != null && getNumber().length() >= 12 && getNumber().compareTo("0000000000000000") != 0)
                    if(getLastName() != null && getLastName().length() > 0)
                        if(getExpirationYear() != null && getExpirationYear().length() > 0)
                            if(getExpirationMonth() != null && getExpirationMonth().length() > 0)
                            {
                                usable = bankCard;
                                usable &= (validateExpiryDate() == DateValidation.VALID);
                                usable &= validCardNumber;
                            }
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }

        return usable;
    }

    public boolean isCardNumberValid()
    {
        return validCardNumber;
    }

    /**
     * The first name and raw swipe are cleared on every call, but the number is cut to its last
     * four digits only while pciCompliant is false, so repeated calls do not shorten it further.
     */
    public void pciComply()
    {
        try{
            logger.method_entry_trace();
            encryptedFirstName = null;
            encryptedFullPaymentString = null;

            if(!pciCompliant)
            {
                String cardNumber = getNumber();

                if(cardNumber != null)
                    if(cardNumber.length() >= 4)
                    {
                        cardNumber = cardNumber.substring(cardNumber.length() - 4,cardNumber.length());

                        // The string form of encrypt is converted with stringToByteArray, the same
                        // conversion parseFromXMLString applies to tag text, so the stored value
                        // has the same shape as one read from XML.
                        encryptedNumber = GeneralUtilities.stringToByteArray(eu.encrypt(cardNumber,1));
                    }
                pciCompliant = true;
                // Clearing cardPresent stops toXMLString from writing raw data elements for this
                // object.
                cardPresent = false;
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }
    }

    /**
     * This overload takes an EncryptedPaymentData rather than Object, so collections that call
     * equals(Object) do not use it. It matches on decrypted number, expiry year and month; a null
     * from any getter throws, and the catch turns that into false.
     */
    public boolean equals(EncryptedPaymentData compEPD)
    {
        boolean equal = false;

        try{
            logger.method_entry_trace();
            if(this.getNumber().compareTo(compEPD.getNumber()) == 0)
                if(this.getExpirationYear().compareTo(compEPD.getExpirationYear()) == 0)
                    if(this.getExpirationMonth().compareTo(compEPD.getExpirationMonth()) == 0)
                    {
                        equal = true;
                    }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }

        return equal;
    }


    /**
     * Converts the encrypted raw swipe bytes to text with byteArrayToString; it returns null while
     * no card number is stored.
     */
    public String getEncryptedCardDataAsString()
    {
        String eString = null;

        try{
            if(encryptedNumber != null)
            {
                eString = GeneralUtilities.byteArrayToString(encryptedFullPaymentString);
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }

        return eString;
    }

    /**
     * Returns the encrypted number bytes as text, null when no number is stored; toXMLString
     * writes this into CardNumber.
     */
    public String getEncryptedCardNumberAsString()
    {
        String eString = null;

        try{
            if(encryptedNumber != null)
            {
                eString = GeneralUtilities.byteArrayToString(encryptedNumber);
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }

        return eString;
    }

    /**
     * Returns the encrypted last four as text; like the card data method, it returns null unless a
     * card number is stored.
     */
    public String getEncryptedLastFourAsString()
    {
        String eString = null;

        try{
            if(encryptedNumber != null)
            {
                eString = GeneralUtilities.byteArrayToString(encryptedLastFour);
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }

        return eString;
    }

    public String getEncryptedLastNameAsString()
    {
        String eString = null;

        try{
            if(encryptedLastName != null)
            {
                eString = GeneralUtilities.byteArrayToString(encryptedLastName);
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }

        return eString;
    }

    public String getEncryptedFirstNameAsString()
    {
        String eString = null;

        try{
            if(encryptedFirstName != null)
            {
                eString = GeneralUtilities.byteArrayToString(encryptedFirstName);
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }

        return eString;
    }

    public String getEncryptedExpirationAsString()
    {
        String eString = null;

        try{
            if(encryptedExpiration != null)
            {
                eString = GeneralUtilities.byteArrayToString(encryptedExpiration);
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }

        return eString;
    }

    public String getEncryptedEmailAddressAsString()
    {
        String eString = null;

        try{
            if(encryptedEmailAddress != null)
            {
                eString = GeneralUtilities.byteArrayToString(encryptedEmailAddress);
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }

        return eString;
    }

    /**
     * Builds XML only when EMV data exists or the card type, number and last name are all present,
     * and returns null otherwise. Each element appears only for a non-null field, except CardType
     * and PCICompliant, which are always written.
     */
    public String toXMLString()
    {
        if((emvData != null) || (cardType != null && encryptedNumber != null && encryptedLastName != null)) {
            StringBuilder sb = new StringBuilder();
            sb.append("<EncryptedPaymentData>\n");
            // Raw data is written only while cardPresent is true, with the encrypted swipe string
            // preferred over the encrypted reader JSON.
            if (cardPresent) {
                if (encryptedFullPaymentString != null) {
                    sb.append("\t<RawCardData>" + getEncryptedCardDataAsString() + "</RawCardData>\n");
                }
                else if (encRawDataJson != null) {
                    sb.append("\t<RawEncryptedReadJson>").append(encRawDataJson).append("</RawEncryptedReadJson>\n");
                }
            }
            if (encryptedNumber != null) {
                sb.append("\t<CardNumber>" + getEncryptedCardNumberAsString() + "</CardNumber>\n");
                sb.append("\t<LastFour>" + getEncryptedLastFourAsString() + "</LastFour>\n");
            }
            if (encryptedLastName != null)
                sb.append("\t<LastName>" + getEncryptedLastNameAsString() + "</LastName>\n");
            if (encryptedFirstName != null)
                sb.append("\t<FirstName>" + getEncryptedFirstNameAsString() + "</FirstName>\n");
            if (encryptedExpiration != null)
                sb.append("\t<Expiration>" + getEncryptedExpirationAsString() + "</Expiration>\n");
            if (serviceCode > 0)
                sb.append("\t<ServiceCode>" + serviceCode + "</ServiceCode>\n");
            sb.append("\t<CardType>" + getCardType() + "</CardType>\n");
            if (authorizationCode != null)
                sb.append("\t<AuthorizationCode>" + authorizationCode + "</AuthorizationCode>\n");
            // The email getter is called twice, once to test for null and once to write the value.
            if (getEncryptedEmailAddressAsString() != null)
                sb.append("\t<EmailAddress>" + getEncryptedEmailAddressAsString() + "</EmailAddress>\n");
            if (pciCompliant)
                sb.append("\t<PCICompliant>YES</PCICompliant>\n");
            else
                sb.append("\t<PCICompliant>NO</PCICompliant>\n");

            // A non-null ksn writes both encrypted track elements, even when one of them is null.
            if (this.ksn != null) {
                sb.append("\t<ksn>").append(this.ksn).append("</ksn>\n");
                sb.append("\t<encTrack1>").append(this.encTrack1).append("</encTrack1>\n");
                sb.append("\t<encTrack2>").append(this.encTrack2).append("</encTrack2>\n");
            }

            if (this.emvKsn != null) {
                sb.append("\t<emvKsn>").append(this.emvKsn).append("</emvKsn>\n");
            }

            if (this.emvData != null) {
                sb.append("\t<emvData>").append(this.emvData).append("</emvData>\n");
            }

            if (this.emvType != null) {
                sb.append("\t<emvType>").append(this.emvType).append("</emvType>\n");
            }

            if (this.panCaptureMethod != null) {
                sb.append("\t<panCaptureMethod>").append(this.panCaptureMethod).append("</panCaptureMethod>\n");
            }

            sb.append("</EncryptedPaymentData>\n");
            return sb.toString();
        }
        return null;
    }

    /**
     * Parses the selected track into card number, name, expiration and service code.
     *
     * @param pData the track data to parse
     * @param track which track the data comes from
     */

    private void processPaymentData(String pData,Tracks track)
    {
        // Track one is parsed only for bank cards, and only when both '^' separators and a known
        // card type are found; otherwise no number, name or expiration is stored.
        logger.method_entry_trace();

        if(track == Tracks.TRACK_ONE)
        {
            try{
                if(isBankCard())
                {
                    int separatorPos1;
                    int separatorPos2;
                    int firstIndex;
                    String cardNumber;
                    String cardFirstName;
                    String cardLastName;
                    String cardName;
                    String cardExpiration;
                    String cardServiceCode;

                    cardPresent = true;

                    // Track one has the form "%B<number>^<name>^<YYMM><service code>...", so the
                    // two '^' positions bound the name.
                    separatorPos1 = pData.indexOf("^");
                    separatorPos2 = pData.indexOf("^",separatorPos1+1);

                    if(separatorPos1 > -1)
                    {
                        // The number runs from after "%B" to the first '^', with spaces removed,
                        // so a number printed in groups of four still passes the digit check.
                        firstIndex = pData.indexOf("%B");
                        cardNumber = pData.substring(firstIndex+2,separatorPos1);
                        cardNumber = cardNumber.replaceAll(" ","");
                        if(processNumberData(cardNumber))
                        {

                            if(cardType != null)
                            {
                                if(separatorPos2 > -1)
                                {
                                    // With a country code, the two characters after the first '^'
                                    // are the code, one more is skipped, and the name is taken
                                    // untrimmed.
                                    if(hasCountryCode)
                                    {
                                        countryCode = pData.substring(separatorPos1+1,separatorPos1+3);
                                        cardName = pData.substring(separatorPos1+4,separatorPos2);
                                    }
                                    else
                                        cardName = pData.substring(separatorPos1+1,separatorPos2).trim();

                                    // An empty name becomes "NO NAME" and marks the card
                                    // temporary; that text has no '/' and splits at its space into
                                    // first name "NO" and last name "NAME".
                                    if(cardName != null)
                                        if(cardName.length() == 0)
                                        {
                                            cardName = "NO NAME";
                                            setTempCard(true);
                                        }

                                    // "SMITH/JOHN A" splits at the first '/' into last name
                                    // "SMITH" (untrimmed) and first name "JOHN A"; without '/',
                                    // "JOHN SMITH" splits at the last space, and a single word
                                    // becomes the first name with an empty last name.
                                    int nameSep = cardName.indexOf("/");
                                    if(nameSep > -1)
                                    {
                                        cardFirstName = cardName.substring(nameSep+1).trim();
                                        cardLastName = cardName.substring(0,nameSep);
                                    }
                                    else
                                    {
                                        int lastSpace = cardName.lastIndexOf(" ");

                                        if(lastSpace > -1)
                                        {
                                            cardLastName = cardName.substring(lastSpace+1).trim();
                                            cardFirstName = cardName.substring(0,lastSpace);
                                        }
                                        else
                                        {
                                            cardFirstName = cardName;
                                            cardLastName = "";
                                        }
                                    }

                                    // Leftover slashes in the first name become spaces, so
                                    // "SMITH/JOHN/MR" ends with first name "JOHN MR".
                                    cardFirstName = cardFirstName.replace('/',' ');

                                    // The four characters after the second '^' are the expiration
                                    // and the next three the service code: "^2507201..." gives
                                    // "2507" and "201". A track too short here throws and is
                                    // caught below.
                                    cardExpiration = pData.substring(separatorPos2+1,separatorPos2+5);
                                    cardServiceCode = pData.substring(separatorPos2+5,separatorPos2+8);
                                    if(cardServiceCode.matches("[0-9]+"))
                                    {
                                        serviceCode = Integer.valueOf(cardServiceCode);
                                        processServiceCode();
                                    }

                                    // only the last four digits of the card number are logged
                                    logger.debug(null,"[..." + cardNumber.substring(cardNumber.length()-4) +  "]");
                                    logger.debug(null,"[" + cardLastName + "]");
                                    logger.debug(null,"[" + cardFirstName + "]");
                                    logger.debug(null,"[" + cardExpiration + "]");
                                    logger.debug(null,"[" + serviceCode + "]");

                                    // processNumberData has already stored this number in
                                    // encrypted form; it is encrypted again here together with its
                                    // last four digits.
                                    if(cardNumber != null)
                                    {
                                        encryptedNumber = eu.encrypt(cardNumber.getBytes("UTF8"),1);
                                        String lastFour = cardNumber.substring((cardNumber.length()-4),cardNumber.length());
                                        encryptedLastFour = eu.encrypt(lastFour.getBytes("UTF8"),1);
                                    }

                                    // Both name parts empty after trimming marks a temporary card,
                                    // but the names are still stored.
                                    if(cardFirstName.trim().isEmpty() && cardLastName.trim().isEmpty())
                                        setTempCard(true);
                                    encryptedLastName = eu.encrypt(cardLastName.getBytes("UTF8"),1);
                                    encryptedFirstName = eu.encrypt(cardFirstName.getBytes("UTF8"),1);
                                    encryptedExpiration = eu.encrypt(cardExpiration.getBytes("UTF8"),1);

                                    cardPresent = true;
                                }
                            }
                        }
                    }
                }


            }
            catch(Exception e)
            {
                logger.exception(null,e);
            }
        }

        else
        {
            // Track two has the form ";<number>=<YYMM><service code>...?" and holds no name.
            int separatorEqual;
            int separatorQuestion;
            String cardNumber;
            String restOfData;
            String cardExpiration;
            String lastFour;

            try{
                separatorEqual = pData.indexOf("=");
                separatorQuestion = pData.indexOf("?");
                cardNumber = pData.substring(1,separatorEqual);
                // The number is taken from after ';' to '=' and the rest up to the first '?':
                // ";<number>=2507201...?" gives "2507" as the expiration and "201" as the service
                // code. A missing '=' or '?' makes substring throw, which is caught below.
                restOfData = pData.substring(separatorEqual+1,separatorQuestion);

                if(processNumberData(cardNumber))
                {
                    cardExpiration = restOfData.substring(0,4);
                    String cardServiceCode = restOfData.substring(4,7);
                    if(cardServiceCode.matches("[0-9]+"))
                    {
                        serviceCode = Integer.valueOf(cardServiceCode);
                        processServiceCode();
                    }

                    encryptedNumber = eu.encrypt(cardNumber.getBytes("UTF8"),1);
                    lastFour = cardNumber.substring((cardNumber.length()-4),cardNumber.length());
                    encryptedLastFour = eu.encrypt(lastFour.getBytes("UTF8"),1);

                    encryptedExpiration = eu.encrypt(cardExpiration.getBytes("UTF8"),1);
                    // Track two carries no name, so both names are stored as encrypted empty
                    // strings and canUsePaymentData later sees an empty last name.
                    encryptedFirstName = eu.encrypt("".getBytes("UTF8"),1);
                    encryptedLastName = eu.encrypt("".getBytes("UTF8"),1);

                }
                // cardPresent is set even when processNumberData rejected the number, as long as
                // the substrings above did not throw.
                cardPresent = true;
            }
            catch(UnsupportedEncodingException uee)
            {
                logger.exception(null,uee);
            }
            catch(StringIndexOutOfBoundsException sioobe)
            {
                logger.exception(null,sioobe);
            }
        }
    }

    /**
     * Internal method for checking and storing credit card number data from a string.
     *
     * @param numberString A card number string
     * @return true if the number has a known card type and a matching length.
     */
    private boolean processNumberData(String numberString)
    {
        // cardType is cleared first so a type from an earlier call cannot survive a number that
        // validateCardType does not recognize.
        boolean found = false;
        cardType = null;

        // Only all-digit strings of 13 to 19 characters are checked; anything else returns false
        // with cardType null.
        if(numberString.length() > 12 && numberString.length() < 20)
        {
            if(numberString.matches("[0-9]+"))
            {
                //check card type here
                validateCardType(numberString);
                if(cardType != null)
                {
                    // Length per type: mc 16, amex 15, visa 13 or 16, discover 16 or 19. A
                    // 15-digit number starting with 4 is typed visa but rejected here, and
                    // cardType keeps that value.
                    if(cardType.equals(MASTER_CARD))
                        if(numberString.length() != 16)
                            return found;
                    if(cardType.equals(AMEX_CARD))
                        if(numberString.length() != 15)
                            return found;
                    if(cardType.equals(VISA_CARD))
                        if(numberString.length() != 13 && numberString.length() != 16)
                            return found;
                    if(cardType.equals(DISCOVER_CARD))
                        if(numberString.length() != 16 && numberString.length() != 19)
                            return found;

                    // The Luhn result is stored but does not change the return value, so a number
                    // failing the check is still reported as found; an encoding failure leaves
                    // found false.
                    try{
                        encryptedNumber = eu.encrypt(numberString.getBytes("UTF8"),1);
                        validCardNumber = validateCardNumber(numberString);
                        found = true;
                    }
                    catch(UnsupportedEncodingException uee){}
                }

            }
        }
        return found;
    }

    /**
     * Validate the card Type
     *
     * @param numberString Credit Card Number
     */
    public void validateCardType(String numberString)
    {
        // Reads the leading 1, 2, 3, 4 and 6 digits as numbers, so the input needs at least six
        // characters with digits in those places or Integer.valueOf and substring throw. cardType
        // is not reset here, so an unknown prefix keeps whatever value the field had.
        int bankCode;
        // Begin checking the types of cards...
        bankCode = Integer.valueOf(numberString.substring(0,1));

        int bankCode2 = Integer.valueOf(numberString.substring(0,2));
        int bankCode3 = Integer.valueOf(numberString.substring(0,3));
        int bankCode4 = Integer.valueOf(numberString.substring(0,4));
        int bankCode6 = Integer.valueOf(numberString.substring(0,6));

        // Prefix rules: 4 gives visa; for 6, "6011..." has a two-digit code of 60, not 65, and a
        // four-digit code of 6011, so it is discover; 222100 to 272099 and 50 to 55 give mc; 34 or
        // 37 give amex. A recognized first digit whose ranges do not match leaves the type unset
        // without logging.
        switch(bankCode)
        {
            case 4:
                cardType = VISA_CARD;
                break;
            case 6:
                if (bankCode2 == 65) {
                    cardType = DISCOVER_CARD;
                } else if (bankCode4 == 6011) {
                    cardType = DISCOVER_CARD;
                } else if (bankCode3 >= 644 && bankCode3 <= 649) {
                    cardType = DISCOVER_CARD;
                } else if (bankCode6 >= 622126 && bankCode6 <= 622925) {
                    cardType = DISCOVER_CARD;
                }
                break;
            case 2:
                if(bankCode6 >= 222100 && bankCode6 <= 272099)
                    cardType = MASTER_CARD;
                break;
            case 5:
                if(bankCode2 >= 50 && bankCode2 <= 55)
                    cardType = MASTER_CARD;
                break;
            case 3:
                if(bankCode2 == 34 || bankCode2 == 37)
                    cardType = AMEX_CARD;
                break;
            default:
                logger.error(null,"BAD CARD, UNKNOWN BANK CODE. " + bankCode);
        }
    }

    /**
     * ServiceCode determines what type of card this is.
     *
     * Briefly, the three digits have the following properties:<BR/>
     * 1) First digit determines Acceptance Rules and Services: 2, 6 are
     *    chip cards.  9 is test card.<BR/>
     * 2) Xx, second digit, Authorization Processing.  4 = issuer authorizes
     *    online.  Any other non-zero value marks a temporary card.<BR/>
     * 3) xX, third digit, Allowed Services and PIN Requirements.  0 = needs PIN.
     *    2 = no cash, goods, services only.  3 = pin required, ATM card only
     *    4 = any cash and goods/services.  5 = must prompt for PIN.
     *    6 = prompt for PIN if there is a PIN pad.  7 = no cash, goods,
     *    or services.  <BR/>
     */

    private void processServiceCode()
    {
        // Splits the code into digits: 226 gives 2, 2 and 6, so the card is marked as a chip card,
        // as temporary and as needing a PIN.
        int firstDigit = (serviceCode/100);
        int secondDigit = ((serviceCode % 100)/10);
        int thirdDigit = ((serviceCode % 100)%10);

        // A first digit other than 9, 2 or 6 sets no flag.
        if(firstDigit == 9)
            testCard = true;
        else if(firstDigit == 2 || firstDigit == 6)
            chipCard = true;

        // Example: 101 has second digit 0 and sets nothing here, while 121 has second digit 2 and
        // marks the card temporary.
        switch(secondDigit)
        {
            case 0:
                break;
            case 4:
                // the card must be validated online
                onlineValidationRequired = true;
                break;
            default:
                isTempCard = true;
                break;
        }

        // Third digits 1, 8 and 9 set no flag. Because flags are only ever set here, running this
        // again after parsing XML adds to the flags already set and never clears them.
        switch(thirdDigit)
        {
            case 0:
                pinRequired = true;
                break;
            case 2:
                noCash = true;
                break;
            case 3:
                pinRequired = true;
                ATMCard = true;
                break;
            case 4:
                cashOnly = true;
                break;
            case 5:
                noCash = true;
                pinRequired = true;
                break;
            case 6:
                pinRequired = true;
                break;
            case 7:
                noCash = true;
                pinRequired = true;
                break;
        }
    }

    /**
     * this method checks the payment string to see if it is a good read
     * and returns the track to use.
     */
    private String validatePaymentString(String pData)
    {
        // The literal all-error string is rejected at once; otherwise track one runs from the
        // first '%' to the first '?', and track two from the first ';' to the next '?' after it.
        int t1Start;
        int t1End;
        int t2Start;
        int t2End;
        String track1;
        String track2;
        String trackToUse = null;

        if(pData.compareTo("%E?;E?+E?") != 0)
        {
            // When ';' is missing, t2Start is -1 and indexOf searches from 0, but the t2Start
            // check below keeps that position from being used.
            t1Start = pData.indexOf("%");
            t1End = pData.indexOf("?");
            t2Start = pData.indexOf(";");
            t2End = pData.indexOf("?",t2Start);

            // A string with only track two has no '%', so track one is skipped and logged as
            // having no data.
            if(t1Start > -1 && t1End > -1)
            {
                track1 = pData.substring(t1Start,t1End+1);
                if(track1.compareTo("%E?") != 0)
                {
                    // Track one is accepted only with exactly two '^'; a name holding a third '^'
                    // rejects it and control falls through to track two.
                    if(GeneralUtilities.CharCount('^',track1) == 2)
                    {
                        validTrack = Tracks.TRACK_ONE;
                        trackToUse = track1;
                        logger.debug(null,"Track 1 good");
                    }
                }
                else
                    logger.debug(null,"Read Error on Track 1.");
                // bankCard is set from "%B" even when track one was rejected, so a track-two
                // fallback still counts as a bank card in canUsePaymentData.
                if(track1.contains("%B"))
                {
                    bankCard = true;
                    logger.debug(null,"BANKCARD Confirmed.");
                }
            }
            else
                logger.debug(null,"No Data on Track 1.");

            // Track two is examined only when track one was not accepted, so a card with both good
            // tracks is always parsed from track one.
            if(validTrack == null && t2Start > -1 && t2End > -1)
            {
                track2 = pData.substring(t2Start,t2End+1);
                if(track2.compareTo(";E?") != 0)
                {
                    validTrack = Tracks.TRACK_TWO;
                    trackToUse = track2;
                    logger.debug(null,"Track 2 good");
                }
                else
                    logger.debug(null,"Read Error on Track 2.");
            }
            else
                logger.debug(null,"No Data on Track 2.");
        }
        else
            logger.error(null,"No Readable Data.");

        return trackToUse;
    }

    /**
     * This method tests a credit card number using the Luhn algorithm.
     */

    private boolean validateCardNumber(String cardnum)
    {
        // Walks from the rightmost digit in steps of two, adding that digit as is and doubling its
        // left neighbour (subtracting 9 above 9); for an odd length, the last pass uses '0' as the
        // missing neighbour. "18" gives 8 + 2 = 10, valid; a neighbour of 5 doubles to 10 and
        // counts as 1.
        boolean valid = false;
        char evenDigit;
        char oddDigit;
        int  doubleOdd;
        int  singleEven;
        int  luhnValue = 0;

        try{
            logger.method_entry_trace();

            /**
             * Luhn algorithm
             * Going from right to left, every second digit is doubled (subtracting
             * 9 when the result exceeds 9) and all digits are summed.  The number
             * is valid when the sum is a multiple of 10.
             */

            for(int i = cardnum.length() - 1; i > -1; i = i - 2)
            {
                evenDigit = cardnum.charAt(i);
                oddDigit = '0';
                if((i-1) > -1)
                {
                    oddDigit = cardnum.charAt(i - 1);
                }
                // Character.getNumericValue returns negative values for non-digits, but
                // processNumberData only passes all-digit strings here.
                doubleOdd = (2 * (Character.getNumericValue(oddDigit)));
                if(doubleOdd > 9)
                    doubleOdd = doubleOdd - 9;
                singleEven = Character.getNumericValue(evenDigit);
                luhnValue += singleEven;
                luhnValue += doubleOdd;
            }

            // The number is valid only when the sum ends in 0; an exception leaves it false.
            if(luhnValue % 10 == 0)
                valid = true;
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }

        return valid;
    }
    /**
     * this method checks against test credit card numbers.
     *
     */
    private boolean isTestNumber()
    {
        // Compares the decrypted number against a fixed list; a null number throws inside the try
        // and the method returns false.
        boolean testNumber = false;
        String[] testNumberArray = {"378282246310005","371449635398431","378734493671000",
                "6011111111111117","6011000990139424","5555555555554444","5105105105105100",
                "4111111111111111","4012888888881881","4222222222222"};
        int i = 0;
        String ccNumber;

        try{
            ccNumber = getNumber();
            boolean done = false;
            // Stops at the first match or after the last entry.
            while(!done)
            {
                if(ccNumber.compareTo(testNumberArray[i]) == 0)
                {
                    testNumber = true;
                    done = true;
                }
                i++;
                if(i >= testNumberArray.length)
                    done = true;
            }
        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }
        return testNumber;

    }

    /**
     * True after an empty cardholder name, a service code second digit other than 0 or 4, or an
     * explicit setTempCard call.
     */
    public boolean isTempCard()
    {
        return isTempCard;
    }

    public void setTempCard(boolean isTempCard)
    {
        this.isTempCard = isTempCard;
    }

    public boolean isOnlineValidationRequired() { return onlineValidationRequired; }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getEncTrack1() {
        return encTrack1;
    }

    public void setEncTrack1(String encTrack1) {
        this.encTrack1 = encTrack1;
    }

    public String getEncTrack2() {
        return encTrack2;
    }

    public void setEncTrack2(String encTrack2) {
        this.encTrack2 = encTrack2;
    }

    public void setEmvKsn(String emvKsn) {
        this.emvKsn = emvKsn;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public void setEmvType(String emvType) {
        this.emvType = emvType;
    }

    public void setPanCaptureMethod(String panCaptureMethod) {
        this.panCaptureMethod = panCaptureMethod;
    }

    /**
     * Encrypts the given number without checking length, type or Luhn digit, and leaves cardType
     * and validCardNumber as they were; failures go to the Android log rather than FCSLogger.
     */
    public void setNumber(String number) {
        try {
            this.encryptedNumber = eu.encrypt(number.getBytes("UTF8"), 1);
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Stores the given value as the encrypted last four with no check that it matches the stored
     * number.
     */
    public void setEncryptedLastFour(String lastFour) {
        try {
            this.encryptedLastFour = eu.encrypt(lastFour.getBytes("UTF8"), 1);
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * The expiration getters split this value only if it has 4 or 6 characters; any other length
     * makes them return null.
     */
    public void setEncryptedExpiration(String expiration) {
        try {
            this.encryptedExpiration = eu.encrypt(expiration.getBytes("UTF8"), 1);
        }
        catch (Exception e) {
        Log.e(TAG, "", e);
    }
    }

    /**
     * Reverses toXMLString: tag text is turned back into encrypted bytes with stringToByteArray
     * without decrypting, so the object must share its encryption with the writer. A tag value of
     * null leaves that field unchanged, and validCardNumber is not restored here.
     */
    void parseFromXMLString(String xmlString) {
        try {
            String cardData;
            String cardNumber;
            String lastFour;
            String lastName;
            String firstName;
            String expiration;
            String serviceCodeString;
            String emailAddress;
            String bPciCompliant;

            logger.method_entry_trace();
            XMLParser parser = XMLParser.getInstance();

            cardData = parser.getTagValue("RawCardData", xmlString, true);
            cardNumber = parser.getTagValue("CardNumber", xmlString, true);
            lastFour = parser.getTagValue("LastFour", xmlString, true);
            lastName = parser.getTagValue("LastName", xmlString, true);
            firstName = parser.getTagValue("FirstName", xmlString, true);
            expiration = parser.getTagValue("Expiration", xmlString, true);
            serviceCodeString = parser.getTagValue("ServiceCode", xmlString, true);
            authorizationCode = parser.getTagValue("AuthorizationCode", xmlString, true);
            emailAddress = parser.getTagValue("EmailAddress", xmlString, true);
            bPciCompliant = parser.getTagValue("PCICompliant", xmlString, true);

            if(bPciCompliant != null)
            {
                // Either "yes" or "true", in any case, sets the flag; any other value leaves it as
                // it was.
                if(bPciCompliant.toLowerCase().compareTo("yes") == 0)
                    pciCompliant = true;
                if(bPciCompliant.toLowerCase().compareTo("true") == 0)
                    pciCompliant = true;
            }

            // The raw data is decrypted and run through validatePaymentString only to restore
            // validTrack and bankCard; the tracks are not parsed again, since number, name and
            // expiration come from their own tags.
            if(cardData != null)
            {
                cardPresent = true;
                encryptedFullPaymentString = GeneralUtilities.stringToByteArray(cardData);
                validatePaymentString(getRawCardData());
                if(!goodCardRead())
                    cardPresent = false;
            }

            if(cardNumber != null)
            {
                encryptedNumber = GeneralUtilities.stringToByteArray(cardNumber);
            }

            // LastFour is taken only when CardNumber is also present in the XML.
            if(cardNumber != null)
                if(lastFour != null)
                {
                    encryptedLastFour = GeneralUtilities.stringToByteArray(lastFour);
                }

            if(lastName != null)
                encryptedLastName = GeneralUtilities.stringToByteArray(lastName);

            if(firstName != null)
                encryptedFirstName = GeneralUtilities.stringToByteArray(firstName);

            if(expiration != null)
                encryptedExpiration = GeneralUtilities.stringToByteArray(expiration);

            if(serviceCodeString != null)
            {
                // A non-numeric ServiceCode throws NumberFormatException, and the catch then skips
                // every tag read after this point, including CardType, the reader fields and
                // EmailAddress.
                serviceCode = Integer.valueOf(serviceCodeString);
                processServiceCode();
            }

            // cardType is replaced by the tag value even when that value is null.
            this.cardType = parser.getTagValue("CardType", xmlString, true);
            this.ksn = parser.getTagValue("ksn", xmlString, true);
            this.encTrack1 = parser.getTagValue("encTrack1", xmlString, true);
            this.encTrack2 = parser.getTagValue("encTrack2", xmlString, true);
            this.encRawDataJson = parser.getTagValue("RawEncryptedReadJson", xmlString, true);
            this.emvKsn = parser.getTagValue("emvKsn", xmlString, true);
            this.emvData = parser.getTagValue("emvData", xmlString, true);
            this.emvType = parser.getTagValue("emvType", xmlString, true);
            this.panCaptureMethod = parser.getTagValue("panCaptureMethod", xmlString, true);

            if(emailAddress != null)
            {
                encryptedEmailAddress = GeneralUtilities.stringToByteArray(emailAddress);
            }

        }
        catch(Exception e)
        {
            logger.exception(null,e);
        }
    }

}
