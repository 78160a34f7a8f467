/*
 * Signs each outgoing OkHttp request for the Zephyr cloud API with a JWT from the library's
 * JwtGenerator, then forwards it. intercept reads the request, generateJwt builds the signing URI
 * from the endpoint plus the request's path and query, and the JWT goes under getAuthHeaderName()
 * together with a zapiAccessKey header.
 */
package io.github.torbeno.tom.zephyrcloud;

import com.thed.zephyr.cloud.rest.ZFJCloudRestClient;
import com.thed.zephyr.cloud.rest.client.JwtGenerator;

import io.github.torbeno.tom.retrofit.AuthInterceptor;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import lombok.RequiredArgsConstructor;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

@RequiredArgsConstructor
public class ZapiAuthInterceptor extends AuthInterceptor {

   private final String endpoint;

   private final String accessKey;

   private final String secretKey;

   private final String accountId;

   @Override
   public Response intercept(Interceptor.Chain chain) throws IOException {
      Request request = chain.request();

      String jwt = generateJwt(request);

      // header replaces any existing auth header, while addHeader appends the access key.
      Request authenticatedRequest = request.newBuilder()
            .header(getAuthHeaderName(), jwt)
            .addHeader("zapiAccessKey", accessKey)
            .build();

      return chain.proceed(authenticatedRequest);
   }

   private String generateJwt(Request request) throws IOException {
      String query = request.url().encodedQuery();
      // strip the endpoint's own path (e.g. "/connect"), leaving the API path relative to the endpoint
      String path = request.url().encodedPath().substring(URI.create(endpoint).getPath().length())
            + (query == null ? "" : "?" + query);

      URI uri;
      try {
         // Rejoining with the full endpoint rebuilds the absolute URL that gets signed.
         uri = new URI(endpoint.concat(path));
      } catch (URISyntaxException e) {
         throw new IOException(e);
      }
      // A fresh client is built on every request, from the four configured credentials.
      ZFJCloudRestClient client = ZFJCloudRestClient.restBuilder(endpoint, accessKey, secretKey, accountId).build();

      JwtGenerator jwtGenerator = client.getJwtGenerator();

      // The token is signed as a GET with an expiry argument of 360, whatever the request's actual
      // method.
      return jwtGenerator.generateJWT("GET", uri, 360);
   }

   /**
    * Returns null because intercept computes the header value per request.
    */
   @Override
   protected String getAuthHeaderValue() {
      return null;
   }

}
