/*
 * Holds three ints for a download: progress, the current file size and the total file size. The
 * private Parcel constructor and writeToParcel let it travel through a Parcel.
 */
package prayertime.salatuk.myprayer.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wrapper class holds download files model
 */
public class DownloadMuazins implements Parcelable {

    private int mProgress;
    private int mCurrentFileSize;
    private int mTotalFileSize;

    public DownloadMuazins(){}

    /**
     * Used only by CREATOR. It reads the ints in the same order writeToParcel writes them:
     * progress, then current size, then total. A Parcel carries no field names, so changing the
     * order on one side only would swap the values.
     */
    private DownloadMuazins(Parcel in) {
        mProgress = in.readInt();
        mCurrentFileSize = in.readInt();
        mTotalFileSize = in.readInt();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public int getCurrentFileSize() {
        return mCurrentFileSize;
    }

    public void setCurrentFileSize(int currentFileSize) {
        mCurrentFileSize = currentFileSize;
    }

    public int getTotalFileSize() {
        return mTotalFileSize;
    }

    public void setTotalFileSize(int totalFileSize) {
        mTotalFileSize = totalFileSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mProgress);
        dest.writeInt(mCurrentFileSize);
        dest.writeInt(mTotalFileSize);
    }

    /**
     * The Parcelable machinery uses this static CREATOR to rebuild single instances and typed
     * arrays.
     */
    public static final Creator<DownloadMuazins> CREATOR = new Creator<DownloadMuazins>() {
        @Override
        public DownloadMuazins createFromParcel(Parcel in) {
            return new DownloadMuazins(in);
        }

        @Override
        public DownloadMuazins[] newArray(int size) {
            return new DownloadMuazins[size];
        }
    };
}
