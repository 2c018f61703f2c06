package app.crypto;

import app.keywrap.KeyWrapper;

/** How the storage's AES key is wrapped by a key pair of the device keystore. */
public enum KeyCipherAlgorithm {
    RSA_ECB_OAEPwithSHA_256andMGF1Padding(new KeyWrapper("RSA/ECB/OAEPWithSHA-256AndMGF1Padding"));

    public final KeyWrapper wrapper;

    KeyCipherAlgorithm(KeyWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
