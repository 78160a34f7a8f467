/*
 * Extends JiraClient without adding any methods, giving it a separate type name.
 */
package io.github.torbeno.tom.xraycloud;

import io.github.torbeno.tom.jira.JiraClient;

public interface XrayCloudJiraClient extends JiraClient {
}
