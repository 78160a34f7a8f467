/*
 * CucumberStudio connection settings on top of IntegrationConfig: the three values the auth
 * interceptor sends as headers, the project id, a list of scenario ids, and a flag for taking the
 * first folder as the feature.
 */
package io.github.torbeno.tom.cucumberstudio;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class CucumberStudioConfig extends IntegrationConfig implements Serializable {
    private String accessToken;
    private String client;
    private String uid;
    private String projectId;
    private List<Long> scenarioIds;
    private boolean withFirstFolderAsFeature;
}
