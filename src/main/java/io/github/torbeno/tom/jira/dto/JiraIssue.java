/*
 * Jira issue read from JSON, with typed lookups into its loosely stored fields. Each getter
 * delegates to JiraIssueFields, which converts the raw value with its shared mapper. A lookup
 * yields empty when the issue has no fields object or the named field is absent.
 */
package io.github.torbeno.tom.jira.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraIssue extends AbstractJiraIssue {
    private static final long serialVersionUID = 1L;

    public <T> Optional<T> getField(String name, Class<T> type) {
        return Optional.ofNullable(getFields()).flatMap(f -> f.getField(name, type));
    }

    /** The field read as a list of {@code type}. */
    public <T> Optional<List<T>> getField(String name, Class<T> type, boolean list) {
        // The boolean only selects this overload; the value of list is not read, and the target
        // type is List of type in every case.
        return Optional.ofNullable(getFields()).flatMap(f -> f.getField(name,
            JiraIssueFields.MAPPER.getTypeFactory().constructCollectionType(List.class, type)));
    }

    public Optional<List<String>> getLabels() {
        return getField("labels", String.class, true);
    }

    public Optional<List<JiraLink>> getLinks() {
        return getField("issuelinks", JiraLink.class, true);
    }

    public Optional<List<JiraIssueComponent>> getComponents() {
        return getField("components", JiraIssueComponent.class, true);
    }

    public Optional<List<JiraIssueVersion>> getVersions() {
        return getField("versions", JiraIssueVersion.class, true);
    }

    public List<JiraAttachment> getAttachments() {
        // A missing attachment field gives a new empty list instead of an Optional.
        return getField("attachment", JiraAttachment.class, true).orElseGet(ArrayList::new);
    }
}
