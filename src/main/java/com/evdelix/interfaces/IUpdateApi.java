/*
 * Update entry points. checkUpdate and showUpdate report through a CommonListener; onDestroy is
 * called as the activity is destroyed.
 */
package com.evdelix.interfaces;

import android.app.Activity;
import android.content.Context;

import com.evdelix.CommonListener;

public interface IUpdateApi {
    void checkUpdate(Activity activity, CommonListener initListener);

    void showUpdate(Activity activity, CommonListener loginListener);

    void onDestroy(Context activity);
}
