// A plain stand-in for Google sign-in, which is not rebuilt: the account is made from the name
// the account chooser returned (for Google accounts, the e-mail address).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    /** The account name itself serves as the id. */
    public String getId() {
        return name;
    }

    /** The part of the account name before '@'. */
    public String getDisplayName() {
        int at = name.indexOf('@');
        return at > 0 ? name.substring(0, at) : name;
    }

    /** The chooser gives no photo. */
    public Uri getPhotoUrl() {
        return null;
    }
}
