/*
 * Unchecked exception with an optional message, usable only inside its package.
 */
package com.google.bitcoin.bouncycastle.crypto;

class RuntimeCryptoException extends RuntimeException {
    RuntimeCryptoException() {
    }

    RuntimeCryptoException(String str) {
        super(str);
    }
}
