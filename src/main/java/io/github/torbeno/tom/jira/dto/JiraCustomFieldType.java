/*
 * String constants for Jira custom field type names, each the common system prefix plus a suffix,
 * so SELECT reads com.atlassian.jira.plugin.system.customfieldtypes:select.
 */
package io.github.torbeno.tom.jira.dto;

public final class JiraCustomFieldType {

    private static final String PREFIX = "com.atlassian.jira.plugin.system.customfieldtypes:";
    public static final String FLOAT = PREFIX + "float";
    public static final String SELECT = PREFIX + "select";
    public static final String MULTISELECT = PREFIX + "multiselect";
    public static final String MULTICHECKBOX = PREFIX + "multicheckboxes";
    public static final String RADIOBUTTONS = PREFIX + "radiobuttons";

    /**
     * Private so the constant holder cannot be instantiated.
     */
    private JiraCustomFieldType() {
    }
}
