// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): no account signs in through it.
// It takes the content and does nothing more.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public ShareDialog(Activity activity) {
    }

    public void show(ShareLinkContent content) {
    }
}
