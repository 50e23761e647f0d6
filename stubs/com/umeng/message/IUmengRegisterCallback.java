// Stand-in for com.umeng.message.IUmengRegisterCallback of the Umeng push SDK (umsdk:push).
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String errorCode, String errorMessage);
}
