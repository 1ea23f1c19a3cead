// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): no account signs in through it.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
