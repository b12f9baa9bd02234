/*
 * Receives the usage-access state, true or false, each time a watcher sees it change.
 */
package com.dorritix.applocker.deviceutils;

public interface IPermissionCallback {
    void onPermissionChange(boolean permitted);
}
