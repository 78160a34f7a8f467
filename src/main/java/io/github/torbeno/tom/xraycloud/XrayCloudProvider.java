package io.github.torbeno.tom.xraycloud;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.ScenarioConverter;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.formatter.CleanEmptyLinksFormatter;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.jira.dto.AbstractJiraIssue;
import io.github.torbeno.tom.jira.dto.JiraAttachment;
import io.github.torbeno.tom.jira.dto.JiraChangelogItem;
import io.github.torbeno.tom.jira.dto.JiraChangelogValue;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.jira.dto.JiraIssueComment;
import io.github.torbeno.tom.jira.dto.JiraIssueFields;
import io.github.torbeno.tom.jira.dto.JiraLink;
import io.github.torbeno.tom.jira.dto.JiraPriority;
import io.github.torbeno.tom.jira.dto.JiraStatus;
import io.github.torbeno.tom.jira.dto.JiraUser;
import io.github.torbeno.tom.testops.dto.ExternalLink;
import io.github.torbeno.tom.testops.dto.Status;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;
import io.github.torbeno.tom.util.UrlUtils;
import io.github.torbeno.tom.xraycloud.dto.XrayCloudFolder;
import io.github.torbeno.tom.xraycloud.dto.XrayCloudJiraIssue;
import io.github.torbeno.tom.xraycloud.dto.XrayCloudTest;
import io.github.torbeno.tom.xraycloud.dto.XrayCloudTestAttachments;
import io.github.torbeno.tom.xraycloud.dto.XrayCloudTestPreconditions;
import io.github.torbeno.tom.xraycloud.dto.XrayCloudTestStep;

import java.util.ArrayList;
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

/**
 * Turns Xray Cloud tests read from Jira into target test cases. Each source test is converted and
 * created independently, so one failing test never stops the run.
 */
public class XrayCloudProvider extends AbstractMigrationProvider {

    public XrayCloudProvider(
            MigrationConfig config,
            MigrationLogger logger
    ) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new XrayCloudValidator());
    }

    /**
     * Fails with MigrationException when the configured set key does not resolve to an issue. Set
     * members that cannot be fetched by key are dropped without a warning.
     */
    private List<JiraIssue> getTestCasesFromSet(XrayCloudOperations operations) {
        String setKey = getConfig().getXrayCloudConfig().getTestSetKey();
        JiraIssue testSet = operations.getTestCase(getConfig().getXrayCloudConfig().getTestSetKey())
                .orElseThrow(() -> new MigrationException(String.format("There is no set with key %s", setKey)));
        return operations.getXrayCloudTestSet(testSet.getId())
                .stream()
                .map(tc -> tc.getJira().getKey())
                .map(operations::getTestCase)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Any failure before updateTestCase is logged and this test case is skipped, never rethrown,
     * so migrate() moves on to the next test. Attachments, comments and scenario each have their
     * own try, so one failing does not stop the others.
     */
    public void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            TestCase testCase = MigrationUtils.findOrCreateTestCase(
                    getTestCaseService(),
                    getConfig().getAllureConfig(),
                    tcm.getId(),
                    tcm.getName()
            );
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            testCase.setName(tcm.getName());
            FormattersChain formatter = new FormattersChain();
            XrayCloudOperations operations = new XrayCloudOperations(
                    getConfig().getXrayCloudConfig(),
                    getConfig().getJiraConfig(),
                    getLogger()
            );
            // The order follows the conversion: Xray markup to HTML, then link cleanup on that
            // HTML, then HTML to Markdown.
            formatter.add(new XrayCloudMarkupToHtmlFormatter(operations));
            formatter.add(new CleanEmptyLinksFormatter());
            formatter.add(new HtmlToMarkdownFormatter());
            // Reset first so that re-migrating an existing test case clears stale text when the
            // source is null, empty or whitespace only.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);
            // Same reset as the description, for the same reason.
            testCase.setPrecondition("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions()))
                    .map(formatter::format)
                    .ifPresent(testCase::setPrecondition);
            // With an issue tracker configured, link names become issue refs joined by the
            // configured separator instead of plain links. No links gives an empty refs string.
            if (getConfig().getAllureConfig().getIssueTrackerId() != null) {
                String refs = Optional.ofNullable(tcm.getLinks()).orElse(new ArrayList<>()).stream()
                        .map(ExternalLink::getName)
                        .collect(Collectors.joining(getConfig().getXrayCloudConfig().getRefsSeparator()));
                tcm.setRefs(refs);
                MigrationUtils.addIssues(
                        getRetrofit(),
                        getConfig().getAllureConfig(),
                        getLogger(),
                        getConfig().getXrayCloudConfig().getRefsSeparator(),
                        tcm,
                        testCase);
            } else {
                Optional.ofNullable(tcm.getLinks()).ifPresent(testCase::setLinks);
            }
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            // Persisted before attachments, comments and the scenario, which all work against the
            // stored test case.
            updateTestCase(testCase);
            try {
                addAttachments(tcm, testCase);
            } catch (Exception e) {
                getLogger().error("Cannot migrate attachments.", e);
            }
            try {
                addComments(tcm, testCase, formatter);
            } catch (Exception e) {
                getLogger().error("Cannot migrate comments.", e);
            }
            // Not wrapped like its neighbours: a failure here skips the scenario and ends in the
            // outer catch.
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            try {
                ScenarioConverter converter = new XrayCloudScenarioConverter(
                        testCase, operations, getTestCaseService(), getLogger()
                );
                ScenarioCreateUtils.createScenario(converter::convert, tcm.getSteps(), testCase, getTestCaseService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    /**
     * Existing comments are removed before adding, so re-runs do not duplicate them. When the
     * source has no comments, the target's comments are left untouched.
     */
    private void addComments(TestCaseMigration tcm, TestCase testCase, FormattersChain formatter) throws Exception {
        if (CollectionUtils.isEmpty(tcm.getComments())) {
            return;
        }
        MigrationUtils.removeComments(getRetrofit(), testCase.getId());
        MigrationUtils.addComments(getRetrofit(), testCase.getId(), tcm.getComments(), formatter);
    }

    /**
     * Each attachment is tried on its own. A failed one is logged by filename and the rest still
     * migrate.
     */
    private void addAttachments(TestCaseMigration tcm, TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getAttachments())) {
            return;
        }
        XrayCloudOperations operations = new XrayCloudOperations(getConfig().getXrayCloudConfig(), getConfig().getJiraConfig(), getLogger());
        for (AttachmentMigration attach : tcm.getAttachments()) {
            try {
                XrayCloudAttachmentUtils.getXrayCloudJiraAttachment(
                        operations, testCase, getTestCaseService(), attach);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attach.getFilename()), ex);
            }
        }
    }

    /**
     * The source of tests is chosen by precedence: the test set key, then explicit test keys, then
     * the suggest search. Keys that cannot be fetched are skipped, with a warning only in the last
     * branch.
     */
    @Override
    public void migrate() {
        getLogger().debug("Getting migration test cases.");
        XrayCloudOperations operations = new XrayCloudOperations(getConfig().getXrayCloudConfig(), getConfig().getJiraConfig(), getLogger());
        if (StringUtils.isNotBlank(getConfig().getXrayCloudConfig().getTestSetKey())) {
            getTestCasesFromSet(operations).stream()
                    .map(this::convertTestCase)
                    .forEach(this::create);
        } else if (CollectionUtils.isNotEmpty(getConfig().getXrayCloudConfig().getTestKeys())) {
            getConfig().getXrayCloudConfig().getTestKeys().stream()
                    .map(operations::getTestCase)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(this::convertTestCase)
                    .forEach(this::create);
        } else {
            List<JiraIssue> testCases = operations.getTestCasesSuggest();
            if (CollectionUtils.isEmpty(testCases)) {
                getLogger().info("There are no test cases to migrate!");
                return;
            }
            getLogger().debug("There are %d test cases to migrate:", testCases.size());
            for (JiraIssue testCaseSuggest : testCases) {
                Optional<JiraIssue> maybeTestCase = operations.getTestCase(testCaseSuggest.getKey());
                if (maybeTestCase.isEmpty()) {
                    getLogger().warn("TestCase with key '%s' is not present", testCaseSuggest.getKey());
                    continue;
                }
                JiraIssue testCase = maybeTestCase.get();
                create(convertTestCase(testCase));
            }
        }
    }

    /**
     * When the Xray test details cannot be loaded, the result has no preconditions, steps or
     * custom fields, including folder and suite fields. It is still created.
     */
    private TestCaseMigration convertTestCase(JiraIssue tc) {
        TestCaseMigration tcm = new TestCaseMigration();
        tcm.setId(tc.getKey());
        String summary = tc.getFields().getSummary();
        tcm.setName(summary);
        Optional.ofNullable(tc.getFields().getDescription()).ifPresent(tcm::setDescription);
        XrayCloudOperations operations = new XrayCloudOperations(
                getConfig().getXrayCloudConfig(),
                getConfig().getJiraConfig(),
                getLogger()
        );
        // Only outward links are kept. Inward-only links are dropped.
        List<ExternalLink> links = tc.getLinks().orElseGet(ArrayList::new).stream()
                .filter(link -> link.getOutwardIssue() != null)
                .map(this::convertLink)
                .toList();
        if (CollectionUtils.isNotEmpty(links)) {
            tcm.setLinks(links);
        }
        List<String> tags = tc.getLabels().orElseGet(ArrayList::new);
        if (CollectionUtils.isNotEmpty(tags)) {
            tcm.setTags(tags);
        }
        getAttachments(tc, tcm);
        getComments(tc, tcm);
        tcm.setStatus(getStatus(tc));
        XrayCloudTest test = operations.getXrayCloudTest(tc.getId());
        if (Objects.isNull(test)) {
            getLogger().warn("Cannot get the information from xray server for the test %s", tc.getKey());
            return tcm;
        }
        tcm.setPreconditions(getPreconditions(test));
        tcm.setSteps(getScenario(test));
        getCustomFieldsValues(tc, test, tcm);
        return tcm;
    }

    /**
     * A missing status, a status name absent from the mapping, a blank mapped value or a null
     * mapping all fall back to "Draft".
     */
    private Status getStatus(JiraIssue tc) {
        Map<String, String> statusMapping = getConfig().getXrayCloudConfig().getStatusMapping();
        String allureStateFromMapping = Optional.of(tc).map(AbstractJiraIssue::getFields)
                .map(JiraIssueFields::getStatus)
                .map(JiraStatus::getName)
                .map(status -> MapUtils.emptyIfNull(statusMapping).get(status))
                .orElse("");
        if (StringUtils.isBlank(allureStateFromMapping)) {
            getLogger().debug("Cannot identify the status from mapping. Use Draft for it.");
            allureStateFromMapping = "Draft";
        }
        return new Status().setName(allureStateFromMapping);
    }

    /**
     * Only the "priority" and "reporter" keys are understood. The entry key names the Jira field
     * and the value names the target field. Fields without a value are omitted.
     */
    private void getCustomFieldsValues(JiraIssue tc, XrayCloudTest test, TestCaseMigration tcm) {
        Map<String, String> customFieldsMap = getConfig().getXrayCloudConfig().getCustomFields();
        Map<String, List<String>> customFields = new HashMap<>();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
                List<String> values = new ArrayList<>();

                if ("priority".equals(entry.getKey())) {
                    Optional.ofNullable(tc.getFields().getPriority())
                            .map(JiraPriority::getName)
                            .ifPresent(values::add);
                } else if ("reporter".equals(entry.getKey())) {
                    tc.getField("reporter", JiraUser.class)
                            .map(JiraUser::getDisplayName)
                            .ifPresent(values::add);
                } else {
                    getLogger().warn("Custom field %s cannot be processed", entry.getKey());
                    continue;
                }

                if (CollectionUtils.isNotEmpty(values)) {
                    customFields.put(entry.getValue(), values);
                }
            }
        }
        // Folder and suite fields are added after the configured ones, so they overwrite a
        // configured field of the same name.
        addFolderStructure(customFields, test);

        // When suite mapping is enabled, the test is expected to carry a non-null test set list.
        // Every set's summary becomes one "Suite" value.
        if (getConfig().getXrayCloudConfig().isTestSetAsSuite() && CollectionUtils.isNotEmpty(test.getTestSets().getResults())) {
            List<String> suites = test.getTestSets().getResults().stream()
                    .map(XrayCloudTest::getJira)
                    .map(XrayCloudJiraIssue::getSummary)
                    .collect(Collectors.toList());
            customFields.put("Suite", suites);
        }

        if (MapUtils.isNotEmpty(customFields)) {
            tcm.setCustomFields(customFields);
        }
    }

    /**
     * Each non-blank path segment becomes a field "<prefix> N", with N counting only kept segments
     * from 1. For example, "/A//B" splits into "", "A", "", "B" and yields "<prefix> 1"=A and
     * "<prefix> 2"=B. The segment is stored untrimmed.
     */
    private void addFolderStructure(Map<String, List<String>> fields, XrayCloudTest test) {
        XrayCloudFolder folders = test.getFolder();
        if (folders == null || StringUtils.isBlank(folders.getPath())) {
            return;
        }
        int index = 1;
        for (String folder : folders.getPath().split("/")) {
            int folderIndex = index;
            if (StringUtils.isBlank(StringUtils.trimToNull(folder))) {
                continue;
            }
            fields.put(
                    String.format("%s %d", getConfig().getAllureConfig().getFolderCfPrefix(), folderIndex),
                    Collections.singletonList(folder)
            );
            index++;
        }
    }

    /**
     * Changelog entries come first, then Jira comments, each group sorted by id. The list is left
     * unset when both are empty.
     */
    private void getComments(JiraIssue tc, TestCaseMigration tcm) {
        XrayCloudOperations operations = new XrayCloudOperations(
                getConfig().getXrayCloudConfig(),
                getConfig().getJiraConfig(),
                getLogger()
        );
        List<String> comments = new ArrayList<>();
        comments.addAll(
                operations.getIssueChangelog(tc.getKey()).stream()
                        .sorted(Comparator.comparing(JiraChangelogValue::getId))
                        .map(XrayCloudProvider::convertChangelog)
                        .toList()
        );

        comments.addAll(
                operations.getIssueComments(tc.getKey()).stream()
                        .sorted(Comparator.comparing(JiraIssueComment::getId))
                        .map(JiraIssueComment::getBody)
                        .toList()
        );

        if (CollectionUtils.isNotEmpty(comments)) {
            tcm.setComments(comments);
        }
    }

    /**
     * For example: "Changes by: <author>", then "from: <created>", then one "Field: x from: a to:
     * b" line per item. %n is the platform line separator.
     */
    private static String convertChangelog(JiraChangelogValue value) {
        String commentFormat = "Changes by: %s%nfrom: %s%n%s";
        return String.format(
                commentFormat, value.getAuthor().getDisplayName(), value.getCreated(), convertChangelogItems(value.getItems())
        );
    }

    private static String convertChangelogItems(List<JiraChangelogItem> items) {
        String itemFormat = "Field: %s from: %s to: %s%n";
        StringBuilder buffer = new StringBuilder();
        items.forEach(item -> buffer.append(String.format(itemFormat, item.getField(), item.getFromString(), item.getToString())));
        return buffer.toString();
    }

    private void getAttachments(JiraIssue tc, TestCaseMigration tcm) {
        List<JiraAttachment> attachments = tc.getAttachments();
        if (CollectionUtils.isNotEmpty(attachments)) {
            List<AttachmentMigration> attachmentMigrations = attachments.stream()
                    .map(att -> new AttachmentMigration()
                            .setId(att.getId())
                            .setFilename(att.getFilename())
                    )
                    .collect(Collectors.toList());
            tcm.setAttachments(attachmentMigrations);
        }
    }

    /**
     * A step that calls another test expands recursively into a step named "From test: <key>"
     * whose children are the called test's steps. If the called test cannot be loaded, that step
     * is dropped with a warning. Blank data or result values are left unset.
     */
    private List<StepMigration> getScenario(XrayCloudTest test) {
        if (CollectionUtils.isEmpty(test.getSteps())) {
            return Collections.emptyList();
        }
        List<StepMigration> steps = new ArrayList<>();
        for (XrayCloudTestStep xrayStep : test.getSteps()) {
            if (StringUtils.isNotBlank(xrayStep.getCallTestIssueId())) {
                XrayCloudOperations operations = new XrayCloudOperations(getConfig().getXrayCloudConfig(), getConfig().getJiraConfig(), getLogger());
                XrayCloudTest testWithSubSteps = operations.getXrayCloudTest(xrayStep.getCallTestIssueId());
                if (Objects.isNull(testWithSubSteps)) {
                    getLogger().warn("Cannot get the information from xray server for the test %s", xrayStep.getCallTestIssueId());
                    continue;
                }
                StepMigration step = new StepMigration()
                        .setName(String.format("From test: %s", testWithSubSteps.getJira().getKey()));
                step.setSteps(getScenario(testWithSubSteps));
                steps.add(step);
            } else {
                StepMigration step = new StepMigration().setName(xrayStep.getAction());
                if (CollectionUtils.isNotEmpty(xrayStep.getAttachments())) {
                    step.setAttachments(convertStepsAttachments(xrayStep.getAttachments()));
                }
                if (StringUtils.isNotBlank(xrayStep.getData())) {
                    step.setData(xrayStep.getData());
                }
                if (StringUtils.isNotBlank(xrayStep.getResult())) {
                    step.setExpected(xrayStep.getResult());
                }
                steps.add(step);
            }
        }
        return steps;
    }

    private List<AttachmentMigration> convertStepsAttachments(List<XrayCloudTestAttachments> attachments) {
        return attachments.stream()
                .map(s -> new AttachmentMigration()
                        .setId(s.getId())
                        .setFilename(s.getFilename())
                )
                .collect(Collectors.toList());
    }

    /**
     * Returns null when there are no preconditions or none has text. Otherwise the trimmed,
     * non-blank texts are joined by blank lines, with the trailing separator trimmed off.
     */
    private String getPreconditions(XrayCloudTest test) {
        XrayCloudTestPreconditions prec = test.getPreconditions();
        if (prec == null) {
            return null;
        }
        if (CollectionUtils.isEmpty(prec.getResults())) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        prec.getResults()
                .stream()
                .map(this::getPreconditionText)
                .filter(Objects::nonNull)
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .map(p -> p.concat("\n\n"))
                .forEach(sb::append);
        return StringUtils.trimToNull(sb.toString());
    }

    /**
     * Returns the Jira description, then the Xray definition after a blank line. Returns null when
     * the issue cannot be fetched. The caller drops null and blank results.
     */
    private String getPreconditionText(XrayCloudTest precond) {
        String issueKey = precond.getJira().getKey();
        XrayCloudOperations operations = new XrayCloudOperations(
                getConfig().getXrayCloudConfig(),
                getConfig().getJiraConfig(),
                getLogger()
        );
        Optional<JiraIssue> maybeTestCase = operations.getTestCase(issueKey);
        if (maybeTestCase.isEmpty()) {
            getLogger().warn("TestCase with key '%s' is not present", issueKey);
            return null;
        }
        JiraIssue precondition = maybeTestCase.get();
        StringBuilder sb = new StringBuilder();
        Optional.ofNullable(precondition.getFields().getDescription()).ifPresent(sb::append);
        if (StringUtils.isNotBlank(precond.getDefinition())) {
            sb.append("\n\n").append(precond.getDefinition());
        }
        return sb.toString();
    }

    /**
     * The URL is the Jira endpoint without its trailing slash, plus "/browse/" and the outward
     * issue key, e.g. "<endpoint>/browse/KEY-1".
     */
    private ExternalLink convertLink(JiraLink link) {
        return new ExternalLink()
                .setName(link.getOutwardIssue().getKey())
                .setType(link.getType().getOutward())
                .setUrl(String.format(
                        "%s/browse/%s",
                        UrlUtils.removeEndingSlash(getConfig().getJiraConfig().getEndpoint()),
                        link.getOutwardIssue().getKey()
                ));
    }
}
