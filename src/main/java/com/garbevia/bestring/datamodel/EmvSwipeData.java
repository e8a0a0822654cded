/*
 * Carries the fields of one decoded card swipe as strings, filled from a key-value map, through
 * setters, or from an Android Parcel. The card type is not read from the map or the parcel: it is
 * derived from the masked card number by CreditCardUtils whenever that number is assigned through
 * the map constructor, setMaskedPAN or the parcel constructor. writeToParcel and the parcel
 * constructor move the 28 string fields in one fixed order, so both lists must change together.
 * getTabName builds a short display label from the cardholder name and the last four characters of
 * the masked number.
 */
package com.garbevia.bestring.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.utilities.CreditCardUtils;

import java.util.Map;

/**
 * Implements Parcelable so a swipe can be placed in a Bundle or Intent and rebuilt in another
 * component.
 */
public class EmvSwipeData implements Parcelable {

    //variables

    private String cardDataMacAlgorithmIdAndMacDOL;
    private String cardholderName;
    private String data;
    private String encTrack1;
    private String encTrack2;
    private String encTrack3;
    private String encTracks;
    private String encWorkingKey;
    private String expiryDate;
    private String finalMessage;
    private String firstSubsidiaryAccountNumber;
    private String formatID;
    private String ksn;
    private String mac;

    /**
     * Each assignment of this field inside the class is followed by recomputing type from it.
     */
    private String maskedPAN;
    private String PAN;

    private String partialTrack;
    private String productType;
    private String randomNumber;
    private String secondSubsidiaryAccountNumber;
    private String serviceCode;
    private String track1Length;
    private String track1Status;
    private String track2Length;
    private String track2Status;
    private String track3Length;
    private String track3Status;
    private String trackEncoding;
    /**
     * Not written to the parcel; it is rebuilt from maskedPAN on read, so after a round trip it
     * reflects the masked number rather than any value passed to setType.
     */
    private CreditCardType type;

    //methods

    public EmvSwipeData() {

    }

    /**
     * Copies each value by its key name; the keys match the field names, with PAN in capitals. A
     * key absent from the map leaves the field as whatever get returns, which is null for HashMap
     * and similar standard maps. A null map throws NullPointerException on the first get.
     */
    public EmvSwipeData(final Map<String, String> decodeData) {
        cardDataMacAlgorithmIdAndMacDOL = decodeData.get("cardDataMacAlgorithmIdAndMacDOL");
        cardholderName = decodeData.get("cardholderName");
        data = decodeData.get("data");
        encTrack1 = decodeData.get("encTrack1");
        encTrack2 = decodeData.get("encTrack2");
        encTrack3 = decodeData.get("encTrack3");
        encTracks = decodeData.get("encTracks");
        encWorkingKey = decodeData.get("encWorkingKey");
        expiryDate = decodeData.get("expiryDate");
        finalMessage = decodeData.get("finalMessage");
        firstSubsidiaryAccountNumber = decodeData.get("firstSubsidiaryAccountNumber");
        formatID = decodeData.get("formatID");
        ksn = decodeData.get("ksn");
        mac = decodeData.get("mac");
        maskedPAN = decodeData.get("maskedPAN");
        PAN = decodeData.get("PAN");
        partialTrack = decodeData.get("partialTrack");
        productType = decodeData.get("productType");
        randomNumber = decodeData.get("randomNumber");
        secondSubsidiaryAccountNumber = decodeData.get("secondSubsidiaryAccountNumber");
        serviceCode = decodeData.get("serviceCode");
        track1Length = decodeData.get("track1Length");
        track1Status = decodeData.get("track1Status");
        track2Length = decodeData.get("track2Length");
        track2Status = decodeData.get("track2Status");
        track3Length = decodeData.get("track3Length");
        track3Status = decodeData.get("track3Status");
        trackEncoding = decodeData.get("trackEncoding");
        // Must run after maskedPAN is assigned above, since the type is derived from it; moving it
        // earlier would pass null to getCreditCardType.
        type = CreditCardUtils.getCreditCardType(maskedPAN);
    }

    public String getCardDataMacAlgorithmIdAndMacDOL() {
        return cardDataMacAlgorithmIdAndMacDOL;
    }

    public void setCardDataMacAlgorithmIdAndMacDOL(final String value) {
        cardDataMacAlgorithmIdAndMacDOL = value;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(final String value) {
        cardholderName = value;
    }

    public String getData() {
        return data;
    }

    public void setData(final String value) {
        data = value;
    }

    public String getEncTrack1() {
        return encTrack1;
    }

    public void setEncTrack1(final String value) {
        encTrack1 = value;
    }

    public String getEncTrack2() {
        return encTrack2;
    }

    public void setEncTrack2(final String value) {
        encTrack2 = value;
    }

    public String getEncTrack3() {
        return encTrack3;
    }

    public void setEncTrack3(final String value) {
        encTrack3 = value;
    }

    public String getEncTracks() {
        return encTracks;
    }

    public void setEncTracks(final String value) {
        encTracks = value;
    }

    public String getEncWorkingKey() {
        return encWorkingKey;
    }

    public void setEncWorkingKey(final String value) {
        encWorkingKey = value;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(final String value) {
        expiryDate = value;
    }

    public String getFinalMessage() {
        return finalMessage;
    }

    public void setFinalMessage(final String value) {
        finalMessage = value;
    }

    public String getFirstSubsidiaryAccountNumber() {
        return firstSubsidiaryAccountNumber;
    }

    public void setFirstSubsidiaryAccountNumber(final String value) {
        firstSubsidiaryAccountNumber = value;
    }

    public String getFormatID() {
        return formatID;
    }

    public void setFormatID(final String value) {
        formatID = value;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(final String value) {
        ksn = value;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(final String value) {
        mac = value;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(final String value) {
        maskedPAN = value;
        // Recomputes the type so a new masked number never leaves the type from the old one
        // behind.
        type = CreditCardUtils.getCreditCardType(maskedPAN);
    }

    public String getPAN() {
        return PAN;
    }

    public void setPAN(final String value) {
        PAN = value;
    }

    public String getPartialTrack() {
        return partialTrack;
    }

    public void setPartialTrack(final String value) {
        partialTrack = value;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(final String value) {
        productType = value;
    }

    public String getRandomNumber() {
        return randomNumber;
    }

    public void setRandomNumber(final String value) {
        randomNumber = value;
    }

    public String getSecondSubsidiaryAccountNumber() {
        return secondSubsidiaryAccountNumber;
    }

    public void setSecondSubsidiaryAccountNumber(final String value) {
        secondSubsidiaryAccountNumber = value;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(final String value) {
        serviceCode = value;
    }

    public String getTrack1Length() {
        return track1Length;
    }

    public void setTrack1Length(final String value) {
        track1Length = value;
    }

    public String getTrack1Status() {
        return track1Status;
    }

    public void setTrack1Status(final String value) {
        track1Status = value;
    }

    public String getTrack2Length() {
        return track2Length;
    }

    public void setTrack2Length(final String value) {
        track2Length = value;
    }

    public String getTrack2Status() {
        return track2Status;
    }

    public void setTrack2Status(final String value) {
        track2Status = value;
    }

    public String getTrack3Length() {
        return track3Length;
    }

    public void setTrack3Length(final String value) {
        track3Length = value;
    }

    public String getTrack3Status() {
        return track3Status;
    }

    public void setTrack3Status(final String value) {
        track3Status = value;
    }

    public String getTrackEncoding() {
        return trackEncoding;
    }

    public void setTrackEncoding(final String value) {
        trackEncoding = value;
    }

    public CreditCardType getType() {
        return type;
    }

    /**
     * Overrides the derived type only until the next setMaskedPAN call, which replaces it.
     */
    public void setType(final CreditCardType value) {
        type = value;
    }

    /**
     * Expects a name in the form surname/given names and a masked number of at least four
     * characters. For cardholderName "DOE/JANE " and maskedPAN "XXXXXXXXXXXX1234", the part after
     * the slash trims to "JANE", the part before it to "DOE", and the result is "JANE DOE - 1234".
     */
    public String getTabName() {
        String cardholderName = this.cardholderName;
        String maskedPAN = this.maskedPAN;
        // With no slash, indexOf gives -1, so the first substring takes the whole name but
        // substring(0, -1) throws StringIndexOutOfBoundsException; a null name throws
        // NullPointerException.
        String cardName = cardholderName.substring(cardholderName.indexOf('/') + 1, cardholderName.length()).trim() + " " + cardholderName.substring(0, cardholderName.indexOf('/')).trim();
        // Takes the last four characters; a masked number shorter than four throws
        // StringIndexOutOfBoundsException, and a null one throws NullPointerException.
        maskedPAN = " - " + maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length());
        return cardName + maskedPAN;
    }



    //parcel

    protected EmvSwipeData(Parcel in) {
        // Reads strings in exactly the order writeToParcel writes them; a Parcel carries no field
        // names, so swapping two lines would put each value in the other's field.
        this.cardDataMacAlgorithmIdAndMacDOL = in.readString();
        this.cardholderName = in.readString();
        this.data = in.readString();
        this.encTrack1 = in.readString();
        this.encTrack2 = in.readString();
        this.encTrack3 = in.readString();
        this.encTracks = in.readString();
        this.encWorkingKey = in.readString();
        this.expiryDate = in.readString();
        this.finalMessage = in.readString();
        this.firstSubsidiaryAccountNumber = in.readString();
        this.formatID = in.readString();
        this.ksn = in.readString();
        this.mac = in.readString();
        this.maskedPAN = in.readString();
        this.PAN = in.readString();
        this.partialTrack = in.readString();
        this.productType = in.readString();
        this.randomNumber = in.readString();
        this.secondSubsidiaryAccountNumber = in.readString();
        this.serviceCode = in.readString();
        this.track1Length = in.readString();
        this.track1Status = in.readString();
        this.track2Length = in.readString();
        this.track2Status = in.readString();
        this.track3Length = in.readString();
        this.track3Status = in.readString();
        this.trackEncoding = in.readString();
        // type is not stored in the parcel and is rederived here from the restored maskedPAN.
        this.type = CreditCardUtils.getCreditCardType(maskedPAN);
    }

    @Override
    public int describeContents() {
        // Zero because only strings are written and no file descriptors are included.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes defines the layout the Parcel constructor reads back; add,
        // remove or move a field in both places at once.
        dest.writeString(cardDataMacAlgorithmIdAndMacDOL);
        dest.writeString(cardholderName);
        dest.writeString(data);
        dest.writeString(encTrack1);
        dest.writeString(encTrack2);
        dest.writeString(encTrack3);
        dest.writeString(encTracks);
        dest.writeString(encWorkingKey);
        dest.writeString(expiryDate);
        dest.writeString(finalMessage);
        dest.writeString(firstSubsidiaryAccountNumber);
        dest.writeString(formatID);
        dest.writeString(ksn);
        dest.writeString(mac);
        dest.writeString(maskedPAN);
        dest.writeString(PAN);
        dest.writeString(partialTrack);
        dest.writeString(productType);
        dest.writeString(randomNumber);
        dest.writeString(secondSubsidiaryAccountNumber);
        dest.writeString(serviceCode);
        dest.writeString(track1Length);
        dest.writeString(track1Status);
        dest.writeString(track2Length);
        dest.writeString(track2Status);
        dest.writeString(track3Length);
        dest.writeString(track3Status);
        dest.writeString(trackEncoding);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances when
     * unparceling.
     */
    public static final Parcelable.Creator<EmvSwipeData> CREATOR = new Parcelable.Creator<EmvSwipeData>() {
        @Override
        public EmvSwipeData createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which is why that constructor must
            // read fields in the write order.
            return new EmvSwipeData(in);
        }

        @Override
        public EmvSwipeData[] newArray(int size) {
            // Returns an array of nulls of the requested size, as Parcelable.Creator expects for
            // typed array reads.
            return new EmvSwipeData[size];
        }
    };
}
