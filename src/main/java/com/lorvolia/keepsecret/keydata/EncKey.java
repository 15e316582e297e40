package com.lorvolia.keepsecret.keydata;

/**
 * Entity mapped to table "ENC_KEY".
 *
 */
public final class EncKey {
    public long keyId;
    public String uid;
    /** Not-null value. */
    public String encKey;
    /** Not-null value. */
    public String salt;

    public EncKey(long key_id, String uid, String enc_key, String salt) {
        this.keyId = key_id;
        this.uid = uid;
        this.encKey = enc_key;
        this.salt = salt;
    }
}
