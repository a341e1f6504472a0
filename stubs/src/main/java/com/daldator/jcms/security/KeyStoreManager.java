// Stand-in for the host's KeyStoreManager (not in the repo): the platform's key pair, made once per JVM (RSA
// 2048) since the stand-in has no key store file.
package com.daldator.jcms.security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyStoreManager {

  private static final KeyStoreManager instance = new KeyStoreManager();

  private final KeyPair keyPair;

  private KeyStoreManager() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      keyPair = generator.generateKeyPair();
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public static KeyStoreManager getInstance() {
    return instance;
  }

  public PrivateKey getPrivateKey() {
    return keyPair.getPrivate();
  }

  public PublicKey getPublicKey() {
    return keyPair.getPublic();
  }
}
