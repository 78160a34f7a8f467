/*
 * Shared constants for the migration code: the default batch size, String.format templates for
 * links and JQL queries, separators, name placeholders, log and error message texts, HTML
 * fragments, and file-name patterns for step tables. The private constructor throws, so the class
 * cannot be instantiated, not even by reflection.
 */
package io.github.torbeno.tom.generic;

public final class Constants {
    public static final int DEFAULT_BATCH_SIZE = 100;

    public final static String SEPARATOR = "/";

    /**
     * The first %s takes the base address with no separator added, so it must already end in "/".
     * For example, format(ALLURE_TESTCASE_LINK, "base/", 1, 42) gives
     * "base/project/1/test-cases/42".
     */
    public final static String ALLURE_TESTCASES_LINK = "%sproject/%d/test-cases/";
    public final static String ALLURE_TESTCASE_LINK = ALLURE_TESTCASES_LINK + "%d";
    /**
     * Takes four arguments: the link text, then the same base, project id and test case id as the
     * plain link. For example, "C-42", "base/", 1, 42 gives
     * "[C-42](base/project/1/test-cases/42)".
     */
    public final static String ALLURE_TESTCASE_MD_LINK = "[%s](" + ALLURE_TESTCASES_LINK + "%d)";
    public final static String JIRA_ISSUE_LINK = "%s/browse/%s";
    public final static String ISSUE_LINKS_TESTS = "IssueLinks-Test";

    /**
     * Both queries end with a space, so another clause can be appended directly. The issue type is
     * quoted so that type names containing spaces still parse.
     */
    public final static String JIRA_ISSUE_SUGGEST_JQL = "project=%s AND issuetype='%s' ";
    public final static String JIRA_ISSUE_SUGGEST_JQL_ONLY_PROJECT = "project=%s ";

    public static final String DASH = "-";
    public static final String COLON = ":";
    public static final String SEMICOLON = ";";
    public static final String UNIX_LINE_SEPORATOR = "\n";
    public static final String WINDOWS_LINE_SEPORATOR = "\r\n";
    /**
     * Two Unix newlines, so parts joined with it are separated by a blank line.
     */
    public static final String LINE_SEPARATOR = UNIX_LINE_SEPORATOR + UNIX_LINE_SEPORATOR;

    public static final String PROJECT_NAME_PLACEHOLDER = "{project_name}";
    public static final String SUITE_NAME_PLACEHOLDER = "{suite_name}";

    // MessageCodes {
    public static final String GETTING_MIGRATION_TEST_CASES = "Getting migration test cases.";
    public static final String MIGRATE_BY_TEST_CASES = "Selected migration by test cases.";
    public static final String MIGRATE_BY_PROJECT = "Selected migration of project.";
    public static final String NO_TEST_CASES_TO_MIGRATE = "There are no test cases to migrate!";
    public static final String TEST_CASES_TO_MIGRATE = "There are %d test cases to migrate:";
    public static final String TEST_CASE_PREPARED_FOR_MIGRATION = "Test case prepared for migration: %s";

    public static final String HTML_SEPARATOR = "<br>";

    public static final String NO_TEST_CASE_WITH_KEY = "TestCase with key '%s' is not present";
    public static final String NO_PRECONDITION_WITH_KEY = "Precondition with key '%s' is not present";
    public static final String NO_TEST_CASE_WITH_ID = "TestCase with id '%s' is not present";
    public static final String AUTOMATED_CASE_WITH_KEY = "TestCase with key '%s' is automated";

    public static final String ALLURE = "allure";

    public static final String TEST_CASE = "test_case";

    public static final String SHARED_STEP = "shared_step";

    public static final String STEP = "step";

    public static final String PROJECT_KEY_SEARCH = "projectKey = \"%s\"";

    public static final String WITH_ATTACHMENT = "With attachment";

    public static final String HTML_LI_START = "<li>";
    public static final String HTML_LI_FINISH = "</li>";
    public static final String HTML_TD_START = "<td>";
    public static final String HTML_TD_FINISH = "</td>";
    public static final String CREATED_BY = "created_by";
    /**
     * %n becomes the platform line separator under String.format, so the text after it starts on a
     * new line.
     */
    public static final String FROM_PARENT_DESCRIPTION = "#### From \"%s\":%n";
    public static final String FROM_CASE_DESCRIPTION = "#### From case description:%n%s";
    public static final String VALUE = "value";
    public static final String UPDATED_BY = "updated_by";
    public static final String DRAFT = "Draft";
    public static final String EXPECTED = "Expected";
    /**
     * %d takes an index, so the first expected table is named "expected1" when counting from 1.
     */
    public static final String EXPECTED_TEBLE_FILE_NAME_PATTERN = "expected%d";
    public static final String DATA_TEBLE_FILE_NAME_PATTERN = "data%d";
    public static final String STEP_TEBLE_FILE_NAME_PATTERN = "step%d";
    public static final String SHARED_STEPS = "Shared Steps";
    public static final String GET_ATTACHMENT_CONTENT_ERROR = "Could not execute getAttachmentContent with id [%s] request";
    public static final String FOLDER_FORMAT = "%s %d";
    // } MessageCodes

    private Constants() {
        throw new IllegalStateException("Do not instance");
    }
}
