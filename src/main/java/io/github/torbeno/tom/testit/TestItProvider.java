/*
 * Migrates test cases read from the source system's API into the target system through the shared
 * provider base. beforeMigration must run first to cache the project's sections and attributes,
 * which later conversions read. migrate then picks the ids to move, fetches each work item, maps
 * it to a generic TestCaseMigration in convertTestCase and writes it with create. Shared steps
 * referenced by steps are migrated once and remembered in a map keyed by source id, so later
 * references reuse them. Failures are logged per test case, per attachment and per scenario, so
 * one bad item does not stop the run.
 */
package io.github.torbeno.tom.testit;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.testit.dto.TestItAttribute;
import io.github.torbeno.tom.testit.dto.TestItSection;
import io.github.torbeno.tom.testit.dto.TestItTestCase;
import io.github.torbeno.tom.testit.dto.TestItWorkItem;
import io.github.torbeno.tom.testops.dto.ExternalLink;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.Status;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class TestItProvider extends AbstractMigrationProvider {

    /**
     * Built once from testItConfig in the constructor and handed to every formatter and converter
     * created here.
     */
    private final TestItOperations operations;
    /**
     * Source shared-step id to migrated shared step. A failed migration is stored as a null value,
     * and since the check below uses containsKey, a failing shared step is tried only once per
     * run.
     */
    private final Map<String, SharedStep> sharedSteps = new HashMap<>();
    /**
     * Null until beforeMigration runs; passed to TestItUtils.getSections to resolve a case's
     * folder path.
     */
    private List<TestItSection> sections;
    /**
     * Null until beforeMigration runs; getCustomFields streams it whenever custom fields are
     * configured.
     */
    private List<TestItAttribute> attributes;

    public TestItProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
        operations = new TestItOperations(config.getTestItConfig(), logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new TestItValidator());
    }

    /**
     * Steps run in this order: find or create the target case, set tags, name, text fields, links,
     * workflow and status, save, then add custom field values, attachments and finally the
     * scenario.
     */
    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(),
                    tcm.getId(), tcm.getName());
            // A null result means neither lookup nor creation succeeded; the case is skipped with
            // a warning.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s %s", tcm.getId(), tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            testCase.setName(tcm.getName());
            // One chain is shared by description, precondition and expected result, and it is
            // given the target case and services so attachment references in the text can be
            // handled.
            FormattersChain formatter = new FormattersChain();
            formatter.add(new HtmlToMarkdownFormatter());
            formatter.add(new TestItAttachmentFormatter(testCase, operations, getTestCaseService()));
            // Each field is cleared first, so a blank source value also wipes text that a found,
            // already existing case still holds.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);
            testCase.setPrecondition("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions()))
                    .map(formatter::format)
                    .ifPresent(testCase::setPrecondition);
            testCase.setExpectedResult("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getExpectedResult()))
                    .map(formatter::format)
                    .ifPresent(testCase::setExpectedResult);
            testCase.setLinks(tcm.getLinks());
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            updateTestCase(testCase);
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            addAttachments(tcm, testCase);
            // Scenario errors are caught separately, so the fields and attachments already written
            // stay in place.
            try {
                TestItScenarioConverter converter = new TestItScenarioConverter(
                        testCase, operations, getTestCaseScenarioService(), getLogger());
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase,
                        getTestCaseService(), getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    /**
     * Each attachment is tried on its own; a failure is logged with its file name and the loop
     * goes on. A null list is treated as empty.
     */
    private void addAttachments(TestCaseMigration tcm, TestCase testCase) {
        for (AttachmentMigration attach : ListUtils.emptyIfNull(tcm.getAttachments())) {
            try {
                TestItAttachmentUtils.getAttachment(operations, testCase, getTestCaseService(), attach);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attach.getFilename()), ex);
            }
        }
    }

    /**
     * Loads sections and attributes once per run; convertTestCase depends on both.
     */
    @Override
    public void beforeMigration() {
        sections = operations.getSections();
        attributes = operations.getAttributes();
    }

    @Override
    public void migrate() {
        getLogger().debug("Getting migration test cases.");
        // Configured testCaseIds take priority and are turned into strings; only when that list is
        // null or empty are all work items of the project listed.
        List<String> ids = CollectionUtils.isNotEmpty(getConfig().getTestItConfig().getTestCaseIds())
                ? ConvertUtils.convertList(getConfig().getTestItConfig().getTestCaseIds(), String::valueOf)
                : ConvertUtils.convertList(operations.getTestCases(), TestItWorkItem::getId);
        getLogger().debug("There are %d test cases to migrate:", ids.size());
        // Ids whose fetch gives an empty Optional are dropped without a log line; the rest are
        // converted and written one at a time in list order.
        ids.stream()
                .map(operations::getTestCase)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(this::convertTestCase)
                .forEach(this::create);
    }

    /**
     * Maps a work item to the generic form. The global id becomes the case id and also a tms link
     * back to the source item; precondition and postcondition steps are flattened to text.
     */
    private TestCaseMigration convertTestCase(TestItTestCase tc) {
        TestItConfig config = getConfig().getTestItConfig();
        List<ExternalLink> links = ConvertUtils.convertList(tc.getLinks(),
                l -> new ExternalLink().setName(l.getTitle()).setUrl(l.getUrl()));
        // Always appends one back-link named by the global id, e.g. global id 1234 gives a link
        // named "1234" whose URL TestItUtils builds from endpoint, project and id.
        links.add(new ExternalLink().setName(tc.getGlobalId().toString()).setType("tms")
                .setUrl(TestItUtils.getUrl(config.getEndpoint(), config.getProjectId(), tc.getGlobalId())));
        return new TestCaseMigration()
                .setId(tc.getGlobalId().toString())
                .setName(tc.getName())
                .setDescription(tc.getDescription())
                .setPreconditions(getText(tc.getPreconditionSteps()))
                .setExpectedResult(getText(tc.getPostconditionSteps()))
                .setStatus(Optional.ofNullable(MapUtils.emptyIfNull(config.getStatusMapping()).get(tc.getState()))
                        .map(name -> new Status().setName(name)).orElse(null))
                .setTags(ConvertUtils.convertList(tc.getTags(), TestItTestCase.Tag::getName))
                .setLinks(links)
                .setCustomFields(getCustomFields(tc))
                .setAttachments(ConvertUtils.convertList(tc.getAttachments(),
                        a -> new AttachmentMigration().setId(a.getId()).setFilename(a.getName())))
                .setSteps(convertSteps(tc.getSteps()));
    }

    /**
     * Joins the step actions with newlines; a null list gives an empty string, e.g. actions A and
     * B give A, a newline, then B.
     */
    private String getText(List<TestItTestCase.Step> steps) {
        return ListUtils.emptyIfNull(steps).stream().map(TestItTestCase.Step::getAction).collect(Collectors.joining("\n"));
    }

    /**
     * Builds custom field values from two sources: configured attribute names mapped to target
     * field names, and the case's section path spread over numbered folder fields.
     */
    private Map<String, List<String>> getCustomFields(TestItTestCase tc) {
        Map<String, List<String>> customFields = new HashMap<>();
        // For each configured name the first attribute with that name is used, and the case's
        // value is looked up by that attribute's id. A name with no matching attribute, or an
        // attribute with no values, adds nothing.
        MapUtils.emptyIfNull(getConfig().getTestItConfig().getCustomFields()).forEach((name, cf) -> attributes.stream()
                .filter(a -> name.equals(a.getName()))
                .findFirst()
                .map(a -> getAttributeValues(a, MapUtils.emptyIfNull(tc.getAttributes()).get(a.getId())))
                .filter(CollectionUtils::isNotEmpty)
                .ifPresent(values -> customFields.put(cf, values)));
        // Folder names come from the section path and field names from MigrationUtils with the
        // folder prefix; they are paired by index, so the i-th folder fills the i-th field.
        List<String> folders = ConvertUtils.convertList(TestItUtils.getSections(tc, sections), TestItSection::getName);
        List<String> names = MigrationUtils.getCfFoldersNames(folders.size(), getConfig().getAllureConfig().getFolderCfPrefix());
        for (int i = 0; i < folders.size(); i++) {
            customFields.put(names.get(i), List.of(folders.get(i)));
        }
        return customFields;
    }

    /** The values of an attribute: option ids become the options' values. */
    private List<String> getAttributeValues(TestItAttribute attribute, Object value) {
        // A collection is used as is, null becomes an empty list and any other value a one-item
        // list. Each value is then compared as a string with option ids, and an unmatched value
        // passes through, e.g. options 7 to High turn "7" into "High" while "9" stays "9".
        Collection<?> values = value instanceof Collection<?> c ? c : value == null ? List.of() : List.of(value);
        return values.stream().map(String::valueOf)
                .map(v -> ListUtils.emptyIfNull(attribute.getOptions()).stream()
                        .filter(o -> v.equals(o.getId()))
                        .map(TestItAttribute.Option::getValue)
                        .findFirst().orElse(v))
                .toList();
    }

    /**
     * A plain step copies action, expected result, test data and comments; a step with a work item
     * is a reference to a shared step.
     */
    private List<StepMigration> convertSteps(List<TestItTestCase.Step> steps) {
        return ConvertUtils.convertList(steps, s -> {
            if (s.getWorkItem() == null) {
                return new StepMigration().setName(s.getAction()).setExpected(s.getExpected())
                        .setData(s.getTestData()).setComment(s.getComments());
            }
            // migrateSharedStep calls convertSteps on the shared step's own steps, so shared steps
            // nested inside it are migrated before this one is stored.
            if (!sharedSteps.containsKey(s.getWorkItem().getId())) {
                sharedSteps.put(s.getWorkItem().getId(), migrateSharedStep(s.getWorkItem()));
            }
            SharedStep sharedStep = sharedSteps.get(s.getWorkItem().getId());
            // A failed shared step yields a null element in the converted list.
            return sharedStep == null ? null
                    : new StepMigration().setName(sharedStep.getName()).setSharedStepId(sharedStep.getId());
        });
    }

    /**
     * Finds or creates the target shared step by global id and name, then writes its scenario from
     * the converted steps. Returns null on a failed lookup or on any exception, and convertSteps
     * caches that null.
     */
    private SharedStep migrateSharedStep(TestItTestCase.SharedStep step) {
        try {
            SharedStep sharedStep = MigrationUtils.findOrCreateSharedStep(getSharedStepService(),
                    getConfig().getAllureConfig(), step.getGlobalId().toString(), step.getName());
            if (sharedStep == null) {
                getLogger().warn("Cannot find/create Shared step for step %s", step.getName());
                return null;
            }
            TestItSharedStepStepsConverter converter = new TestItSharedStepStepsConverter(
                    sharedStep, operations, getSharedStepScenarioService(), getLogger());
            ScenarioCreateUtils.createSharedStepScenario(converter::convert, convertSteps(step.getSteps()),
                    sharedStep, getSharedStepScenarioService());
            return sharedStep;
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate shared step %s", step.getName()), e);
            return null;
        }
    }
}
