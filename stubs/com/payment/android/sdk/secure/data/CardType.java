// Stands in for the payment gateway SDK's card types (only CardInfo names the type; no code picks one).
package com.payment.android.sdk.secure.data;

public enum CardType {
}
