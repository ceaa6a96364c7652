/*
 * Collects payer details and card data through the setters. In toJson it turns the card fields
 * into an encrypted token before building the request body. The encryption mode follows the
 * environment configured in the SdkConfig singleton, read again at each toJson call. The Parcel
 * constructor and writeToParcel carry all seventeen fields, raw card data included, in one fixed
 * order, so a rebuilt copy can still encrypt.
 */
package com.payment.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.payment.gateway.sdk.core.json.JsonObject;
import com.payment.gateway.sdk.core.client.SdkConfig;
import com.payment.gateway.sdk.core.client.network.request.serialization.JsonConvertible;
import com.payment.android.sdk.secure.crypto.PayCrypto;
import com.payment.gateway.sdk.core.environment.Environment;

public final class PaymentRequest implements Parcelable, JsonConvertible {
    private String name;
    private String email;
    private String mobileNo;
    private String accountNo;
    private String cardNumber;
    private int expiryMonth;
    private int expiryYear;
    private String cvv;
    private String cardHolder;
    private String cardBank;
    private String cardCountry;
    private boolean cardTokenize;
    private String interestType;
    private int installmentPeriod;
    private String token;
    private String qrType;
    private String fxRateId;

    public PaymentRequest() {}

    protected PaymentRequest(Parcel in) {
        name = in.readString();
        email = in.readString();
        mobileNo = in.readString();
        accountNo = in.readString();
        cardNumber = in.readString();
        expiryMonth = in.readInt();
        expiryYear = in.readInt();
        cvv = in.readString();
        cardHolder = in.readString();
        cardBank = in.readString();
        cardCountry = in.readString();
        // The boolean travels as one byte, and any nonzero value reads back as true.
        cardTokenize = in.readByte() != 0;
        interestType = in.readString();
        installmentPeriod = in.readInt();
        token = in.readString();
        qrType = in.readString();
        fxRateId = in.readString();
    }

    /**
     * Sandbox maps to the crypto SANDBOX mode. Production and ProductionIndonesia both map to
     * PRODUCTION, because any value not equal to Sandbox takes the second branch.
     */
    private com.payment.android.sdk.secure.crypto.Environment resolveEnvironmentType() {
        return SdkConfig.getInstance().getSettings().getEnvironment().equals(Environment.Sandbox) ? com.payment.android.sdk.secure.crypto.Environment.SANDBOX : com.payment.android.sdk.secure.crypto.Environment.PRODUCTION;
    }

    /**
     * Always returns null; a request cannot be rebuilt from JSON.
     */
    @Override public final Object fromJson(String content) {
        return null;
    }

    @Override public final String toJson() {
        String json = "";
        String secureToken = "";

        // If creating the crypto object or encrypting throws, secureToken stays empty and the
        // request is still built, with an empty securePayToken.
        try {
            PayCrypto crypto = new PayCrypto(resolveEnvironmentType());
            // Card number, expiry, CVV and holder name go only into this token; none of them is
            // put into the JSON below.
            secureToken = crypto.encryptCardData(cardNumber, expiryMonth, expiryYear, cvv, cardHolder);
        } catch (Exception ignored) { }

        try {
            // Unset String fields are passed as null and unset int fields as 0.
            JsonObject data = new JsonObject();
            data.put("name", name);
            data.put("email", email);
            data.put("mobileNo", mobileNo);
            data.put("accountNo", accountNo);
            data.put("securePayToken", secureToken);
            data.put("cardBank", cardBank);
            data.put("cardCountry", cardCountry);
            data.put("cardTokenize", cardTokenize);
            data.put("interestType", interestType);
            data.put("installmentPeriod", installmentPeriod);
            data.put("token", token);
            data.put("qrType", qrType);
            // The JSON key is spelled fxRateID with upper-case ID, unlike the field name.
            data.put("fxRateID", fxRateId);
            // Any exception while building leaves the empty string set above as the result.
            json = data.toString();
        } catch (Exception ignored) {}

        return json;
    }

    /**
     * Month and year are stored as given, with no range check; they are used only as input to the
     * encryption.
     */
    public final void setExpiryMonth(int expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public final void setCardTokenize(boolean cardTokenize) {
        this.cardTokenize = cardTokenize;
    }

    public final void setExpiryYear(int expiryYear) {
        this.expiryYear = expiryYear;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setInstallmentPeriod(int installmentPeriod) {
        this.installmentPeriod = installmentPeriod;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public final void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public final void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public final void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public final void setCardBank(String cardBank) {
        this.cardBank = cardBank;
    }

    public final void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    public final void setInterestType(String interestType) {
        this.interestType = interestType;
    }

    public final void setFxRateId(String fxRateId) {
        this.fxRateId = fxRateId;
    }

    @Override public final int describeContents() {
        return 0;
    }

    /**
     * Fields must be written in exactly the order the Parcel constructor reads them. A new field
     * must go at the same position in both, or every later field is read shifted.
     */
    @Override public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(mobileNo);
        dest.writeString(accountNo);
        dest.writeString(cardNumber);
        dest.writeInt(expiryMonth);
        dest.writeInt(expiryYear);
        dest.writeString(cvv);
        dest.writeString(cardHolder);
        dest.writeString(cardBank);
        dest.writeString(cardCountry);
        // Writes 1 for true and 0 for false, matching the nonzero test on read.
        dest.writeByte((byte) (cardTokenize ? 1 : 0));
        dest.writeString(interestType);
        dest.writeInt(installmentPeriod);
        dest.writeString(token);
        dest.writeString(qrType);
        dest.writeString(fxRateId);
    }

    public static final Creator<PaymentRequest> CREATOR = new Creator<PaymentRequest>() {
        @Override public PaymentRequest createFromParcel(Parcel in) {
            return new PaymentRequest(in);
        }
        @Override public final PaymentRequest[] newArray(int size) {
            return new PaymentRequest[size];
        }
    };
}
