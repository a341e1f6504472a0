// Stand-in for the host's JwtManager (not in the repo): signs JSON web tokens (RS256) with jose4j.
package com.daldator.jcms.security;

import com.daldator.jcms.Member;

import java.security.PrivateKey;
import java.util.Map;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

public class JwtManager {

  private static final JwtManager instance = new JwtManager();

  public static JwtManager getInstance() {
    return instance;
  }

  /** The claims signed with the key. */
  public String generateToken(JwtClaims claims, PrivateKey key) throws JoseException {
    return sign(claims, key, null);
  }

  /**
   * A token for the member (subject its login, memberId claim its id) from the issuer, valid for the given
   * minutes; audience, key id and extra claims when given.
   */
  public String generateToken(PrivateKey key, Member member, String issuer, long expirationMinutes, String audience,
      String keyId, Map<String, Object> extraClaims, String subject) throws JoseException {
    JwtClaims claims = new JwtClaims();
    claims.setIssuer(issuer);
    if (audience != null) {
      claims.setAudience(audience);
    }
    claims.setExpirationTimeMinutesInTheFuture(expirationMinutes);
    claims.setGeneratedJwtId();
    claims.setIssuedAtToNow();
    claims.setSubject(subject != null ? subject : member.getLogin());
    claims.setStringClaim("memberId", member.getId());
    if (extraClaims != null) {
      for (Map.Entry<String, Object> e : extraClaims.entrySet()) {
        claims.setClaim(e.getKey(), e.getValue());
      }
    }
    return sign(claims, key, keyId);
  }

  /** The claims signed with the key (RS256), with the key id in the header when given. */
  private static String sign(JwtClaims claims, PrivateKey key, String keyId) throws JoseException {
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(key);
    if (keyId != null) {
      jws.setKeyIdHeaderValue(keyId);
    }
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }
}
