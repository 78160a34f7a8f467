/*
 * Moves Xray-managed Jira issues into the target system's test cases. migrate() takes the filtered
 * issue list, reloads each issue by key and converts it into a TestCaseMigration: name,
 * description, preconditions taken from referenced precondition issues, custom fields (priority
 * and folder path), dataset parameters, labels, attachments and index-ordered steps. create() then
 * finds or creates the target test case, uploads attachments, formats description and
 * preconditions through a formatter chain, saves the case and afterwards writes custom fields,
 * parameters and the scenario. Each optional part is read only when its custom field name is
 * configured. Errors inside create are logged per test case, so the run continues with the next
 * issue.
 */
package io.github.torbeno.tom.xray;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.CleanEmptyLinksFormatter;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.formatter.MarkdownAttachmentCorrectionFormatter;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.jira.dto.JiraIssue;
import io.github.torbeno.tom.jira.dto.JiraPriority;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;
import io.github.torbeno.tom.xray.dto.XrayAttachment;
import io.github.torbeno.tom.xray.dto.XrayDatasetValue;
import io.github.torbeno.tom.xray.dto.XrayParametersCf;
import io.github.torbeno.tom.xray.dto.XrayStep;
import io.github.torbeno.tom.xray.dto.XrayStepsCf;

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
import org.apache.commons.lang3.tuple.Pair;

public class XrayProvider extends AbstractMigrationProvider {

    /**
     * The single operations instance is shared by issue loading, attachment upload, the markup
     * formatter and scenario conversion.
     */
    private final XrayOperations operations;

    public XrayProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
        this.operations = new XrayOperations(config.getXrayConfig(), logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new XrayValidator());
    }

    /**
     * Attachments are uploaded before the text is formatted, and the attachment formatter is given
     * the same testCase.
     */
    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());

            TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            // A null result means the case could be neither found nor created, so nothing else is
            // migrated for this issue.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            setAttachments(tcm, testCase);
            // Set name
            testCase.setName(tcm.getName());

            // Description and preconditions described in Wiki markup
            FormattersChain formatter = new FormattersChain();
            formatter.add(new XrayAttachmentFormatter(testCase, getTestCaseService(), getLogger()));
            formatter.add(new XrayMarkupToHtmlFormatter(operations));
            formatter.add(new CleanEmptyLinksFormatter());
            formatter.add(new HtmlToMarkdownFormatter());
            formatter.add(new MarkdownAttachmentCorrectionFormatter());

            // The field is reset to empty first, so a blank or whitespace-only source clears any
            // old text instead of leaving it. trimToNull keeps such input away from the formatter
            // chain.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);

            testCase.setPrecondition("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions()))
                    .map(formatter::format)
                    .ifPresent(testCase::setPrecondition);
            // Status and Workflow
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            // The case is saved before custom fields, parameters and the scenario, which are
            // written afterwards through separate calls on the saved testCase.
            updateTestCase(testCase);

            // Custom fields and parameters
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            MigrationUtils.setParameters(getRetrofit(), getLogger(), tcm, testCase);

            // The scenario has its own try, so a scenario failure is logged while the data saved
            // above stays in place.
            try {
                XrayScenarioConverter converter = new XrayScenarioConverter(operations, testCase, getTestCaseScenarioService(), getConfig(), getLogger());
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase, getTestCaseService(), getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }

        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    private void setAttachments(TestCaseMigration tcm, TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getAttachments())) {
            return;
        }

        // Each attachment is handled on its own, so a failed upload is logged and the loop
        // continues with the rest.
        for (AttachmentMigration attach : tcm.getAttachments()) {
            try {
                XrayAttachmentUtils.getAttachment(operations, testCase, getTestCaseService(), attach);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attach.getFilename()), ex);
            }
        }
    }

    @Override
    public void migrate() {
        // receive test cases
        getLogger().debug("Getting migration test cases.");
        List<JiraIssue> testCases = operations.getTestCasesSuggest();
        if (CollectionUtils.isEmpty(testCases)) {
            getLogger().info("There are no test cases to migrate!");
            return;
        }

        // convert all Jira objects to unified objects
        getLogger().debug("There are %d test cases to migrate:", testCases.size());

        for (var testCaseSuggest : testCases) {
            // Each search hit is fetched again by key, and that fetched issue is what gets
            // converted. A failed fetch only logs a warning and skips the issue.
            var maybeTestCase = operations.getTestCase(testCaseSuggest.getKey());

            if (maybeTestCase.isEmpty()) {
                getLogger().warn("TestCase with key '%s' is not present", testCaseSuggest.getKey());
            } else {
                var testCase = maybeTestCase.get();
                // convertTestCase runs outside create's try block, so an exception thrown during
                // conversion leaves this loop.
                create(convertTestCase(testCase));
            }
        }
    }

    private TestCaseMigration convertTestCase(JiraIssue tc) {
        var tcm = new TestCaseMigration();
        tcm.setId(tc.getKey());
        var summary = tc.getFields().getSummary();
        tcm.setName(summary);
        Optional.ofNullable(tc.getFields().getDescription()).ifPresent(tcm::setDescription);

        // Precondition attachments are added to the list before the issue's own attachments, which
        // are appended further down.
        setPreconditionsAndAttachments(tc, tcm);
        addCustomFields(tc, tcm);
        addParameters(tc, tcm);

        // Tags are set only when the issue has labels, so an unlabeled issue keeps the default
        // tags.
        List<String> tags = tc.getLabels().orElseGet(ArrayList::new);
        if (CollectionUtils.isNotEmpty(tags)) {
            tcm.setTags(tags);
        }

        tcm.getAttachments().addAll(getAttachments(tc));

        addSteps(tc, tcm);
        return tcm;
    }

    private void setPreconditionsAndAttachments(JiraIssue tc, TestCaseMigration tcm) {
        String preconditionsCf = getConfig().getXrayConfig().getPreconditionsCustomField();
        if (StringUtils.isBlank(preconditionsCf)) {
            return;
        }

        // The configured field holds a list of precondition issue keys. A missing or empty list
        // leaves preconditions unset.
        List<String> preconditionsKeys = tc.getField(preconditionsCf, String.class, true).orElse(List.of());
        if (CollectionUtils.isEmpty(preconditionsKeys)) {
            return;
        }

        // Each key is loaded as an issue, unknown keys are dropped, and each issue's attachments
        // are collected as a side effect. Blank texts are dropped and the rest are joined with the
        // platform line separator. For example, keys P-1 and P-2 with texts "Login" and "" give
        // "Login". If every text is blank, preconditions become an empty string.
        String preconditions = preconditionsKeys.stream()
                .map(this::getPreconditionIssue).filter(Objects::nonNull)
                .map(pi -> {
                    tcm.getAttachments().addAll(getAttachments(pi));
                    return getPreconditionText(pi);
                }).filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(String.format("%n")));
        tcm.setPreconditions(preconditions);
    }

    private JiraIssue getPreconditionIssue(String preconditionKey) {
        Optional<JiraIssue> maybeTestCase = operations.getTestCase(preconditionKey);
        if (maybeTestCase.isEmpty()) {
            getLogger().warn("Precondition with key '%s' is not present", preconditionKey);
            return null;
        } else {
            return maybeTestCase.get();
        }
    }

    private String getPreconditionText(JiraIssue precondition) {
        // The value "description" reads the standard description field. Any other value is treated
        // as a field name and read as a String, giving null when absent.
        if ("description".equals(getConfig().getXrayConfig().getPreconditionTextField())) {
            return precondition.getFields().getDescription();
        }

        return precondition.getField(getConfig().getXrayConfig().getPreconditionTextField(), String.class).orElse(null);
    }

    private List<AttachmentMigration> getAttachments(JiraIssue tc) {
        return ConvertUtils.convertList(tc.getAttachments(),
                a -> new AttachmentMigration().setId(a.getId()).setFilename(a.getFilename()));
    }

    private void addSteps(JiraIssue tc, TestCaseMigration tcm) {
        if (StringUtils.isBlank(getConfig().getXrayConfig().getStepsCfName())) {
            return;
        }

        Optional<XrayStepsCf> maybeSteps = tc.getFields().getField(getConfig().getXrayConfig().getStepsCfName(), XrayStepsCf.class);
        if (maybeSteps.isEmpty()) {
            return;
        }
        XrayStepsCf steps = maybeSteps.get();

        if (CollectionUtils.isEmpty(steps.getSteps())) {
            return;
        }

        // Steps are sorted by their index so the scenario follows the Xray numbering whatever the
        // payload order.
        List<StepMigration> toAdd = steps.getSteps().stream().sorted(Comparator.comparing(XrayStep::getIndex))
                .map(this::convert).toList();
        tcm.setSteps(toAdd);
    }

    private void addParameters(JiraIssue tc, TestCaseMigration tcm) {
        if (StringUtils.isBlank(getConfig().getXrayConfig().getParametersCfName())) {
            return;
        }

        Optional<XrayParametersCf> maybeParameters = tc.getFields().getField(getConfig().getXrayConfig().getParametersCfName(), XrayParametersCf.class);
        if (maybeParameters.isEmpty()) {
            return;
        }
        XrayParametersCf dataset = maybeParameters.get();

        // Each dataset parameter becomes name -> list of values. For example, browser with values
        // chrome and firefox gives {browser=[chrome, firefox]}. Duplicate parameter names make
        // Collectors.toMap throw IllegalStateException.
        if (dataset.getDatasetRestBean() != null && !CollectionUtils.isEmpty(dataset.getDatasetRestBean().getParams())) {
            Map<String, List<String>> params = dataset.getDatasetRestBean().getParams().stream()
                    .map(ds -> Pair.of(ds.getParam().getName(),
                            ds.getValues().stream().map(XrayDatasetValue::getValue).toList()))
                    .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
            if (MapUtils.isNotEmpty(params)) {
                tcm.setParameters(params);
            }
        }
    }

    private void addCustomFields(JiraIssue tc, TestCaseMigration tcm) {
        // Keys are source fields and values are target custom field names. Only "priority" is
        // supported, so {priority=Priority} on a High-priority issue gives {Priority=[High]}. Any
        // other key only logs a warning.
        Map<String, String> customFieldsMap = getConfig().getXrayConfig().getCustomFields();
        var customFields = new HashMap<String, List<String>>();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (var entry : customFieldsMap.entrySet()) {
                List<String> values = new ArrayList<>();
                if ("priority".equals(entry.getKey())) {
                    Optional.ofNullable(tc.getFields().getPriority())
                            .map(JiraPriority::getName)
                            .ifPresent(values::add);
                    if (CollectionUtils.isNotEmpty(values)) {
                        customFields.put(entry.getValue(), values);
                    }
                } else {
                    getLogger().warn("Custom field %s cannot be processed", entry.getKey());
                }
            }
        }

        // Folder entries go into the same map even when no custom fields are configured, so a
        // folder path alone still sets custom fields.
        addFolderStructure(customFields, tc);
        if (MapUtils.isNotEmpty(customFields)) {
            tcm.setCustomFields(customFields);
        }
    }

    private void addFolderStructure(Map<String, List<String>> fields, JiraIssue tc) {
        if (StringUtils.isBlank(getConfig().getXrayConfig().getFolderCfName())) {
            return;
        }
        Optional<String> maybeFolders = tc.getFields().getField(getConfig().getXrayConfig().getFolderCfName(), String.class);
        if (maybeFolders.isEmpty()) {
            return;
        }
        String folders = maybeFolders.get();
        if (StringUtils.isBlank(folders)) {
            return;
        }

        // The folder path is split on "/", and blank segments are skipped without using up a
        // number. For example, "/Web//Login" with prefix "Folder" gives "Folder 1"=[Web] and
        // "Folder 2"=[Login]. Segments are stored untrimmed.
        int index = 1;
        for (String folder : folders.split("/")) {
            // Put folder structure to custom fields
            int folderIndex = index;
            if (!StringUtils.isBlank(StringUtils.trimToNull(folder))) {
                fields.put(String.format("%s %d", getConfig().getAllureConfig().getFolderCfPrefix(), folderIndex), Collections.singletonList(folder));
                index += 1;
            }
        }
    }

    private StepMigration convert(XrayStep xrayStep) {
        var step = new StepMigration();
        if ((xrayStep.getFields() != null) && StringUtils.isNotBlank(xrayStep.getFields().getAction())) {
            step.setName(xrayStep.getFields().getAction());
        } else {
            // When the action is blank or fields are missing, the name falls back to prefix plus
            // index, e.g. "Step 3" for prefix "Step" and index 3.
            step.setName(String.format("%s %d", getConfig().getAllureConfig().getStepNamePrefix(), xrayStep.getIndex()));
        }
        // Data and expected result are copied only when non-blank, so blank values stay unset
        // rather than becoming empty strings.
        if ((xrayStep.getFields() != null) && StringUtils.isNotBlank(xrayStep.getFields().getData())) {
            step.setData(xrayStep.getFields().getData());
        }
        if ((xrayStep.getFields() != null) && StringUtils.isNotBlank(xrayStep.getFields().getExpectedResult())) {
            step.setExpected(xrayStep.getFields().getExpectedResult());
        }
        if (CollectionUtils.isNotEmpty(xrayStep.getAttachments())) {
            step.setAttachments(xrayStep.getAttachments().stream().map(this::convert).toList());
        }
        return step;
    }

    private AttachmentMigration convert(XrayAttachment attachment) {
        // Step attachments carry their file type and URL along with id and name, unlike the issue
        // attachments built in getAttachments.
        return new AttachmentMigration()
                .setId(attachment.getId().toString())
                .setFilename(attachment.getFileName())
                .setFiletype(attachment.getMimeType())
                .setUrl(attachment.getFileURL());
    }
}
