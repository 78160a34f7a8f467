/*
 * Migrates Azure DevOps test cases into Allure TestOps. migrate first walks every test plan and
 * suite to map each test case id to the name path of its suite. Then, for each id, it fetches the
 * work item, converts it to a TestCaseMigration and finds or creates the matching TestOps test
 * case. Creation sets tags, name and a markdown description, calls setWorkflowAndStatus, saves the
 * case, then adds the folder custom fields, the case-level attachments and finally the step
 * scenario. The operations object, chosen by the config's oldApi flag, is shared with the
 * attachment formatter, the scenario converter and the attachment uploads.
 */
package io.github.torbeno.tom.azure;

import io.github.torbeno.tom.azure.dto.AzureRelation;
import io.github.torbeno.tom.azure.dto.AzureTestPlan;
import io.github.torbeno.tom.azure.dto.AzureTestSuite;
import io.github.torbeno.tom.azure.dto.AzureWorkItem;
import io.github.torbeno.tom.azure.util.AzureAttachmentUtils;
import io.github.torbeno.tom.azure.util.AzureUtils;
import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;
import io.github.torbeno.tom.util.StreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AzureProvider extends AbstractMigrationProvider {
    /**
     * Azure stores tags as one string; for example, "smoke; ui;" splits into "smoke" and " ui",
     * which trim to [smoke, ui], and any empty pieces are filtered out.
     */
    private static final String TAGS_SEPARATOR = ";";
    /**
     * Attachments whose comment starts with this belong to a step; they are left out of the
     * case-level list but still reach the steps provider with the others.
     */
    private static final String STEP_ATTACHMENT_PREFIX = "[TestStep=";

    private final AzureOperations operations;
    private final AzureStepsProvider stepsProvider;

    public AzureProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
        // Chosen once here; both variants expose the same public methods, so the rest of the
        // provider never branches on the API.
        operations = AzureUtils.isOldApi(config.getAzureConfig())
                ? new AzureOperationsOldApi(config.getAzureConfig(), logger)
                : new AzureOperations(config.getAzureConfig(), logger);
        // Steps XML is parsed by a separate provider, which shares this provider's Retrofit
        // instance.
        stepsProvider = new AzureStepsProvider(config, logger, getRetrofit());
    }

    @Override
    protected List<Validator> getValidators() {
        return List.of(new AzureValidator());
    }

    @Override
    public void migrate() {
        getLogger().debug("Getting migration test cases.");
        // The whole id-to-folder map is built before any work item is fetched.
        Map<Integer, List<String>> testCases = getTestCasesFolders();
        getLogger().debug("There are %d test cases to migrate:", testCases.size());
        // A work item that cannot be read gives an empty Optional, and that test case is skipped
        // without anything being created.
        testCases.forEach((id, folders) -> operations.getWorkItem(id)
                .map(workItem -> convertTestCase(workItem, folders))
                .ifPresent(this::create));
    }

    /** The ids of the test cases in the suites of every test plan, each with the path of its first suite. */
    private Map<Integer, List<String>> getTestCasesFolders() {
        // LinkedHashMap keeps the order in which ids are first met, so cases are migrated plan by
        // plan and suite by suite.
        Map<Integer, List<String>> testCases = new LinkedHashMap<>();
        for (AzureTestPlan plan : operations.getTestPlans()) {
            List<AzureTestSuite> suites = operations.getTestSuites(plan.getId());
            for (AzureTestSuite suite : suites) {
                List<String> path = getSuitePath(suite, suites);
                // putIfAbsent keeps only the first suite path of a test case that appears in
                // several suites or plans, so each case is created once.
                operations.getTestCaseIds(plan.getId(), suite.getId())
                        .forEach(id -> testCases.putIfAbsent(id, path));
            }
        }
        return testCases;
    }

    private List<String> getSuitePath(AzureTestSuite suite, List<AzureTestSuite> suites) {
        List<String> path = new ArrayList<>();
        AzureTestSuite current = suite;
        // Walks up to the root, inserting each name at the front; for example, suite C under B
        // under A gives [A, B, C].
        while (current != null) {
            path.add(0, current.getName());
            // parentSuite is filled by the new API and parent by the old one. Only the parent's id
            // is used, to look up the full suite in the same plan's list.
            AzureTestSuite parent = Optional.ofNullable(current.getParentSuite()).orElse(current.getParent());
            // A parent that is not in the list ends the walk, so the path then starts at the last
            // suite that was found.
            current = parent == null ? null
                    : StreamUtils.findEntry(suites, s -> s.getId().equals(parent.getId())).orElse(null);
        }
        return path;
    }

    private TestCaseMigration convertTestCase(AzureWorkItem workItem, List<String> folders) {
        AzureWorkItem.Fields fields = workItem.getFields();
        TestCaseMigration tcm = new TestCaseMigration()
                .setId(workItem.getId().toString())
                .setName(fields.getTitle())
                .setDescription(fields.getDescription());
        getLogger().debug("Fetch data for TC: %s %s", tcm.getId(), tcm.getName());
        // Tags are set only when the field has non-blank text; otherwise setTags is never called.
        if (StringUtils.isNotBlank(fields.getTags())) {
            tcm.setTags(Arrays.stream(fields.getTags().split(TAGS_SEPARATOR))
                    .map(String::trim)
                    .filter(StringUtils::isNotEmpty)
                    .toList());
        }
        // Only AttachedFile relations are kept. This full list, step attachments included, is what
        // the steps converter receives.
        List<AzureRelation> attachments = AzureAttachmentUtils.getAttachmentRelations(workItem.getRelations());
        try {
            // A failure in step parsing is logged and leaves the steps unset, so the case is still
            // migrated without them.
            tcm.setSteps(stepsProvider.convertSteps(fields.getSteps(), attachments));
        } catch (Exception e) {
            getLogger().error(String.format("Cannot read the steps of test case %s", tcm.getId()), e);
        }
        // Keeps case-level attachments by dropping those whose comment marks a test step; a null
        // comment counts as case-level because StringUtils.startsWith returns false for null.
        tcm.setAttachments(attachments.stream()
                .filter(relation -> !StringUtils.startsWith(relation.getAttributes().getComment(), STEP_ATTACHMENT_PREFIX))
                .map(AzureAttachmentUtils::convertAttachment)
                .toList());
        // One custom field per folder level: with folders [A, B], the first generated field name
        // gets [A] and the second gets [B].
        List<String> foldersCfNames = MigrationUtils.getCfFoldersNames(folders.size(),
                getConfig().getAllureConfig().getFolderCfPrefix());
        Map<String, List<String>> customFields = new HashMap<>();
        for (int i = 0; i < folders.size(); i++) {
            customFields.put(foldersCfNames.get(i), List.of(folders.get(i)));
        }
        tcm.setCustomFields(customFields);
        return tcm;
    }

    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());
            // Looks up or creates the TestOps case for this Azure id and name; null means neither
            // worked, and the case is skipped with a warning.
            TestCase testCase = MigrationUtils.findOrCreateTestCase(
                    getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s %s", tcm.getId(), tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            testCase.setName(tcm.getName());

            // Built anew for each case because the attachment formatter is constructed with this
            // TestOps case.
            FormattersChain formatter = new FormattersChain();
            formatter.add(new HtmlToMarkdownFormatter());
            formatter.add(new AzureAttachmentFormatter(testCase, operations, getTestCaseService(), getConfig()));
            // Cleared first, so a blank Azure description leaves the TestOps description empty
            // instead of keeping a found case's old text.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);

            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            // The case is saved before its custom fields, attachments and scenario are added.
            updateTestCase(testCase);

            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            createAttachments(tcm, testCase);

            // Scenario errors are caught on their own, so the saved case, fields and attachments
            // remain; the outer catch covers failures before this point.
            try {
                AzureScenarioConverter converter = new AzureScenarioConverter(
                        operations, testCase, getTestCaseScenarioService(), getConfig());
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase,
                        getTestCaseService(), getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    private void createAttachments(TestCaseMigration tcm, TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getAttachments())) {
            return;
        }
        for (AttachmentMigration attach : tcm.getAttachments()) {
            try {
                // Each attachment is uploaded on its own, so one failure is logged and the rest
                // still go through.
                AzureAttachmentUtils.getAttachment(operations, testCase, getTestCaseScenarioService(), attach,
                        getConfig().getAllureConfig().isUseIdInFilename());
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attach.getFilename()), ex);
            }
        }
    }
}
