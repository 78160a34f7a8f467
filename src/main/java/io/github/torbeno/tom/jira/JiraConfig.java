/*
 * Jira connection settings that inherit the shared integration fields and add a project key;
 * Lombok generates chained setters and equality that includes superclass fields.
 */
package io.github.torbeno.tom.jira;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class JiraConfig extends IntegrationConfig implements Serializable {

    /**
     * Проект JIRA
     */
    private String projectKey;

}
