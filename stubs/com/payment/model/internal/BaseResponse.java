// Stands in for the payment gateway SDK's response base: the status code and text, plus the data
// (the payment page address of a 1000/1001 answer).
package com.payment.model.internal;

import android.os.Parcel;

public class BaseResponse extends ResponseStatus {
    private String data;

    public BaseResponse() { }

    protected BaseResponse(Parcel in) {
        super(in);
        data = in.readString();
    }

    public String getData() {
        return data;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(data);
    }
}
