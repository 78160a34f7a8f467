/*
 * Jira client type for Zephyr cloud, adding nothing to JiraClient.
 */
package io.github.torbeno.tom.zephyrcloud;

import io.github.torbeno.tom.jira.JiraClient;

public interface ZephyrJiraClient extends JiraClient {
}
