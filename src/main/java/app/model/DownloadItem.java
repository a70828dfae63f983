/*
 * Parcelable record of one downloaded media item that sorts by size. The parcel constructor reads
 * uri, displayName, size, title, timestamp and path in exactly the order writeToParcel writes
 * them. The selected field is not written, so it comes back false after a round trip.
 */
package app.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class DownloadItem implements Comparable, Parcelable {
    public Uri uri;
    public String displayName;
    public long size;
    public String title;
    public long timestamp;
    public boolean selected;
    public String path;

    /**
     * A new item is stamped with the current time in milliseconds; the parcel constructor restores
     * the stored timestamp instead.
     */
    public DownloadItem() {
        timestamp = System.currentTimeMillis();
    }

    public DownloadItem(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        displayName = in.readString();
        size = in.readLong();
        title = in.readString();
        timestamp = in.readLong();
        path = in.readString();
    }

    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };

    public String toString() {
        return super.toString();
    }

    @Override
    public int compareTo(Object any) {
        DownloadItem any2 = (DownloadItem) any;
        return Long.compare(size, any2.size);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(uri, i);
        parcel.writeString(displayName);
        parcel.writeLong(size);
        parcel.writeString(title);
        parcel.writeLong(timestamp);
        parcel.writeString(path);
    }
}
