/*
 * Carries the Xray cloud client id and secret, which Jackson writes under the snake_case keys
 * client_id and client_secret.
 */
package io.github.torbeno.tom.xraycloud.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class XrayCloudAuthCredentials implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("client_id")
    private String clientId;
    @JsonProperty("client_secret")
    private String clientSecret;
}
