package com.fenrovan.utils;

public interface IPMCallBack {
    void PermissionDenied(String permissionStr);

    void onPermissionGrant();
}
