/*
 * Reports the outcome of a permission request: a grant, or a denial with a reason string.
 */
package com.fenrovan.utils;

public interface IPMCallBack {
    void PermissionDenied(String reason);

    void onPermissionGrant();
}
