/*
 * Callback told whether initialization yielded a user id greater than zero.
 */
package com.quanefen.analytics;

public interface IUploadData {
    void checkComplete(boolean initOk);
}
