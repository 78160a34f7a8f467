/*
 * Tracker settings layered on IntegrationConfig: service account, key and organisation ids, key
 * file paths, a test issue key and an IAM endpoint. Lombok generates accessors, chained setters,
 * and equality that includes the superclass fields.
 */
package io.github.torbeno.tom.yandextracker;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class YandexTrackerConfig extends IntegrationConfig implements
    Serializable {

  private String serviceAccountId;
  private String keyId;
  private String orgId;
  private String privateKeyPath;
  private String publicKeyPath;
  private String issueKey;
  private String iamEndpoint;

}
