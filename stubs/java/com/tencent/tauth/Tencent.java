// Stands in for the Tencent QQ SDK (com.tencent.tauth), which can't be had: QQ sharing is not available.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Every share reports, through the listener's onError, that QQ is not available.
 */
public class Tencent {

    /**
     * appId and context are ignored here, unlike the real SDK, which uses the app id.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(-1, "QQ is not available",
                    "the Tencent QQ SDK is not part of this build; nothing was shared"));
        }
    }

    /** No QQ screen is ever started, so there is never a result to handle. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }
}
