/*
 * Migrates Zephyr test cases stored as Jira issues into the target test case service. migrate()
 * lists candidate issues, fetches each full issue, and convertTestCase() turns it into a
 * TestCaseMigration with links, tags, custom fields, sorted steps and attachments. create() then
 * finds or creates the target test case and writes fields, formatted text, workflow, custom field
 * values, issues, attachments and the scenario in sequence. A structure plugin client exists only
 * when a structure id is configured, and addFolderStructure checks the same setting before using
 * it. Failures are logged per test case, per attachment and per scenario, so one bad item does not
 * stop the run.
 */
package io.github.torbeno.tom.zephyr;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.CleanEmptyLinksFormatter;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.jira.JiraConfig;
import io.github.torbeno.tom.jira.JiraConvertUtils;
import io.github.torbeno.tom.jira.dto.AbstractJiraIssue;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.jira.dto.JiraIssueComponent;
import io.github.torbeno.tom.jira.dto.JiraIssueField;
import io.github.torbeno.tom.jira.dto.JiraIssueVersion;
import io.github.torbeno.tom.jira.dto.JiraLink;
import io.github.torbeno.tom.jira.dto.JiraPriority;
import io.github.torbeno.tom.jira.structureplugin.StructurePluginOperations;
import io.github.torbeno.tom.testops.dto.ExternalLink;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;
import io.github.torbeno.tom.util.UrlUtils;
import io.github.torbeno.tom.zephyr.dto.ZephyrAttachment;
import io.github.torbeno.tom.zephyr.dto.ZephyrTestCaseStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ZephyrProvider extends AbstractMigrationProvider {
    /**
     * Shared message for scenario failures, logged separately so that a broken scenario leaves the
     * rest of the migrated test case in place.
     */
    private static final String CANNOT_MIGRATE_SCENARIO = "Cannot migrate scenario.";

    /**
     * Zephyr and Jira client used for listing issues, reading steps, field metadata, linked issues
     * and attachments, and for the markup formatter and scenario converter.
     */
    private final ZephyrOperations operations;
    /**
     * Stays null unless a structure id is configured; addFolderStructure returns early in that
     * case, so it never reaches this field while it is null.
     */
    private StructurePluginOperations structurePluginOperations;

    /**
     * Builds the Zephyr client and, only when a structure id is set, a structure plugin client.
     */
    public ZephyrProvider(MigrationConfig config,
                          MigrationLogger logger) {
        super(config, logger);
        var zephyrConfig = config.getZephyrConfig();
        operations = new ZephyrOperations(zephyrConfig, logger);
        if (config.getZephyrConfig().getStructureId() != null) {
            // Copies endpoint, credentials, SSL and timeout and logging settings from the Zephyr
            // config, so structure plugin requests go to the same server with the same account.
            var jiraConfig = (JiraConfig) new JiraConfig()
                    .setEndpoint(zephyrConfig.getEndpoint())
                    .setUsername(zephyrConfig.getUsername())
                    .setPassword(zephyrConfig.getPassword())
                    .setSslTrustAll(zephyrConfig.getSslTrustAll())
                    .setConnectTimeoutInMin(zephyrConfig.getConnectTimeoutInMin())
                    .setReadTimeoutInMin(zephyrConfig.getReadTimeoutInMin())
                    .setWriteTimeoutInMin(zephyrConfig.getWriteTimeoutInMin())
                    .setRequestLog(zephyrConfig.isRequestLog())
                    .setRequestBodyLog(zephyrConfig.isRequestBodyLog());
            structurePluginOperations = new StructurePluginOperations(jiraConfig, logger);
        }
    }

    @Override
    protected List<Validator> getValidators() {
        // The base provider gets exactly one validator from this list.
        return Collections.singletonList(new ZephyrValidator());
    }

    /**
     * Writes one converted test case to the target service; any exception is caught and logged
     * with the test case id and name.
     */
    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            // Returns null when the test case can neither be found nor created by id and name; the
            // method then stops without writing anything.
            var testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            testCase.setName(tcm.getName());
            // Description and precondition go through three formatters in order: Zephyr markup
            // becomes HTML, empty links are removed, and the HTML becomes Markdown.
            var formatter = new FormattersChain();
            formatter.add(new ZephyrMarkupToHtmlFormatter(operations));
            formatter.add(new CleanEmptyLinksFormatter());
            formatter.add(new HtmlToMarkdownFormatter());
            // Reset first, so a blank or missing source description replaces any text already on a
            // found test case instead of leaving it there.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);
            testCase.setPrecondition("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions()))
                    .map(formatter::format)
                    .ifPresent(testCase::setPrecondition);
            // Links from convertTestCase always include the tms link, so the emptiness check only
            // matters for other callers; turning link migration off keeps the target's links as
            // they are.
            if (getConfig().getZephyrConfig().isMigrateLinks() && CollectionUtils.isNotEmpty(tcm.getLinks())) {
                testCase.setLinks(tcm.getLinks());
            }
            // Workflow and status are set before updateTestCase, so the single update saves them
            // together with the name, text and links.
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            updateTestCase(testCase);
            // Custom fields, issues and attachments are written only after the test case has been
            // updated.
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            MigrationUtils.addIssues(getRetrofit(), getConfig().getAllureConfig(), getLogger(), getConfig().getZephyrConfig().getRefsSeparator(), tcm, testCase);
            addAttachments(tcm, testCase);
            // A scenario failure is caught here and logged with its own message, so the outer
            // catch does not report the whole test case as failed.
            try {
                var converter = new ZephyrScenarioConverter(operations, testCase, getTestCaseScenarioService(), getLogger());
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase, getTestCaseService(), getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error(CANNOT_MIGRATE_SCENARIO, e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    /**
     * Each attachment is migrated in its own try, so one failing file is logged by name and the
     * rest still go through.
     */
    private void addAttachments(TestCaseMigration tcm, TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getAttachments())) {
            return;
        }
        for (AttachmentMigration attach : tcm.getAttachments()) {
            try {
                ZephyrAttachmentUtils.getAttachment(operations, testCase, getTestCaseService(), attach);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attach.getFilename()), ex);
            }
        }
    }

    /**
     * Issues whose full data cannot be loaded by key are skipped with a warning; conversion and
     * creation run in a try, so one failing issue does not end the loop.
     */
    @Override
    public void migrate() {
        getLogger().debug("Getting migration test cases.");
        List<JiraIssue> testCases = operations.getTestCasesSuggest();
        if (CollectionUtils.isEmpty(testCases)) {
            getLogger().info("There are no test cases to migrate!");
            return;
        }

        getLogger().debug("There are %d test cases to migrate:", testCases.size());

        for (JiraIssue testCaseSuggest : testCases) {
            var maybeTestCase = operations.getTestCase(testCaseSuggest.getKey());
            if (maybeTestCase.isEmpty()) {
                getLogger().warn("TestCase with key '%s' is not present", testCaseSuggest.getKey());
                continue;
            }
            var testCase = maybeTestCase.get();
            try {
                create(convertTestCase(testCase));
            } catch (Exception e) {
                getLogger().error(String.format("Cannot migrate %s", testCase.getKey()), e);
            }
        }
    }

    /**
     * Maps a Jira issue to the neutral migration DTO; a MigrationException from getCustomFields
     * propagates and the issue is skipped by migrate().
     */
    private TestCaseMigration convertTestCase(JiraIssue tc) {
        var tcm = new TestCaseMigration();
        tcm.setId(tc.getKey());
        var summary = tc.getFields().getSummary();
        tcm.setName(summary);
        Optional.ofNullable(tc.getFields().getDescription()).ifPresent(tcm::setDescription);
        List<ExternalLink> links = new ArrayList<>();
        // With an issue tracker configured, linked issues become refs rather than links.
        if (getConfig().getAllureConfig().getIssueTrackerId() != null) {
            var refs = tc.getLinks().orElseGet(ArrayList::new)
                    .stream().map(this::getLinkIssueKey)
                    .collect(Collectors.joining(getConfig().getZephyrConfig().getRefsSeparator()));
            // The test case's own key is added after the linked keys; for example links to PRJ-2
            // and PRJ-3, separator "," and id PRJ-1 give "PRJ-2,PRJ-3,PRJ-1".
            tcm.setRefs(refs + getConfig().getZephyrConfig().getRefsSeparator() + tcm.getId());
        } else {
            // Without an issue tracker, each Jira link becomes an external link that points at the
            // linked issue.
            var issuesLinks = tc.getLinks().orElseGet(ArrayList::new)
                    .stream()
                    .map(this::convertLink)
                    .toList();
            links.addAll(issuesLinks);
        }
        // A "tms" link back to the source issue is always added, in both branches.
        links.add(new ExternalLink()
                .setName(tcm.getId())
                .setType("tms")
                .setUrl(String.format("%s/browse/%s", UrlUtils.removeEndingSlash(getConfig().getZephyrConfig().getEndpoint()), tcm.getId())));
        tcm.setLinks(links);
        // Tags are set only when the issue has at least one label; otherwise the DTO's tags stay
        // untouched.
        var tags = tc.getLabels().orElseGet(ArrayList::new);
        if (CollectionUtils.isNotEmpty(tags)) {
            tcm.setTags(tags);
        }
        tcm.setCustomFields(getCustomFields(tc));
        tcm.setSteps(getSteps(tc));
        tcm.setAttachments(getAttachments(tc));
        return tcm;
    }

    /**
     * Keeps only the id and file name of each attachment; the content is fetched later by
     * ZephyrAttachmentUtils.
     */
    private List<AttachmentMigration> getAttachments(JiraIssue tc) {
        return ConvertUtils.convertList(tc.getAttachments(), a -> new AttachmentMigration()
                .setId(a.getId())
                .setFilename(a.getFilename()));
    }

    private List<StepMigration> getSteps(JiraIssue zephyrTestCase) {
        var steps = operations.getTestCaseSteps(zephyrTestCase.getId());
        if (CollectionUtils.isEmpty(steps)) {
            return List.of();
        }
        // Steps are ordered by ascending order id so the scenario keeps the Zephyr sequence
        // whatever order the API returns them in.
        return steps.stream()
                .sorted(Comparator.comparing(ZephyrTestCaseStep::getOrderId))
                .map(this::convert).filter(Objects::nonNull)
                .toList();
    }

    /**
     * Builds a map from target field name to values; config keys name the source field and config
     * values name the target field, for example priority "High" under a "priority" to "Priority"
     * mapping gives Priority=[High].
     */
    private Map<String, List<String>> getCustomFields(JiraIssue test) {
        var customFields = new HashMap<String, List<String>>();
        var customFieldsMap = getConfig().getZephyrConfig().getCustomFields();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (var entry : customFieldsMap.entrySet()) {
                List<String> values = new ArrayList<>();
                // The keys "priority", "components" and "versions" are matched ignoring case,
                // while the "customfield_" prefix is matched case-sensitively.
                if ("priority".equalsIgnoreCase(entry.getKey())) {
                    Optional.ofNullable(test.getFields().getPriority()).map(JiraPriority::getName)
                            .ifPresent(values::add);
                } else if ("components".equalsIgnoreCase(entry.getKey())) {
                    test.getComponents().ifPresent(cs ->
                            values.addAll(cs.stream().map(JiraIssueComponent::getName).toList()));
                } else if ("versions".equalsIgnoreCase(entry.getKey())) {
                    test.getVersions().ifPresent(vs ->
                            values.addAll(vs.stream().map(JiraIssueVersion::getName).toList()));
                } else if (entry.getKey().startsWith("customfield_")) {
                    var maybeField = getCustomFieldObject(entry.getKey(), test);
                    // A missing or empty value skips this field without error.
                    if (maybeField == null) {
                        continue;
                    }
                    // Field metadata is looked up by the issue's project key and issue type id; a
                    // configured custom field that is not in that metadata throws and aborts
                    // conversion of the whole issue.
                    var fields = getJiraIssueFields(test);
                    JiraIssueField jiraIssueField =
                            fields.stream().filter(field -> entry.getKey().equals(field.getFieldId()))
                                    .findFirst().orElseThrow(() -> new MigrationException("Unsupported issue field " + entry.getKey()));
                    Object value = JiraConvertUtils.convertToJiraValue(jiraIssueField, maybeField);
                    if (value == null) {
                        continue;
                    }
                    // Multi-value fields resolve each element on its own; elements that map to
                    // nothing are dropped.
                    if (value instanceof Collection<?> cfvalues) {
                        cfvalues.stream().map(id -> getPossibleCustomFieldValue(entry.getKey(), id))
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .forEach(values::add);
                    } else {
                        getPossibleCustomFieldValue(entry.getKey(), value).ifPresent(values::add);
                    }
                } else {
                    getLogger().warn("Custom field %s cannot be processed", entry.getKey());
                    continue;
                }
                // Fields that produced no values are left out of the map instead of being stored
                // as empty lists.
                if (CollectionUtils.isNotEmpty(values)) {
                    customFields.put(entry.getValue(), values);
                }
            }
        }
        // Story values come from outward issues of links whose type name matches the configured
        // name, ignoring case; each value is formatted as "KEY - summary".
        if (getConfig().getZephyrConfig().isCustomStoryEpic()) {
            var stories = test.getLinks().orElseGet(ArrayList::new)
                    .stream()
                    .filter(link -> getConfig().getZephyrConfig().getIssueLinksType()
                            .equalsIgnoreCase(link.getType().getName()))
                    .map(JiraLink::getOutwardIssue)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(stories)) {
                customFields.put("Story", convertJiraIssueToCfv(stories));
                // Each story is fetched again to read its epic field as a key string, and that key
                // is fetched as an issue; a story or epic missing at any step is dropped.
                List<JiraIssue> epics = stories.stream().map(AbstractJiraIssue::getKey)
                        .map(operations::getIssue).filter(Optional::isPresent).map(Optional::get)
                        .map(i -> i.getField(getConfig().getZephyrConfig().getEpicCustomFieldName(), String.class))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .map(operations::getIssue)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .toList();
                if (CollectionUtils.isNotEmpty(epics)) {
                    customFields.put("Epic", convertJiraIssueToCfv(epics));
                }
            }
        }
        // Folder fields are added last, so they overwrite any earlier entry with the same name.
        addFolderStructure(customFields, test);
        return customFields;
    }

    /**
     * Adds one custom field per folder level returned by the structure plugin, numbered from 1.
     */
    private void addFolderStructure(Map<String, List<String>> customFields, JiraIssue test) {
        if (getConfig().getZephyrConfig().getStructureId() == null) {
            return;
        }
        getLogger().info("Try to get folders from structure plugin. Structure id: %d", getConfig().getZephyrConfig().getStructureId());
        var folders = structurePluginOperations.findFolderStructure(getConfig().getZephyrConfig().getStructureId(),
                test.getKey(), test.getId());
        getLogger().info("There are %d folder from structure", folders.size());
        if (CollectionUtils.isEmpty(folders)) {
            return;
        }
        int index = 1;
        for (String folder : folders) {
            // The number is fixed before the blank check, and the counter advances only for kept
            // folders, so blank levels leave no gaps: ["A", " ", "B"] with prefix "F" gives F1=A
            // and F2=B.
            int folderIndex = index;
            if (StringUtils.isBlank(StringUtils.trimToNull(folder))) {
                continue;
            }
            customFields.put(String.format("%s%d", getConfig().getAllureConfig().getFolderCfPrefix(), folderIndex),
                    List.of(folder));
            index++;
        }
    }

    /**
     * Turns a raw value into an integer id and maps it through the configured custom field
     * mapping; an empty mapping result gives an empty Optional.
     */
    private Optional<String> getPossibleCustomFieldValue(String key, Object value) {
        try {
            return Optional.of(value)
                    .map(ZephyrProvider::convertToInt)
                    .map(id -> MigrationUtils.getCustomFieldValue(key, id,
                            getConfig().getZephyrConfig().getCustomFieldsMapping(),
                            getConfig().getZephyrConfig().isRequiredCfMapping(),
                            getLogger()))
                    .filter(Optional::isPresent)
                    .map(Optional::get);
        } catch (Exception e) {
            // Any exception during conversion or lookup, such as a non-numeric string like "abc",
            // falls back to the raw value's string form.
            return Optional.of(value.toString());
        }
    }

    /**
     * Metadata depends on both project and issue type, so two issues from different projects may
     * resolve the same field id differently.
     */
    private List<JiraIssueField> getJiraIssueFields(JiraIssue test) {
        var project = test.getFields().getProject();
        var issueType = test.getFields().getIssueType();
        return operations.getJiraIssueFields(project.getKey(), issueType.getId());
    }

    /**
     * Returns null instead of an empty Optional; the caller treats null as "skip this field".
     */
    private Object getCustomFieldObject(String key, JiraIssue testCase) {
        var maybeField = testCase.getField(key, Object.class);
        if (maybeField.isEmpty()) {
            getLogger().debug("There is no custom field with the name %s or its value is empty", key);
            return null;
        }
        return maybeField.get();
    }

    /**
     * Numeric strings are parsed and other values are cast to Integer; a value that is neither
     * throws, and getPossibleCustomFieldValue catches that.
     */
    private static Integer convertToInt(Object object) {
        if (object instanceof String value) {
            return Integer.valueOf(value);
        }
        return (Integer) object;
    }

    /**
     * Zephyr's step text, test data and result map to the step's name, data and expected result,
     * and each step attachment is converted with the overload below.
     */
    private StepMigration convert(ZephyrTestCaseStep zephyrTestCaseStep) {
        return new StepMigration()
                .setName(zephyrTestCaseStep.getStep())
                .setData(zephyrTestCaseStep.getData())
                .setExpected(zephyrTestCaseStep.getResult())
                .setAttachments(ConvertUtils.convertList(zephyrTestCaseStep.getAttachmentsMap(), this::convert));
    }

    /**
     * Only the file name and file id are carried over; the file is downloaded later.
     */
    private AttachmentMigration convert(ZephyrAttachment attachment) {
        return new AttachmentMigration()
                .setFilename(attachment.getFileName())
                .setId(attachment.getFileId());
    }

    /**
     * Prefers the outward issue and falls back to the inward one, so each link yields exactly one
     * key.
     */
    private String getLinkIssueKey(JiraLink link) {
        if (Objects.nonNull(link.getOutwardIssue())) {
            return link.getOutwardIssue().getKey();
        }

        return link.getInwardIssue().getKey();
    }

    /**
     * The link type uses the outward or inward phrase to match the side taken; the URL is the
     * endpoint without its trailing slash, followed by "/browse/" and the key.
     */
    private ExternalLink convertLink(JiraLink link) {
        if (Objects.nonNull(link.getOutwardIssue())) {
            return new ExternalLink()
                    .setName(link.getOutwardIssue().getKey())
                    .setType(link.getType().getOutward())
                    .setUrl(String.format("%s/browse/%s",
                            UrlUtils.removeEndingSlash(getConfig().getZephyrConfig().getEndpoint()),
                            link.getOutwardIssue().getKey()));
        }
        return new ExternalLink()
                .setName(link.getInwardIssue().getKey())
                .setType(link.getType().getInward())
                .setUrl(String.format("%s/browse/%s",
                        UrlUtils.removeEndingSlash(getConfig().getZephyrConfig().getEndpoint()),
                        link.getInwardIssue().getKey()));
    }

    /**
     * Formats each issue as "KEY - summary" for use as a Story or Epic custom field value.
     */
    private List<String> convertJiraIssueToCfv(List<JiraIssue> issues) {
        if (CollectionUtils.isEmpty(issues)) {
            return Collections.emptyList();
        }
        return issues.stream().map(i -> String.format("%s - %s", i.getKey(), i.getFields().getSummary())).toList();
    }

}
