/*
 * Migrates ALM test cases into target test cases. beforeMigration logs in and caches every test
 * folder; migrate either reads the configured test ids or asks ALM for suggested tests, and turns
 * each entity into a TestCaseMigration holding its fields, custom fields, folder path, steps,
 * attachments and owner. create then finds or creates the target test case and fills it in, and
 * afterMigration logs out. getFolders reads the folder cache, so beforeMigration must run before
 * migrate. create logs its own errors per test case, so one failure there does not stop the loop.
 */
package io.github.torbeno.tom.alm;

import io.github.torbeno.tom.alm.dto.AlmEntity;
import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.ScenarioConverter;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.dto.TestOwner;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;
import io.github.torbeno.tom.util.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class AlmProvider extends AbstractMigrationProvider {

    /**
     * Keys used to read values from AlmEntity field maps, for tests, steps, attachments and
     * folders alike.
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_PARENT_ID = "parent-id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_STEPS = "steps";
    private static final String FIELD_ATTACHMENT = "attachment";
    private static final String FIELD_EXPECTED = "expected";
    /**
     * Only this exact flag value on the attachment field triggers an attachment lookup; any other
     * value or a missing field means no attachments are fetched.
     */
    private static final String Y = "Y";

    private final AlmOperations operations;
    /**
     * Filled once in beforeMigration and only read afterwards; it is null until then.
     */
    private List<AlmEntity> folders;

    public AlmProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
        operations = new AlmOperations(config.getAlmConfig(), logger);
    }

    @Override
    public void beforeMigration() {
        operations.login();
        folders = operations.getTestFolders();
    }

    @Override
    public void afterMigration() {
        operations.logout();
    }

    @Override
    protected List<Validator> getValidators() {
        return List.of(new AlmValidator());
    }

    /**
     * Order matters: attachments are uploaded before the formatter that may reference them is
     * built, and the main update is sent before custom fields, scenario and owner, which are
     * written by separate calls against the saved test case.
     */
    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());
            TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            // null means the test case could be neither found nor created, so nothing else is
            // written for it.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            // Add Tags
            createTags(tcm, testCase);
            // Add Attachments
            addAttachments(tcm, testCase);
            // Formatter
            FormattersChain formatter = new FormattersChain();
            formatter.add(new HtmlToMarkdownFormatter());
            formatter.add(new AlmAttachmentFormatter(tcm.getAttachments(), testCase, tcm.getId(), operations, getTestCaseService()));
            // Test Name and Description
            testCase.setName(tcm.getName());
            // Clears any description left on a found test case, so a blank or missing source
            // description ends up empty rather than stale.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);
            // Set Status/Workflow
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            updateTestCase(testCase);
            // Set Custom Fields
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            // Migrate Test Scenario
            try {
                // A new converter per test case, because it collects table attachments for that
                // test case only.
                ScenarioConverter converter = new AlmScenarioConverter(operations, testCase, getTestCaseService(), getLogger());
                ScenarioCreateUtils.createScenario(converter::convert, tcm.getSteps(), testCase, getTestCaseService());
            } catch (Exception e) {
                // Caught here so that a broken scenario still lets the owner be added.
                getLogger().error("Cannot migrate scenario.", e);
            }

            // Add owner
            MigrationUtils.addOwner(getRetrofit(), getConfig().getAllureConfig(), getLogger(), tcm, testCase);
        } catch (Exception ex) {
            getLogger().error(String.format("Migration error for test %s", tcm.getName()), ex);
        }
    }

    private void addAttachments(TestCaseMigration tcm, TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getAttachments())) {
            return;
        }
        // Each attachment is migrated on its own, so one failure is logged and the rest continue.
        for (AttachmentMigration attach : tcm.getAttachments()) {
            try {
                AlmAttachmentUtils.getAttachment(operations, testCase, getTestCaseService(), tcm.getId(), attach);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attach.getFilename()), ex);
            }
        }
    }

    @Override
    public void migrate() {
        getLogger().debug("Getting migration test cases.");
        // An explicit id list takes precedence over the suggested list; ids that ALM does not
        // return are dropped silently, unlike the other branch, which warns.
        if (CollectionUtils.isNotEmpty(getConfig().getAlmConfig().getTestIds())) {
            getConfig().getAlmConfig().getTestIds().stream()
                    .map(Objects::toString)
                    .map(operations::getTestCase)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(this::convertTestCase)
                    .forEach(this::create);
        } else {
            List<AlmEntity> tests = operations.getTestCasesSuggest();
            if (CollectionUtils.isEmpty(tests)) {
                getLogger().info("There are no test cases to migrate!");
                return;
            }
            getLogger().debug("There are %d test cases to migrate:", tests.size());
            for (AlmEntity test : tests) {
                // Suggested entities without an id are skipped.
                Optional<String> maybeId = test.getSingleField(FIELD_ID);
                if (maybeId.isEmpty()) {
                    continue;
                }
                String testId = maybeId.get();
                Optional<AlmEntity> maybeTestCase = operations.getTestCase(testId);
                if (maybeTestCase.isEmpty()) {
                    getLogger().warn("TestCase with id '%s' is not present", testId);
                    continue;
                }
                AlmEntity testCase = maybeTestCase.get();
                create(convertTestCase(testCase));
            }
        }
    }

    /**
     * Id and name are required; the rest is optional. Steps are fetched when a steps field is
     * present with any value, while attachments need the flag to equal "Y".
     */
    private TestCaseMigration convertTestCase(AlmEntity test) {
        TestCaseMigration tm = new TestCaseMigration();
        tm.setId(test.getRequiredField(FIELD_ID));
        tm.setName(test.getRequiredField(FIELD_NAME));
        getLogger().debug("Fetch data for TC: %s %s", tm.getId(), tm.getName());
        test.getSingleField(FIELD_DESCRIPTION)
                .ifPresent(tm::setDescription);
        tm.setCustomFields(getCustomFields(test));
        test.getSingleField(FIELD_STEPS)
                .ifPresent(steps -> tm.setSteps(getSteps(test)));
        test.getSingleField(FIELD_ATTACHMENT)
                .filter(flag -> Y.equals(flag))
                .ifPresent(found -> tm.setAttachments(getAttachments(test)));
        // The owner is read only when an owner field name is configured.
        if (StringUtils.isNotBlank(getConfig().getAlmConfig().getOwnerFieldName())) {
            addOwner(tm, test);
        }
        return tm;
    }

    private List<AttachmentMigration> getAttachments(AlmEntity test) {
        String testId = test.getRequiredField(FIELD_ID);
        List<AlmEntity> attachments = operations.getTestAttachments(testId);
        if (CollectionUtils.isNotEmpty(attachments)) {
            return attachments.stream()
                    .map(this::convertAttachment)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        return List.of();
    }

    private AttachmentMigration convertAttachment(AlmEntity attachment) {
        String id = attachment.getRequiredField(FIELD_ID);
        // For example, an attachment with id 42 and no name becomes "attachment-42".
        String fileName = attachment.getSingleField(FIELD_NAME).orElseGet(() -> "attachment-".concat(id));
        return new AttachmentMigration()
                .setId(id)
                .setFilename(fileName);
    }

    /**
     * Steps without an id or a name are dropped by the null filter after convertStep.
     */
    private List<StepMigration> getSteps(AlmEntity test) {
        Optional<String> maybeTestId = test.getSingleField(FIELD_ID);
        if (maybeTestId.isEmpty()) {
            return List.of();
        }
        String testId = maybeTestId.get();
        List<AlmEntity> steps = operations.getTestSteps(testId);
        if (CollectionUtils.isNotEmpty(steps)) {
            return steps.stream()
                    .map(this::convertStep)
                    .filter(Objects::nonNull)
                    .toList();
        }
        return List.of();
    }

    /**
     * Returns null instead of a partial step when id or name is missing; getSteps filters these
     * out.
     */
    private StepMigration convertStep(AlmEntity step) {
        Optional<String> maybeId = step.getSingleField(FIELD_ID);
        if (maybeId.isEmpty()) {
            return null;
        }
        Optional<String> maybeName = step.getSingleField(FIELD_NAME);
        if (maybeName.isEmpty()) {
            return null;
        }
        StepMigration stepMigration = new StepMigration()
                .setId(maybeId.get())
                .setName(maybeName.get());
        step.getSingleField(FIELD_DESCRIPTION)
                .ifPresent(stepMigration::setDescription);
        step.getSingleField(FIELD_EXPECTED)
                .ifPresent(stepMigration::setExpected);
        step.getSingleField(FIELD_ATTACHMENT)
                .filter(flag -> Y.equals(flag))
                .ifPresent(found -> stepMigration.setAttachments(getStepAttachments(step)));
        return stepMigration;
    }

    /**
     * Uses the step's own id, so these files belong to the step, not to the test case.
     */
    private List<AttachmentMigration> getStepAttachments(AlmEntity step) {
        Optional<String> maybeStepId = step.getSingleField(FIELD_ID);
        if (maybeStepId.isEmpty()) {
            return List.of();
        }
        String stepId = maybeStepId.get();
        List<AlmEntity> attachments = operations.getStepAttachments(stepId);
        if (CollectionUtils.isNotEmpty(attachments)) {
            return attachments.stream()
                    .map(this::convertAttachment)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        return List.of();
    }

    /**
     * The config maps ALM field names to target custom field names; each present value becomes a
     * one-element list. The folder path is then added under names built from the folder prefix.
     */
    private Map<String, List<String>> getCustomFields(AlmEntity test) {
        Map<String, List<String>> customFields = new HashMap<>();
        Map<String, String> customFieldsMap = getConfig().getAlmConfig().getCustomFields();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
                // Skip mappings whose target starts with "TESTOPS"
                if (entry.getValue().startsWith("TESTOPS")) {
                    continue;
                }
                test.getSingleField(entry.getKey())
                        .ifPresent(value -> customFields.put(entry.getValue(), List.of(value)));
            }
        }
        List<String> tcFoldersNames = getFolders(test);
        if (CollectionUtils.isNotEmpty(tcFoldersNames)) {
            // One name is requested per folder level, so a path [Root, Sub] gets two names, and
            // level i is stored under name i.
            List<String> foldersCfNames = MigrationUtils.getCfFoldersNames(tcFoldersNames.size(), getConfig().getAllureConfig().getFolderCfPrefix());
            addSectionsCustomFields(customFields, tcFoldersNames, foldersCfNames);
        }
        return customFields;
    }

    private void addSectionsCustomFields(Map<String, List<String>> customFields, List<String> sections, List<String> sectionsCfNames) {
        for (int i = 0; i < sections.size(); i++) {
            // Pairs sections and names by position, so sectionsCfNames must be at least as long as
            // sections.
            customFields.computeIfAbsent(sectionsCfNames.get(i), x -> new ArrayList<>()).add(sections.get(i));
        }
    }

    /**
     * Climbs from the test's parent folder until a folder with parent id "0" or a parent missing
     * from the cache. For example, test parent 5 named "B" with parent 3 named "A" with parent "0"
     * collects [B, A], which is reversed to [A, B], root first.
     */
    private List<String> getFolders(AlmEntity testCase) {
        Optional<AlmEntity> maybeFolder = getFolder(testCase.getRequiredField(FIELD_PARENT_ID));
        if (maybeFolder.isEmpty()) {
            return List.of();
        }
        AlmEntity folder = maybeFolder.get();
        List<String> result = new ArrayList<>();
        result.add(folder.getRequiredField(FIELD_NAME));
        while (!"0".equals(folder.getRequiredField(FIELD_PARENT_ID))) {
            maybeFolder = getFolder(folder.getRequiredField(FIELD_PARENT_ID));
            if (maybeFolder.isEmpty()) {
                break;
            }
            folder = maybeFolder.get();
            result.add(folder.getRequiredField(FIELD_NAME));
        }
        Collections.reverse(result);
        return result;
    }

    private Optional<AlmEntity> getFolder(String parentId) {
        // A linear search over the cached folders on each call.
        return StreamUtils.findEntry(folders, f -> f.getRequiredField(FIELD_ID).equals(parentId));
    }

    private void addOwner(TestCaseMigration testCaseMigration, AlmEntity test) {
        test.getSingleField(getConfig().getAlmConfig().getOwnerFieldName())
                .ifPresent(name -> testCaseMigration.setOwner(new TestOwner().setUsername(name)));
    }
}
