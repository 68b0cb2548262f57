// Stand-in for the LINE SDK, called members only: the login screen's answer; c(message) is a
// failed one.
package com.linecorp.linesdk.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

import m.g.b.e;

public class LineLoginResult implements Parcelable {
    private final e responseCode;
    private final String errorMessage;

    private LineLoginResult(e responseCode, String errorMessage) {
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    public static LineLoginResult c(String errorMessage) {
        return new LineLoginResult(e.INTERNAL_ERROR, errorMessage);
    }

    public e getResponseCode() {
        return responseCode;
    }

    /**
     * Always null in this stub, because c() is the only way to build a result and it gives an
     * INTERNAL_ERROR one; in the LINE SDK a successful login carries the user's credential and
     * profile.
     */
    public LineCredential getLineCredential() {
        return null;
    }

    public LineProfile getLineProfile() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(responseCode.name());
        dest.writeString(errorMessage);
    }

    public static final Creator<LineLoginResult> CREATOR = new Creator<LineLoginResult>() {
        @Override
        public LineLoginResult createFromParcel(Parcel in) {
            return new LineLoginResult(e.valueOf(in.readString()), in.readString());
        }

        @Override
        public LineLoginResult[] newArray(int size) {
            return new LineLoginResult[size];
        }
    };
}
