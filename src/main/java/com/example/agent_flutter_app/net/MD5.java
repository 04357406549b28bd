/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex.
 */
package com.example.agent_flutter_app.net;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @apiNote MD5摘要
 */
public class MD5 {

    /**
     * @apiNote 字符串的MD5值（32位小写十六进制）
     */
    public String getMD5ofStr(String inbuf) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(inbuf.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, ...) reads the digest as a positive number, and %032x pads with zeros
            // so a digest starting with zero bytes still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
