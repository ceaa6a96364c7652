package com.payment.android.sdk.secure.model.card;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.payment.android.sdk.secure.data.CardType;

import java.lang.ref.WeakReference;

/**
 * Parcelable card details. Only the type, number, expiry and secured flag cross a Parcel. The
 * context is never written.
 */
public final class CardInfo implements Parcelable {

  private String cardNumber = "";
  private String expiry = "";
  private CardType cardType;
  private WeakReference<Context> context;
  private boolean secured = false;

  /**
   * Initialise {@link CardType} and {@link Context}.
   * @param context the context, held weakly
   * @param type the card type, see {@link CardType}
   */
  public CardInfo(Context context, CardType type) {
    this.context = new WeakReference<>(context);
    this.cardType = type;
  }

  private CardInfo() {}

  public WeakReference<Context> getContext() {
    return context;
  }

  /**
   * Set card number.
   * @param cardNumber card number
   */
  public void setCardNumber(String cardNumber) {
    this.cardNumber = cardNumber;
  }

  /**
   * Set secured flag.
   * This is default to false.
   * @param secured secured flag
   */
  public void setSecured(boolean secured) {
    this.secured = secured;
  }

  /**
   * @return card type set in the constructor, may be null when read from a {@link android.os.Parcel}.
   */
  public CardType getCardType() {
    return cardType;
  }

  /**
   * Set card expiry date.
   * @param expiry expiry date
   */
  public void setExpiry(String expiry) {
    this.expiry = expiry;
  }

  /**
   * @return the card number
   */
  public String getCardNumber() {
    return cardNumber;
  }

  /**
   * @return the card expiry date
   */
  public String getExpiry() {
    return expiry;
  }

  @Override public int describeContents() {
    return 0;
  }

  public boolean isSecured() {
    return secured;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // The type travels as its ordinal, with -1 standing for null, so writer and reader need the
    // same CardType constant order.
    dest.writeInt(this.cardType == null ? -1 : this.cardType.ordinal());
    dest.writeString(this.cardNumber);
    dest.writeString(this.expiry);
    dest.writeByte(this.secured ? (byte) 1 : (byte) 0);
  }

  /**
   * Reads must follow the exact order and types of writeToParcel: int, string, string, byte. A
   * copy built here leaves context null, so getContext() returns null rather than a reference.
   */
  protected CardInfo(Parcel in) {
    int tmpCardType = in.readInt();
    this.cardType = tmpCardType == -1 ? null : CardType.values()[tmpCardType];
    this.cardNumber = in.readString();
    this.expiry = in.readString();
    this.secured = in.readByte() != 0;
  }

  public static final Parcelable.Creator<CardInfo> CREATOR =
      new Parcelable.Creator<CardInfo>() {
        @Override public CardInfo createFromParcel(Parcel source) {
          return new CardInfo(source);
        }

        @Override public CardInfo[] newArray(int size) {
          return new CardInfo[size];
        }
      };
}
