package com.fenrovan.utils;

public interface IGoogleSignCallback {
    public void onSuccess(String name, String email, int userId);
    public void onFailed(String errorcode, int internalcode);
}
