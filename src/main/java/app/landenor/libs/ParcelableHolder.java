package app.landenor.libs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries an object that is not Parcelable through an Intent or a Bundle inside this process: the
 * object stays in a table here and only its key goes into the parcel.
 */
public class ParcelableHolder implements Parcelable {
	private static final Map<Integer, Object> values = new HashMap<Integer, Object>();
	private static int nextKey = 0;

	private final int key;

	public ParcelableHolder(Object value) {
		synchronized (values) {
			key = nextKey++;
			values.put(key, value);
		}
	}

	private ParcelableHolder(int key) {
		this.key = key;
	}

	public Object getValue() {
		synchronized (values) {
			return values.get(key);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(key);
	}

	public static final Parcelable.Creator<ParcelableHolder> CREATOR = new Parcelable.Creator<ParcelableHolder>() {
		@Override
		public ParcelableHolder createFromParcel(Parcel source) {
			return new ParcelableHolder(source.readInt());
		}

		@Override
		public ParcelableHolder[] newArray(int size) {
			return new ParcelableHolder[size];
		}
	};
}
