/*
 * Joins a base error text with optional details as "base (details)", so "Failed" and "timeout"
 * give "Failed (timeout)"; the text is built on the first getMessage call and cached.
 */
package net.mirivex.sassvault;

class ErrorMessageBuilder {
    private String mBase;
    private String mDetails;
    private String mMessage;

    ErrorMessageBuilder(String base, String details) {
        mBase = base;
        mDetails = details;
    }

    public String getMessage() {
        if (mMessage == null) {
            final StringBuilder builder = new StringBuilder(mBase);
            if (mDetails != null) {
                builder.append(" (").append(mDetails).append(")");
            }
            mMessage = builder.toString();
        }
        return mMessage;
    }
}
