/*
 * Pairs a list of permission strings with the callback for their result; the constructor stores
 * both references exactly as given, so later changes to the list are visible here.
 */
package com.fenrovan.utils;

import java.util.ArrayList;

public class PMObject {
    public IPMCallBack callBack;
    public ArrayList<String> list;

    public PMObject(IPMCallBack call, ArrayList<String> permissionList) {
        this.callBack = call;
        this.list = permissionList;
    }
}
