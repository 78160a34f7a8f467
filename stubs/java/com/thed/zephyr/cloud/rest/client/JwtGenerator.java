// Stands in for JwtGenerator of the Zephyr for Jira Cloud REST client library, which Maven Central does not serve:
// signs the HS256 token (iss, sub, iat, exp, qsh) that ZAPI cloud expects, with java-jwt.
package com.thed.zephyr.cloud.rest.client;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class JwtGenerator {

    private final String basePath;
    private final String accessKey;
    private final String secretKey;
    private final String accountId;

    public JwtGenerator(String zephyrBaseUrl, String accessKey, String secretKey, String accountId) {
        this.basePath = URI.create(zephyrBaseUrl).getPath();
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.accountId = accountId;
    }

    /** The Authorization header value "JWT token" for a request of this method to this URI. */
    public String generateJWT(String method, URI uri, int expirySeconds) {
        var now = Instant.now();
        var path = uri.getRawPath().startsWith(basePath) ? uri.getRawPath().substring(basePath.length()) : uri.getRawPath();
        return "JWT " + JWT.create()
                .withIssuer(accessKey)
                .withSubject(accountId)
                .withIssuedAt(now)
                .withExpiresAt(now.plusSeconds(expirySeconds))
                .withClaim("qsh", queryStringHash(method, path, uri.getRawQuery()))
                .sign(Algorithm.HMAC256(secretKey));
    }

    /**
     * SHA-256 hex of the canonical request: METHOD&amp;path (relative to the ZAPI base)&amp;query parameters sorted by name,
     * RFC 3986 encoded, values of one name joined by ",".
     */
    public static String queryStringHash(String method, String relativePath, String rawQuery) {
        var params = new TreeMap<String, List<String>>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                var kv = pair.split("=", 2);
                params.computeIfAbsent(encode(kv[0]), k -> new ArrayList<>()).add(encode(kv.length > 1 ? kv[1] : ""));
            }
        }
        var query = params.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue().stream().sorted().collect(Collectors.joining(",")))
                .collect(Collectors.joining("&"));
        var canonical = method.toUpperCase() + "&" + (relativePath.isEmpty() ? "/" : relativePath) + "&" + query;
        try {
            var digest = MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String raw) {
        return URLEncoder.encode(URLDecoder.decode(raw, StandardCharsets.UTF_8), StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
