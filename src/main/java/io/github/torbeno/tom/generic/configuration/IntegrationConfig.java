/*
 * Shared connection settings that every integration config extends: endpoint, credential fields,
 * an SSL trust switch, timeouts in minutes and request logging flags.
 */
package io.github.torbeno.tom.generic.configuration;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class IntegrationConfig implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private String endpoint;
    private String username;
    private String password;
    private String token;
    private String clientId;
    private String clientSecret;
    private Boolean sslTrustAll;
    /**
     * When not configured, timeouts default to 1 minute for connect and 5 minutes for write and
     * read.
     */
    private long connectTimeoutInMin = 1;
    private long writeTimeoutInMin = 5;
    private long readTimeoutInMin = 5;
    private boolean requestLog;
    private boolean requestBodyLog;
}
