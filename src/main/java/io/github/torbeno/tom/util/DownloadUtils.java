/*
 * Fetches a URL with a blocking GET through one shared OkHttp client and returns the whole
 * response body as bytes. A Basic Authorization header is added only when both username and
 * password are non-blank. A non-2xx status, a missing body or an I/O failure each surface as
 * MigrationConnectionException.
 */
package io.github.torbeno.tom.util;

import io.github.torbeno.tom.generic.exception.MigrationConnectionException;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

public final class DownloadUtils {

    /**
     * A single client serves every download, so requests reuse its connection and thread pools
     * instead of building new ones each time.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private DownloadUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static byte[] getContentFromLink(String url) {
        return getContentFromLink(url, null, null);
    }

    /**
     * <p>Downloads the content of a link, with basic authorization when a username and a password are given.</p>
     *
     * @throws MigrationConnectionException when the download fails or the status is not 2xx
     */
    public static byte[] getContentFromLink(String url, String username, String password) {
        final Request.Builder request = new Request.Builder().url(url).get();
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            request.header("Authorization", Credentials.basic(username, password));
        }
        // try-with-resources closes the response, and its body with it, on every path, including
        // when the status check below throws.
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            final ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new MigrationConnectionException(
                        String.format("Could not download %s: response status code %d", url, response.code()));
            }
            return body.bytes();
        } catch (IOException e) {
            throw new MigrationConnectionException(String.format("Could not download %s", url), e);
        }
    }
}
