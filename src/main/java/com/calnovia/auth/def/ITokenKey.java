package com.calnovia.auth.def;

/**
 * A key with an id that can sign data.
 */
public interface ITokenKey extends IApiKey {

    String getId();

    void setId(String id);

    byte[] applySignature(byte[] data);
}
