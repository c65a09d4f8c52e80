package net.mirivex.sassvault;

import android.util.Patterns;

/**
 * Input rules of the sign-in and settings screens.
 */
class FieldValidator {
    /**
     * A user principal name has the form of an e-mail address.
     */
    static boolean isUpn(String upn) {
        return upn != null && Patterns.EMAIL_ADDRESS.matcher(upn).matches();
    }

    static boolean isPassword(String password) {
        return password != null && !password.isEmpty();
    }

    static boolean isUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches() && url.matches("(?i)https?://.*");
    }
}
