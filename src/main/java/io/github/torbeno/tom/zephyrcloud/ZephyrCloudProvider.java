/*
 * Migrates test cases from Jira issues managed by Zephyr Cloud into Allure TestOps test cases.
 * migrate asks the shared operations object for suggested issues and fetches each full issue.
 * convertTestCase turns the issue into a neutral TestCaseMigration holding name, description,
 * outward links, labels, steps, attachments, comments and selected custom fields. create then
 * finds or creates the matching TestOps test case and fills it in. Each issue is handled in its
 * own try/catch, so one failure is logged and the loop moves on.
 */
package io.github.torbeno.tom.zephyrcloud;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.ScenarioConverter;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.CleanEmptyLinksFormatter;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.jira.dto.JiraChangelogItem;
import io.github.torbeno.tom.jira.dto.JiraChangelogValue;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.jira.dto.JiraIssueComment;
import io.github.torbeno.tom.jira.dto.JiraLink;
import io.github.torbeno.tom.jira.dto.JiraPriority;
import io.github.torbeno.tom.jira.dto.JiraProject;
import io.github.torbeno.tom.jira.dto.JiraUser;
import io.github.torbeno.tom.testops.dto.ExternalLink;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;
import io.github.torbeno.tom.util.UrlUtils;
import io.github.torbeno.tom.zephyrcloud.dto.ZephyrTestCaseStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("PMD.GodClass")
public class ZephyrCloudProvider extends AbstractMigrationProvider {
    /**
     * Built once from the Zephyr Cloud and Jira settings and shared with the markup formatter,
     * scenario converter and attachment helper, so all Jira and Zephyr calls go through one
     * client.
     */
    private final ZephyrCloudOperations operations;

    public ZephyrCloudProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
        // super must run first because getConfig and getLogger read state set by the base
        // constructor.
        operations = new ZephyrCloudOperations(getConfig().getZephyrCloudConfig(), getConfig().getJiraConfig(), getLogger());
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new ZephyrCloudValidator());
    }

    /**
     * Steps run in a fixed order. Tags, name, description, links and workflow are set on the
     * object before updateTestCase saves it. Attachments, comments, custom fields and scenario are
     * added afterwards against the saved test case. Custom fields have no try/catch of their own,
     * so an error there skips the scenario and is logged by the outer catch.
     */
    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            // find or create TC in testops
            TestCase testCase = MigrationUtils.findOrCreateTestCase(
                    getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            // A null result means the test case was neither found nor created, so nothing else can
            // be attached to it.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }

            createTags(tcm, testCase);

            testCase.setName(tcm.getName());

            // Order matters. Zephyr markup becomes HTML, empty links are stripped from that HTML,
            // and the result is converted to Markdown. The same chain is later reused for
            // comments.
            FormattersChain formatter = new FormattersChain();
            formatter.add(new ZephyrCloudMarkupToHtmlFormatter(operations));
            formatter.add(new CleanEmptyLinksFormatter());

            HtmlToMarkdownFormatter htmlToMarkdown = new HtmlToMarkdownFormatter();
            formatter.add(htmlToMarkdown);

            // Clearing first means a missing or blank source description overwrites any earlier
            // text with an empty one rather than leaving it in place.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);
            // Links are replaced only when the source has some, because convertTestCase leaves
            // them null when the issue has no outward links.
            Optional.ofNullable(tcm.getLinks()).ifPresent(testCase::setLinks);

            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);

            updateTestCase(testCase);

            // Creating attachments in test case
            try {
                addAttachments(tcm, testCase);
            } catch (Exception e) {
                getLogger().error("Cannot migrate attachments.", e);
            }

            // adding comments to test case
            try {
                addComments(tcm, testCase, formatter);
            } catch (Exception e) {
                getLogger().error("Cannot migrate comments.", e);
            }

            // Creating custom fields
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);

            // Creating scenario
            try {
                ScenarioConverter converter = new ZephyrCloudScenarioConverter(testCase, getTestCaseService(), operations);
                ScenarioCreateUtils.createScenario(converter::convert, tcm.getSteps(), testCase, getTestCaseService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    /**
     * Existing comments are removed before the new ones are added, so running the migration again
     * does not duplicate them. When the source has no comments, the existing ones are left
     * untouched.
     */
    private void addComments(TestCaseMigration tcm, TestCase testCase, FormattersChain formatter) throws Exception {
        if (CollectionUtils.isEmpty(tcm.getComments())) {
            return;
        }

        MigrationUtils.removeComments(getRetrofit(), testCase.getId());
        MigrationUtils.addComments(getRetrofit(), testCase.getId(), tcm.getComments(), formatter);
    }

    private void addAttachments(TestCaseMigration tcm, TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getAttachments())) {
            return;
        }

        // Each attachment has its own try/catch, so one file that fails is logged by name and the
        // rest are still migrated.
        for (AttachmentMigration attach : tcm.getAttachments()) {
            try {
                ZephyrCloudAttachmentUtils.getAttachment(operations, testCase, getTestCaseService(), attach);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attach.getFilename()), ex);
            }
        }
    }

    @Override
    public void migrate() {
        getLogger().debug("Getting migration test cases.");
        // Only the key of each suggested issue is used. The full issue is fetched separately
        // below.
        List<JiraIssue> testCases = operations.getTestCasesSuggest();
        if (CollectionUtils.isEmpty(testCases)) {
            getLogger().info("There are no test cases to migrate!");
            return;
        }

        getLogger().debug("There are %d test cases to migrate:", testCases.size());

        for (JiraIssue testCaseSuggest : testCases) {
            Optional<JiraIssue> maybeTestCase = operations.getTestCase(testCaseSuggest.getKey());
            // An issue that cannot be fetched by its key is logged and skipped instead of stopping
            // the run.
            if (maybeTestCase.isEmpty()) {
                getLogger().warn("TestCase with key '%s' is not present", testCaseSuggest.getKey());
                continue;
            }

            JiraIssue testCase = maybeTestCase.get();
            try {
                create(convertTestCase(testCase));
            } catch (Exception e) {
                getLogger().error(String.format("Cannot migrate %s", testCase.getKey()), e);
            }
        }
    }

    private TestCaseMigration convertTestCase(JiraIssue tc) {
        TestCaseMigration tcm = new TestCaseMigration();

        // The Jira key becomes the migration id, which create passes to findOrCreateTestCase to
        // match an existing test case.
        tcm.setId(tc.getKey());

        String summary = tc.getFields().getSummary();
        tcm.setName(summary);

        Optional.ofNullable(tc.getFields().getDescription()).ifPresent(tcm::setDescription);

        // Only links with an outward issue are kept, because convertLink reads the outward issue's
        // key and link type.
        List<ExternalLink> links = tc.getLinks().orElseGet(ArrayList::new).stream()
                .filter(link -> link.getOutwardIssue() != null)
                .map(this::convertLink)
                .toList();
        if (CollectionUtils.isNotEmpty(links)) {
            tcm.setLinks(links);
        }

        // Labels are set as tags only when there is at least one, so an empty label list leaves
        // the tags null.
        List<String> tags = tc.getLabels().orElseGet(ArrayList::new);
        if (CollectionUtils.isNotEmpty(tags)) {
            tcm.setTags(tags);
        }

        getScenario(tc, tcm);

        tcm.setAttachments(getAttachments(tc));

        getComments(tc, tcm);

        getCustomFieldsValues(tc, tcm);

        return tcm;
    }

    /**
     * The configured map goes from source field name to TestOps field name. Only priority and
     * reporter are read; any other key is logged and ignored. For example, an entry priority to
     * Severity on an issue with priority High yields Severity mapped to a list holding High.
     * Fields whose source value is missing are left out entirely.
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    private void getCustomFieldsValues(JiraIssue tc, TestCaseMigration tcm) {
        Map<String, String> customFieldsMap = getConfig().getZephyrCloudConfig().getCustomFields();
        if (MapUtils.isEmpty(customFieldsMap)) {
            return;
        }

        Map<String, List<String>> customFields = new HashMap<>();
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

        if (MapUtils.isNotEmpty(customFields)) {
            tcm.setCustomFields(customFields);
        }
    }

    private void getComments(JiraIssue tc, TestCaseMigration tcm) {
        List<String> comments = new ArrayList<>();

        // Changelog entries are added before issue comments, each group sorted by id. The final
        // list therefore shows history first and then comments, both oldest id first.
        if (getConfig().getZephyrCloudConfig().isWithChangeLogAsComments()) {
            comments.addAll(operations.getIssueChangelog(tc.getKey()).stream()
                    .sorted(Comparator.comparing(JiraChangelogValue::getId))
                    .map(ZephyrCloudProvider::convertChangelog)
                    .toList());
        }

        if (getConfig().getZephyrCloudConfig().isWithComments()) {
            comments.addAll(operations.getIssueComments(tc.getKey()).stream()
                    .sorted(Comparator.comparing(JiraIssueComment::getId))
                    .map(JiraIssueComment::getBody)
                    .toList());
        }

        if (CollectionUtils.isNotEmpty(comments)) {
            tcm.setComments(comments);
        }
    }

    /**
     * Produces three lines: the author's display name, the creation time, and one line per changed
     * field. A status change from Open to Done becomes Changes by: name, then from: time, then
     * Field: status from: Open to: Done.
     */
    private static String convertChangelog(JiraChangelogValue value) {
        String commentFormat = "Changes by: %s%nfrom: %s%n%s";
        return String.format(commentFormat, value.getAuthor().getDisplayName(), value.getCreated(),
                convertChangelogItems(value.getItems()));
    }

    private static String convertChangelogItems(List<JiraChangelogItem> items) {
        String itemFormat = "Field: %s from: %s to: %s%n";
        StringBuilder buffer = new StringBuilder();
        // Each item line ends with the platform line separator, so the block ends with one, and an
        // empty item list gives an empty block.
        items.forEach(item -> buffer.append(String.format(itemFormat, item.getField(), item.getFromString(), item.getToString())));
        return buffer.toString();
    }

    /**
     * Only the id and filename are kept here. The file content is fetched later through
     * ZephyrCloudAttachmentUtils while create runs.
     */
    private List<AttachmentMigration> getAttachments(JiraIssue tc) {
        return ConvertUtils.convertList(tc.getAttachments(),
                attachment -> new AttachmentMigration()
                        .setId(attachment.getId())
                        .setFilename(attachment.getFilename()));
    }

    private void getScenario(JiraIssue tc, TestCaseMigration tcm) {
        JiraProject project = tc.getFields().getProject();
        // Steps are looked up by the numeric issue id together with the project id, not by the
        // issue key.
        List<ZephyrTestCaseStep> steps = operations.getTestCaseSteps(tc.getId(), project.getId());
        // The Zephyr step text becomes the step name and its result becomes the expected result.
        // Step attachments take their filename from getName, unlike issue attachments, which use
        // getFilename.
        List<StepMigration> stepsToMigrate = ConvertUtils.convertList(steps,
                step -> new StepMigration()
                        .setName(step.getStep())
                        .setData(step.getData())
                        .setExpected(step.getResult())
                        .setAttachments(ConvertUtils.convertList(step.getAttachments(),
                                attachment -> new AttachmentMigration()
                                        .setId(attachment.getId())
                                        .setFilename(attachment.getName()))));
        if (CollectionUtils.isNotEmpty(stepsToMigrate)) {
            tcm.setSteps(stepsToMigrate);
        }
    }

    /**
     * The name is the linked issue key and the type is the outward wording of the link type. The
     * trailing slash is removed from the endpoint so the URL has exactly one slash before browse,
     * such as endpoint/browse/KEY-1.
     */
    private ExternalLink convertLink(JiraLink link) {
        return new ExternalLink()
                .setName(link.getOutwardIssue().getKey())
                .setType(link.getType().getOutward())
                .setUrl(String.format("%s/browse/%s", UrlUtils.removeEndingSlash(getConfig().getJiraConfig().getEndpoint()), link.getOutwardIssue().getKey()));
    }
}
