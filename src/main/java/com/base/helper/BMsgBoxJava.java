/*
 * Builds an AlertDialog from whatever the last Create stored; mBtnType appears only in the log
 * line and does not change the dialog.
 */
package com.base.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

/**
 * A message box the engine fills with Create and then runs on the UI thread. The first button is
 * the positive one; the second shows only when it has a label.
 */
public class BMsgBoxJava implements Runnable {
    /**
     * Static, so setTAG changes the log tag for every instance.
     */
    private static String TAG = "BMsgBoxJava";

    private Context mContext;
    private String mTitle;
    private String mMsg;
    private String mBtnType;
    private String mBtn1;
    private String mBtn2;

    public static void setTAG(String tag) {
        TAG = tag;
    }

    public void Create(Context context, String title, String msg, String btnType, String btn1, String btn2) {
        mContext = context;
        mTitle = title;
        mMsg = msg;
        mBtnType = btnType;
        mBtn1 = btn1;
        mBtn2 = btn2;
    }

    @Override
    public void run() {
        Log.i(TAG, "MsgBox " + mBtnType + ": " + mTitle);
        // Both buttons get a null listener, so a tap only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setMessage(mMsg)
                .setPositiveButton(mBtn1, null);
        if (mBtn2 != null && !mBtn2.isEmpty()) {
            builder.setNegativeButton(mBtn2, null);
        }
        // show must run on the UI thread, and an Activity context is needed to add the dialog's
        // window.
        builder.show();
    }
}
