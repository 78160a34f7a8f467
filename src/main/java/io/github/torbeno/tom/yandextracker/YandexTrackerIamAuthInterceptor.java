/*
 * Adds IAM bearer authentication to every outgoing OkHttp request. For each request it builds a
 * PS256-signed JWT from the configured service account id, key id and a PEM private key read from
 * disk. It exchanges that JWT at the IAM endpoint, through a freshly built Retrofit client, for an
 * IAM token, then sets the token as the Bearer header alongside the organisation id header.
 * Nothing is cached, so each intercepted request rereads the key file and makes its own token call
 * first.
 */
package io.github.torbeno.tom.yandextracker;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.retrofit.AuthInterceptor;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.yandextracker.dto.YandexTrackerIamTokenResponse;
import io.github.torbeno.tom.yandextracker.dto.YandexTrackerJwt;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.jetbrains.annotations.NotNull;

public class YandexTrackerIamAuthInterceptor extends AuthInterceptor {

  private final YandexTrackerConfig config;
  private final MigrationLogger logger;

  public YandexTrackerIamAuthInterceptor(YandexTrackerConfig config, MigrationLogger logger) {
    this.config = config;
    this.logger = logger;
  }

  @NotNull
  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    var request = chain.request();
    // header() replaces any existing header of that name, while addHeader() appends, so an
    // X-Cloud-Org-Id already on the request stays next to the new one.
    var authenticatedRequest = request.newBuilder()
        .header(getAuthHeaderName(), getAuthHeaderValue())
        .addHeader("X-Cloud-Org-Id", config.getOrgId())
        .build();
    return chain.proceed(authenticatedRequest);
  }

  @Override
  protected String getAuthHeaderValue() {
    // Computed synchronously inside intercept, so each API request waits for a full token round
    // trip before proceeding.
    return String.format("Bearer %s", getIamToken());
  }

  private String getIamToken() {
    var api = initYtIamClient();
    // The PS256 JWT is the one sent; the token string is taken from the response through
    // getIamToken.
    var jwt = new YandexTrackerJwt()
        .setJwt(getPs256Jwt());
    return RetrofitUtils.doCall(api.getIamToken(jwt),
        YandexTrackerIamTokenResponse::getIamToken);
  }

  private String getJwt() {
    // Builds an RS256 signature from both the public and private key, carrying the same claims as
    // getPs256Jwt.
    var algorithm =
        Algorithm.RSA256(
            (RSAPublicKey) getPublic(),
            (RSAPrivateKey) getPrivate());
    return JWT.create()
        .withAudience("https://iam.api.cloud.yandex.net/iam/v1/tokens")
        .withIssuer(config.getServiceAccountId())
        .withKeyId(config.getKeyId())
        .withIssuedAt(new Date())
        .withExpiresAt(new Date(System.currentTimeMillis() + 360_000L))
        .sign(algorithm);
  }

  private String getPs256Jwt() {
    Instant now = Instant.now();

    // The key id goes into the JWT header as kid, next to the explicit PS256 alg.
    return Jwts.builder()
        .header().add("alg", "PS256")
        .keyId(config.getKeyId()).and()
        .issuer(config.getServiceAccountId()).audience()
        .add("https://iam.api.cloud.yandex.net/iam/v1/tokens").and()
        .issuedAt(Date.from(now))
        .expiration(Date.from(now.plus(360, ChronoUnit.SECONDS)))
        .signWith(getPrivate(), SignatureAlgorithm.PS256)
        .compact();
  }

  private YandexTrackerIamClient initYtIamClient() {
    var retrofitBuilder = new RetrofitBuilder()
        .withEndpoint(config.getIamEndpoint() != null ? config.getIamEndpoint() : YandexTrackerIamClient.YT_IAM_URL)
        .withSslTrustAll(config.getSslTrustAll())
        .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
        .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
        .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
    if (config.isRequestLog()) {
      retrofitBuilder.withLogger();
    }
    if (config.isRequestBodyLog()) {
      retrofitBuilder.withBodyLogger();
    }
    return retrofitBuilder.built().create(YandexTrackerIamClient.class);
  }

  private PublicKey getPublic() {
    logger.info("Try to get public key");
    var pk = skippMetaInfo(config.getPublicKeyPath());
    // If skippMetaInfo returned null, StringReader throws here, and the catch below logs it and
    // returns null.
    try (var reader = new PemReader(new StringReader(pk))) {
      PemObject pemObject = reader.readPemObject();
      byte[] keyBytes = pemObject.getContent();
      KeyFactory kf = KeyFactory.getInstance("RSA");
      // Expects X.509 SubjectPublicKeyInfo content, as found in a "BEGIN PUBLIC KEY" block.
      EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
      return kf.generatePublic(keySpec);
    } catch (Exception e) {
      logger.error("Cannot get public key", e);
      return null;
    }
  }

  private PrivateKey getPrivate() {
    logger.info("Try to get private key");
    var pk = skippMetaInfo(config.getPrivateKeyPath());
    try (var reader = new PemReader(new StringReader(pk))) {
      PemObject pemObject = reader.readPemObject();
      byte[] keyBytes = pemObject.getContent();
      KeyFactory kf = KeyFactory.getInstance("RSA");
      // Expects PKCS#8 content ("BEGIN PRIVATE KEY"); other encodings fail in generatePrivate,
      // which is logged, and null is returned.
      EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
      return kf.generatePrivate(keySpec);
    } catch (Exception e) {
      logger.error("Cannot get private key", e);
      return null;
    }
  }

  // Reads the key file, dropping any lines before the PEM header
  private String skippMetaInfo(String filePath) {
    try {
      var lines = Files.readAllLines(Path.of(filePath));
      var result = new ArrayList<String>();
      boolean started = false;
      for (String line : lines) {
        // Once set, started stays true, so every line after the first BEGIN marker is kept,
        // including anything after the END line.
        if (line.startsWith("-----BEGIN")) {
          started = true;
        }
        if (started) {
          result.add(line);
        }
      }
      // Lines are rejoined with "\n" and no trailing newline; a file with no BEGIN line yields an
      // empty string.
      return String.join("\n", result);
    } catch (Exception e) {
      // Any read failure is logged with the path, and null is passed on to the key parser.
      logger.error("Cannot get key from path: " + filePath, e);
      return null;
    }
  }
}
