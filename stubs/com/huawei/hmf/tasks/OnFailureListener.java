// Stand-in for Huawei's task library (com.huawei.hmf.tasks) as the HMS IAP stand-in uses it.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
