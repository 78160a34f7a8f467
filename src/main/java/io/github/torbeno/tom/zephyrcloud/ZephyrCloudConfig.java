/*
 * Holds the Zephyr cloud migration settings: credentials, target project, issue type, comment
 * options and custom field mappings. Setters return this for chaining.
 */
package io.github.torbeno.tom.zephyrcloud;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class ZephyrCloudConfig extends IntegrationConfig implements Serializable {

   private String accessKey;

   private String secretKey;

   private String accountId;

   private String projectKey;

   /**
    * Used whenever no other issue type is set.
    */
   private String issueType = "Test";

   private boolean withComments;

   private boolean withChangeLogAsComments;

   private Map<String, String> customFields;

}
