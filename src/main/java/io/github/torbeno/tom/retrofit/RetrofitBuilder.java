/*
 * Collects settings through chained with* calls and applies them all in built(). built() adds
 * interceptors and options to the OkHttp client builder and wraps the result in a Retrofit
 * instance with a Jackson converter. The OkHttp builder is a single instance changed in place, so
 * a second built() call registers each interceptor again. built() needs an endpoint set through
 * withEndpoint first.
 */
package io.github.torbeno.tom.retrofit;

import io.github.torbeno.tom.util.UrlUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Builds a Retrofit client: base url with a trailing slash, JSON through Jackson (unknown properties ignored,
 * nulls omitted), optional authorization, interceptors, request logging, timeouts and trust-all SSL.
 */
public class RetrofitBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(RetrofitBuilder.class);

    /**
     * Changed in place by built(); supplied by the caller through the package-private constructor,
     * or created fresh by the public one.
     */
    private final OkHttpClient.Builder clientBuilder;
    private final ObjectMapper objectMapper;
    private final List<Interceptor> interceptors = new ArrayList<>();
    private String endpoint;
    private AuthInterceptor authInterceptor;
    private boolean sslTrustAll;
    private Duration connectTimeout;
    private Duration writeTimeout;
    private Duration readTimeout;
    /**
     * Starts at NONE, so no logging interceptor is added unless withLogger or withBodyLogger is
     * called.
     */
    private HttpLoggingInterceptor.Level logLevel = HttpLoggingInterceptor.Level.NONE;

    public RetrofitBuilder() {
        this(new OkHttpClient.Builder(), createDefaultObjectMapper());
    }

    RetrofitBuilder(OkHttpClient.Builder clientBuilder, ObjectMapper objectMapper) {
        this.clientBuilder = clientBuilder;
        this.objectMapper = objectMapper;
    }

    /**
     * Unknown response properties are ignored instead of failing the read, and null fields are
     * left out of request bodies.
     */
    static ObjectMapper createDefaultObjectMapper() {
        return new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public RetrofitBuilder withEndpoint(String endpoint) {
        // Retrofit rejects a base url whose path lacks a trailing slash, so one is added here.
        this.endpoint = UrlUtils.addSlashIfMissing(endpoint);
        return this;
    }

    public RetrofitBuilder withAuthInterceptor(AuthInterceptor authInterceptor) {
        this.authInterceptor = authInterceptor;
        return this;
    }

    public RetrofitBuilder withSslTrustAll(Boolean sslTrustAll) {
        // A null flag counts as false.
        this.sslTrustAll = Boolean.TRUE.equals(sslTrustAll);
        return this;
    }

    public RetrofitBuilder withConnectTimeout(Duration timeout) {
        this.connectTimeout = timeout;
        return this;
    }

    public RetrofitBuilder withWriteTimeout(Duration timeout) {
        this.writeTimeout = timeout;
        return this;
    }

    public RetrofitBuilder withReadTimeout(Duration timeout) {
        this.readTimeout = timeout;
        return this;
    }

    public RetrofitBuilder withLogger() {
        // Never lowers BODY to BASIC, so the two logging calls give BODY in either order.
        if (logLevel != HttpLoggingInterceptor.Level.BODY) {
            logLevel = HttpLoggingInterceptor.Level.BASIC;
        }
        return this;
    }

    public RetrofitBuilder withBodyLogger() {
        logLevel = HttpLoggingInterceptor.Level.BODY;
        return this;
    }

    public RetrofitBuilder withInterceptors(Interceptor... interceptors) {
        // Appends, so repeated calls add to the interceptors given earlier; these run after the
        // auth interceptor and before the logger.
        this.interceptors.addAll(List.of(interceptors));
        return this;
    }

    public Retrofit built() {
        // OkHttp runs application interceptors in the order they are added: authorization first,
        // then the custom ones, then logging last, so the logged request already carries the auth
        // header.
        if (authInterceptor != null) {
            clientBuilder.addInterceptor(authInterceptor);
        }
        interceptors.forEach(clientBuilder::addInterceptor);
        if (logLevel != HttpLoggingInterceptor.Level.NONE) {
            clientBuilder.addInterceptor(new HttpLoggingInterceptor(LOGGER::info).setLevel(logLevel));
        }
        // A null timeout leaves the OkHttp default in place.
        if (connectTimeout != null) {
            clientBuilder.connectTimeout(connectTimeout);
        }
        if (writeTimeout != null) {
            clientBuilder.writeTimeout(writeTimeout);
        }
        if (readTimeout != null) {
            clientBuilder.readTimeout(readTimeout);
        }
        if (sslTrustAll) {
            trustAll(clientBuilder);
        }
        return new Retrofit.Builder()
                .baseUrl(endpoint)
                .client(clientBuilder.build())
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build();
    }

    private static void trustAll(OkHttpClient.Builder builder) {
        // Accepts any client and server certificate chain and reports no accepted issuers.
        final X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                // every certificate is trusted
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // every certificate is trusted
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            // The hostname verifier also accepts every name, so the host named in the certificate
            // is not compared with the url.
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .hostnameVerifier((hostname, session) -> true);
        } catch (GeneralSecurityException e) {
            // Wraps the checked security exception in an unchecked one, so built() declares no
            // checked exceptions.
            throw new IllegalStateException("Cannot set up trust-all SSL", e);
        }
    }
}
