/*
 * Migrates each test case listed by RtmCloudOperations into a TestOps test case. For every listed
 * key it loads the full issue, finds or creates the matching test case, and fills in description,
 * precondition and links before saving it. Only after that save does it add the scenario,
 * attachments, comments and custom field values, all of which work from the test case id. Step
 * rows become named group steps, with plain rows written as CSV attachments. A failure on one test
 * case is logged, and the loop moves on to the next one.
 */
package io.github.torbeno.tom.rtmcloud;

import com.opencsv.CSVWriter;
import com.opencsv.bean.ColumnPositionMappingStrategy;
import com.opencsv.bean.StatefulBeanToCsv;
import com.opencsv.bean.StatefulBeanToCsvBuilder;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.Constants;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.CleanEmptyLinksFormatter;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.jira.atlassiandocumen.util.AtlassianDocUtils;
import io.github.torbeno.tom.jira.dto.JiraAttachment;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.jira.dto.JiraIssueComment;
import io.github.torbeno.tom.jira.dto.JiraLink;
import io.github.torbeno.tom.jira.dto.JiraPriority;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.rtmcloud.dto.RtmStep;
import io.github.torbeno.tom.rtmcloud.dto.RtmStepCsv;
import io.github.torbeno.tom.rtmcloud.dto.RtmSteps;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.Comment;
import io.github.torbeno.tom.testops.dto.CustomField;
import io.github.torbeno.tom.testops.dto.CustomFieldValue;
import io.github.torbeno.tom.testops.dto.ExternalLink;
import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.Scenario;
import io.github.torbeno.tom.testops.dto.Step;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.services.CommentService;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.UrlUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Response;

public class RtmCloudProvider extends AbstractMigrationProvider {

    /**
     * Custom field names looked up through MigrationUtils.getCf for component and priority values.
     */
    private static final String COMPONENT = "Component";
    private static final String PRIORITY_CF_NAME = "Priority";

    public RtmCloudProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        List<Validator> validators = new ArrayList<>();
        validators.add(new RtmCloudValidator());
        return validators;
    }

    @Override
    public void migrate() {
        // This instance serves the listing and per-issue calls; the add* helpers each build their
        // own RtmCloudOperations.
        final RtmCloudOperations operations = new RtmCloudOperations(getConfig().getRtmCloudConfig(), getLogger());

        getLogger().debug("Getting migration test cases.");
        List<JiraIssue> issues = operations.getTestCasesSuggest();
        for (JiraIssue testCaseSuggest : issues) {
            // The listed issues are used only for their keys; the full issue is fetched
            // separately, and keys that return nothing are skipped with a warning.
            Optional<JiraIssue> maybeTestCase = operations.getTestCase(testCaseSuggest.getKey());
            if (maybeTestCase.isEmpty()) {
                getLogger().warn(String.format("TestCase with key '%s' is not present", testCaseSuggest.getKey()));
                continue;
            }
            JiraIssue rtmTestCase = maybeTestCase.get();

            String summary = rtmTestCase.getFields().getSummary();
            TestCaseMigration tcm = new TestCaseMigration()
                    .setId(rtmTestCase.getKey())
                    .setName(summary);
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            try {
                final TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(),
                        tcm.getId(), tcm.getName());
                // A null result means the test case could neither be found nor created, so nothing
                // below can run for it.
                if (testCase == null) {
                    getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                    continue;
                }

                createTags(tcm, testCase);
                // Order matters: wiki markup becomes HTML, empty links are stripped, then HTML
                // becomes Markdown. The same chain is reused for comment bodies, and a null
                // description leaves the existing one untouched.
                FormattersChain formatter = new FormattersChain();
                formatter.add(new RtmWikiMarkupToHtmlFormatter(operations));
                formatter.add(new CleanEmptyLinksFormatter());
                final HtmlToMarkdownFormatter htmlToMarkdown = new HtmlToMarkdownFormatter();
                formatter.add(htmlToMarkdown);
                Optional.ofNullable(rtmTestCase.getFields().getDescription())
                        .map(formatter::format)
                        .ifPresent(testCase::setDescription);
                // The precondition arrives in Atlassian document format, so it gets its own HTML
                // conversion and reuses only the Markdown step.
                operations.getPrecondition(tcm.getId())
                        .map(AtlassianDocUtils::atlassianDocFormatToHtml)
                        .map(htmlToMarkdown::format)
                        .ifPresent(testCase::setPrecondition);

                // Only links with an outward issue are kept. A missing link list yields an empty
                // list, so setLinks then clears any links already on the test case.
                List<ExternalLink> links = rtmTestCase.getLinks().orElseGet(ArrayList::new)
                        .stream()
                        .filter(link -> link.getOutwardIssue() != null)
                        .map(this::convert)
                        .collect(Collectors.toList());
                testCase.setLinks(links);
                setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);

                // The test case is saved before the calls below, which send their data by test
                // case id. An exception from addScenario or addAttachments skips the remaining
                // steps, while addComments and addCustomFieldsValues log their own errors.
                updateTestCase(testCase);
                addScenario(rtmTestCase, testCase);
                addAttachments(rtmTestCase, testCase);
                addComments(rtmTestCase, testCase, formatter);
                addCustomFieldsValues(rtmTestCase, testCase);
            } catch (Exception e) {
                getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
            }
        }
    }

    /**
     * Collects values from components, from labels shaped "name:value" and from the priority, then
     * sends them in one call only if at least one exists. Any failure is logged and not rethrown.
     */
    private void addCustomFieldsValues(JiraIssue issue, TestCase testCase) {
        try {
            List<CustomFieldValue> values = new ArrayList<>();

            if (issue.getComponents().isPresent()) {
                CustomField cf = MigrationUtils.getCf(COMPONENT, getRetrofit());
                issue.getComponents().get().stream()
                        .map(component -> new CustomFieldValue()
                                .setCustomField(cf)
                                .setName(component.getName())
                        )
                        .forEach(values::add);
            }

            if (issue.getLabels().isPresent()) {
                for (String label : issue.getLabels().get()) {
                    // Labels without a colon, or with nothing after the first colon, are skipped.
                    // For example, "Env:Prod" sets field "Env" to "Prod", "a:b:c" sets field "a"
                    // to "b", and "Env:" is skipped.
                    if (!label.contains(":") || getFolderName(label).isEmpty()) {
                        continue;
                    }
                    CustomField cf = MigrationUtils.getCf(getCfName(label), getRetrofit());
                    values.add(new CustomFieldValue()
                            .setCustomField(cf)
                            .setName(getFolderName(label))
                    );
                }
            }

            JiraPriority priority = issue.getFields().getPriority();
            if (priority != null) {
                CustomField cf = MigrationUtils.getCf(PRIORITY_CF_NAME, getRetrofit());
                values.add(new CustomFieldValue()
                        .setCustomField(cf)
                        .setName(priority.getName())
                );
            }

            if (CollectionUtils.isNotEmpty(values)) {
                TestCaseService testCaseService = getRetrofit().create(TestCaseService.class);
                RetrofitUtils.doCallVoid(testCaseService.setCustomFields(testCase.getId(), values));
            }
        } catch (Exception e) {
            getLogger().error("Cannot create custom field values", e);
        }
    }

    /**
     * The -1 limit keeps trailing empty parts, so "Env:" splits to ["Env", ""] and get(1) returns
     * "" instead of failing.
     */
    private static String getFolderName(String label) {
        return Arrays.asList(label.split(":", -1)).get(1);
    }

    private static String getCfName(String label) {
        return Arrays.asList(label.split(":")).get(0);
    }

    /**
     * The scenario is always sent, even when no steps come back; in that case an empty Scenario
     * replaces whatever was there.
     */
    private void addScenario(JiraIssue issue, TestCase testCase) throws Exception {
        TestCaseService testCaseService = getRetrofit().create(TestCaseService.class);

        Scenario scenario = new Scenario();

        RtmCloudOperations operations = new RtmCloudOperations(getConfig().getRtmCloudConfig(), getLogger());
        operations.getSteps(issue.getKey())
                .map(steps -> convert(testCase, testCaseService, steps))
                .ifPresent(scenario::setSteps);
        RetrofitUtils.doCallVoid(testCaseService.setScenario(testCase.getId(), scenario));
    }

    /**
     * Each attachment is handed to RtmCloudAttachmentUtils.getAttachment with only its id and file
     * name; an empty or null list does nothing.
     */
    private void addAttachments(JiraIssue issue, TestCase testCase) throws Exception {
        TestCaseService testCaseService = getRetrofit().create(TestCaseService.class);
        List<JiraAttachment> attachments = issue.getAttachments();
        if (CollectionUtils.isNotEmpty(attachments)) {
            final RtmCloudOperations operations = new RtmCloudOperations(getConfig().getRtmCloudConfig(), getLogger());
            List<AttachmentMigration> ams = attachments.stream().map(a ->
                    new AttachmentMigration().setId(a.getId()).setFilename(a.getFilename())
            ).toList();
            ams.forEach(a -> RtmCloudAttachmentUtils.getAttachment(operations, testCase, testCaseService, a));
        }
    }

    private void addComments(JiraIssue issue, TestCase testCase, FormattersChain formatter) {
        try {
            // Existing comments are deleted first, so a repeated migration does not duplicate
            // them.
            removeComments(testCase.getId());
            CommentService commentService = getRetrofit().create(CommentService.class);
            final RtmCloudOperations operations = new RtmCloudOperations(getConfig().getRtmCloudConfig(), getLogger());
            // Comments are posted in ascending id order and pass through the same formatter chain
            // as the description.
            operations.getIssueComments(issue.getKey())
                    .stream()
                    .sorted(Comparator.comparing(JiraIssueComment::getId))
                    .map(JiraIssueComment::getBody)
                    .map(formatter::format)
                    .map(comment -> new Comment()
                            .setTestCaseId(testCase.getId())
                            .setBody(comment)
                    )
                    .forEach(c -> RetrofitUtils.doCall(commentService.addComment(c)));
        } catch (Exception e) {
            getLogger().error("Cannot create comments", e);
        }
    }

    /**
     * Gathers all comment ids page by page and deletes them only afterwards, so deleting does not
     * shift later pages while paging is still going on.
     */
    private void removeComments(Long testCaseId) throws IOException {
        CommentService commentService = getRetrofit().create(CommentService.class);
        List<Long> commentIds = new ArrayList<>();
        // Starting at number -1 makes the first request ask for page 0.
        Page<Comment> current = new Page<Comment>().setNumber(-1);
        do {
            Response<Page<Comment>> response = commentService.findComments(testCaseId, current.getNumber() + 1, Constants.DEFAULT_BATCH_SIZE).execute();
            if (!response.isSuccessful()) {
                break;
            }
            current = response.body();
            Objects.requireNonNull(current).getContent().forEach(comment -> commentIds.add(comment.getId()));
        } while (current.getNumber() < current.getTotalPages());

        for (Long commentId : commentIds) {
            commentService.deleteComment(commentId).execute();
        }
    }

    /**
     * The link name is the outward issue key. The URL is the endpoint with any trailing slash
     * removed plus "/browse/KEY", for example ending in "/browse/ABC-1".
     */
    private ExternalLink convert(JiraLink link) {
        return new ExternalLink()
                .setName(link.getOutwardIssue().getKey())
                .setType(link.getType().getOutward())
                .setUrl(String.format("%s/browse/%s", UrlUtils.removeEndingSlash(getConfig().getRtmCloudConfig().getEndpoint()), link.getOutwardIssue().getKey()));
    }

    /**
     * Walks the rows in order. A group row starts a new named step, and other rows are buffered as
     * CSV rows. The buffer is flushed into a CSV attachment on the current step when the next
     * group starts or the rows end. For example, rows [A, B, G1, C] give an "Untitled" step with
     * step_1.csv holding A and B, then G1 with step_2.csv holding C.
     */
    private List<Step> convert(TestCase testCase, TestCaseService service, RtmSteps rtmSteps) {
        List<Step> steps = new ArrayList<>();
        Step step = null;
        List<RtmStepCsv> csvSteps = new ArrayList<>();
        for (RtmStep rtmStep : rtmSteps.getStepsRows()) {
            if (rtmStep.isGroup()) {
                // A group row uses only its first cell, while a regular row needs at least three
                // cells (action, input, expected result).
                Step newGroup = new Step().setName(rtmStep.getCells().get(0));
                if (CollectionUtils.isNotEmpty(csvSteps)) {
                    // Rows that come before any group have no step to attach to, so an "Untitled"
                    // table step is added for them.
                    if (Objects.isNull(step)) {
                        step = getUntitledStep();
                        steps.add(step);
                    } else {
                        // A group that already holds rows is marked as a section when the next
                        // group begins.
                        step.setKeyword("section");
                    }
                    // Stream.ofNullable turns a failed CSV upload (null) into an empty attachment
                    // list. indexOf+1 is the step's 1-based position, which is used in the file
                    // name.
                    step.setAttachments(Stream.ofNullable(getCsvSteps(testCase, service, csvSteps, steps.indexOf(step) + 1)).toList());
                    csvSteps = new ArrayList<>();
                }
                steps.add(newGroup);
                step = newGroup;
            } else {
                // Numbering restarts at 1 for each group because the buffer is replaced after
                // every flush.
                csvSteps.add(new RtmStepCsv()
                        .setNumber(csvSteps.size() + 1)
                        .setAction(rtmStep.getCells().get(0))
                        .setInput(rtmStep.getCells().get(1))
                        .setExpectedResult(rtmStep.getCells().get(2))
                );
            }
        }
        if (CollectionUtils.isNotEmpty(csvSteps)) {
            if (Objects.isNull(step)) {
                step = getUntitledStep();
                steps.add(step);
            }
            step.setAttachments(Stream.ofNullable(getCsvSteps(testCase, service, csvSteps, steps.indexOf(step) + 1)).toList());
        }
        return steps;
    }

    private static Step getUntitledStep() {
        return new Step().setKeyword("Table steps").setName("Untitled");
    }

    /**
     * Writes a fixed header row and then one fully quoted row per step, in mapping order, to
     * step_N.csv in the temp directory. It then uploads the file and returns the attachment. Any
     * error is logged and yields null.
     */
    private Attachment getCsvSteps(TestCase testCase, TestCaseService service, List<RtmStepCsv> steps, int stepNumber) {
        ColumnPositionMappingStrategy<RtmStepCsv> ms = new ColumnPositionMappingStrategy<>();
        ms.setType(RtmStepCsv.class);

        // Setting manually columns using their names
        ms.setColumnMapping("number", "action", "input", "expectedResult");
        String fileName = String.format("step_%d.csv", stepNumber);
        try {
            Path path = AttachmentUtils.getTempDirectory().resolve(fileName);
            // Try-with-resources closes and flushes the writer before the upload below reads the
            // file.
            try (CSVWriter csvWriter = new CSVWriter(Files.newBufferedWriter(path))) {
                csvWriter.writeNext(new String[]{"#", "Action", "Input", "Expected result"});
                StatefulBeanToCsv<RtmStepCsv> bc = new StatefulBeanToCsvBuilder<RtmStepCsv>(csvWriter)
                        .withApplyQuotesToAll(true)
                        .withMappingStrategy(ms)
                        .withSeparator(',')
                        .build();
                bc.write(steps);
            }
            return AttachmentUtils.replaceOrCreateAttachment(testCase, service, fileName, path);
        } catch (Exception e) {
            getLogger().error("Cannot create an attachment", e);
            return null;
        }
    }

}
