/*
 * Two callbacks, one for permission success and one for failure.
 */
package com.evdelix.union.dl_base.utils;

public interface IPermissionCallback {
    void onPermissionSuccess();

    void onPermissionFail();
}
