// Stand-in for the SKMS agent's parcelable command (com.skms.android.agent), which no registry serves here.
// Written from SkmsConnection: the command code, the service id and the function id.
package com.skms.android.agent;

import android.os.Parcel;
import android.os.Parcelable;

public class SKMSData implements Parcelable {
    public int mCmd;
    public String mServiceId;
    public String mFCId;

    public SKMSData() {
    }

    protected SKMSData(Parcel in) {
        mCmd = in.readInt();
        mServiceId = in.readString();
        mFCId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCmd);
        dest.writeString(mServiceId);
        dest.writeString(mFCId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SKMSData> CREATOR = new Creator<SKMSData>() {
        @Override
        public SKMSData createFromParcel(Parcel in) {
            return new SKMSData(in);
        }

        @Override
        public SKMSData[] newArray(int size) {
            return new SKMSData[size];
        }
    };
}
