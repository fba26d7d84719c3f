// Stands in for the Tencent QQ SDK (com.tencent.tauth), which can't be had: QQ sharing is not available.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
