/*
 * Migrates TM4J test cases into Allure TestOps one at a time. migrate lists the candidates,
 * fetches each one in full and converts it into a neutral TestCaseMigration; create then finds or
 * makes the target test case and fills its fields, custom fields, issues, attachments and
 * scenario. Steps that call another test become shared steps: each is migrated on first use and
 * cached in sharedSteps for the life of the provider, keyed by the called test and its resolved
 * parameter values. A failure inside create is logged for that test case and does not stop the
 * loop.
 */
package io.github.torbeno.tom.tm4j;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.Constants;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.Status;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.tm4j.dto.Tm4jTest;
import io.github.torbeno.tom.tm4j.dto.Tm4jTestAllData;
import io.github.torbeno.tom.tm4j.dto.Tm4jTestAllData.CalledTest;
import io.github.torbeno.tom.tm4j.dto.Tm4jTestAllData.Parameter;
import io.github.torbeno.tom.tm4j.dto.Tm4jTestAllData.Step;
import io.github.torbeno.tom.tm4j.dto.Tm4jTestAllData.StepParameter;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class Tm4jProvider extends AbstractMigrationProvider {

    /**
     * Client for the TM4J source, built from the TM4J part of the configuration; it lists tests,
     * fetches full data by key and reads attachment lists.
     */
    private final Tm4jOperations operations;
    /**
     * Shared steps already migrated, keyed as "<called key> (<values>)". It is never cleared, so a
     * called test with a given set of parameter values is migrated only once per provider
     * instance.
     */
    private final Map<String, SharedStep> sharedSteps = new HashMap<>();

    public Tm4jProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
        operations = new Tm4jOperations(config.getTm4jConfig(), logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new Tm4jValidator());
    }

    @Override
    public void migrate() {
        getLogger().debug(Constants.GETTING_MIGRATION_TEST_CASES);
        // A null or empty list ends the run with nothing migrated.
        List<Tm4jTest> tests = operations.getTestCasesSuggest();
        if (CollectionUtils.isEmpty(tests)) {
            getLogger().info(Constants.NO_TEST_CASES_TO_MIGRATE);
            return;
        }
        getLogger().debug(Constants.TEST_CASES_TO_MIGRATE, tests.size());
        for (Tm4jTest test : tests) {
            // The list entry supplies only the key and the issue links; everything else comes from
            // this full fetch. A key that yields nothing is skipped with a warning.
            var maybeTestCase = operations.getTestCaseAllData(test.getKey());
            if (maybeTestCase.isEmpty()) {
                getLogger().warn(Constants.NO_TEST_CASE_WITH_KEY, test.getKey());
                continue;
            }
            var testCase = maybeTestCase.get();
            // Top-level parameters get no call values, so each one resolves to its default or is
            // dropped (see getParameters).
            create(convertTestCase(test, testCase), getParameters(testCase.getParameters(), List.of()));
        }
    }

    /**
     * A failure before the scenario step aborts only this test case. A scenario failure is caught
     * separately, so the fields already saved stay in place.
     */
    private void create(TestCaseMigration tcm, Map<String, String> parameters) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            var testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            // A null from the lookup is skipped with a warning rather than thrown.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            testCase.setName(tcm.getName());
            // Formatters are added in this order: HTML-to-Markdown first, then the attachment
            // formatter bound to this test case.
            var formatter = new FormattersChain();
            formatter.add(new HtmlToMarkdownFormatter());
            formatter.add(new Tm4jAttachmentFormatter(testCase, getTestCaseScenarioService(), operations));
            // Description and precondition are reset to empty first, so a blank or missing source
            // text clears what an earlier run wrote. Non-blank text is trimmed and passed through
            // the formatter chain.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);
            testCase.setPrecondition("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions()))
                    .map(formatter::format)
                    .ifPresent(testCase::setPrecondition);
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            // Name, texts and status are saved before custom fields, issues and attachments are
            // added to the saved case.
            updateTestCase(testCase);
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            // Receives the same refs separator that convertTestCase used to join the issue links.
            MigrationUtils.addIssues(getRetrofit(), getConfig().getAllureConfig(), getLogger(), getConfig().getTm4jConfig().getRefsSeparator(), tcm, testCase);
            addAttachments(tcm, testCase);
            try {
                // The scenario is built from tcm's steps through this converter, which also
                // receives this case's attachment list and parameter map.
                var converter = new Tm4jScenarioConverter(tcm.getAttachments(), testCase, parameters, operations,
                        getTestCaseScenarioService(), getConfig(), getLogger());
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase, getTestCaseService(), getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    private void addAttachments(TestCaseMigration tcm, TestCase testCase) {
        // A null attachment list means none. Each failure is logged, and the remaining attachments
        // are still processed.
        for (AttachmentMigration attach : ListUtils.emptyIfNull(tcm.getAttachments())) {
            try {
                Tm4jAttachmentUtils.getAttachment(operations, testCase, getTestCaseService(), attach);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attach.getFilename()), ex);
            }
        }
    }

    /**
     * Combines the summary entry (issue links) with the full data (everything else), and fetches
     * the attachment list from the source.
     */
    private TestCaseMigration convertTestCase(Tm4jTest test, Tm4jTestAllData tc) {
        var tcm = new TestCaseMigration();
        tcm.setId(tc.getKey());
        tcm.setName(tc.getName());
        tcm.setDescription(tc.getObjective());
        tcm.setPreconditions(tc.getPrecondition());
        // Tags are set only for a non-empty label list; otherwise they are left unset.
        if (CollectionUtils.isNotEmpty(tc.getLabels())) {
            tcm.setTags(tc.getLabels());
        }
        tcm.setStatus(getStatus(tc));
        // Refs join the issue links with the configured separator, e.g. [PRJ-1, PRJ-2] with ","
        // gives "PRJ-1,PRJ-2". With no links, refs stay unset.
        if (CollectionUtils.isNotEmpty(test.getIssueLinks())) {
            tcm.setRefs(String.join(getConfig().getTm4jConfig().getRefsSeparator(), test.getIssueLinks()));
        }
        // Attachment ids are source ids turned into strings; file names are kept as given.
        tcm.setAttachments(ConvertUtils.convertList(operations.getTestCaseAttachments(tc.getKey()),
                a -> new AttachmentMigration().setId(String.valueOf(a.getId())).setFilename(a.getFilename())));
        tcm.setCustomFields(getCustomFields(tc));
        // Steps are converted last, and this can migrate shared steps as a side effect.
        tcm.setSteps(getSteps(tc));
        return tcm;
    }

    private Status getStatus(Tm4jTestAllData tc) {
        // The status name is translated through the configured status mapping. A missing status,
        // an unmapped name or a blank mapped value all give Constants.DRAFT. For example, the
        // mapping {Approved=Active} turns Approved into Active and Deprecated into DRAFT.
        var status = Optional.ofNullable(tc.getStatus()).map(Tm4jTestAllData.Named::getName)
                .map(name -> MapUtils.emptyIfNull(getConfig().getTm4jConfig().getStatusMapping()).get(name))
                .filter(StringUtils::isNotBlank)
                .orElse(Constants.DRAFT);
        return new Status().setName(status);
    }

    /**
     * Builds a map from target custom field name to values: configured source fields first, then
     * one field per folder level.
     */
    private Map<String, List<String>> getCustomFields(Tm4jTestAllData tc) {
        var customFields = new HashMap<String, List<String>>();
        // Each config entry maps a source field, matched case-insensitively, to the name of the
        // target field that receives its value.
        for (var entry : MapUtils.emptyIfNull(getConfig().getTm4jConfig().getCustomFields()).entrySet()) {
            List<String> values = new ArrayList<>();
            if ("priority".equalsIgnoreCase(entry.getKey())) {
                Optional.ofNullable(tc.getPriority()).map(Tm4jTestAllData.Named::getName).ifPresent(values::add);
            } else if ("owner".equalsIgnoreCase(entry.getKey())) {
                Optional.ofNullable(tc.getOwner()).ifPresent(values::add);
            } else if ("componentId".equalsIgnoreCase(entry.getKey())) {
                // The component id is turned into a value through the custom fields mapping; an id
                // with no result adds nothing.
                Optional.ofNullable(tc.getComponentId())
                        .flatMap(id -> MigrationUtils.getCustomFieldValue(entry.getKey(), id,
                                getConfig().getTm4jConfig().getCustomFieldsMapping(), false, getLogger()))
                        .ifPresent(values::add);
            } else {
                // Unknown source keys are skipped with a warning, and nothing is stored for them.
                getLogger().warn("Custom field %s cannot be processed", entry.getKey());
                continue;
            }
            // A field with no value is left out rather than stored empty.
            if (CollectionUtils.isNotEmpty(values)) {
                customFields.put(entry.getValue(), values);
            }
        }
        // The folder path is split on slashes and blank parts are dropped, e.g. "/Login/Smoke"
        // gives [Login, Smoke].
        var folders = Optional.ofNullable(tc.getFolder()).map(Tm4jTestAllData.Folder::getFullName).stream()
                .flatMap(path -> Arrays.stream(path.split("/"))).filter(StringUtils::isNotBlank).toList();
        // One generated field name per folder level. Level i is stored under names.get(i), which
        // overwrites any entry of the same name added above.
        var names = MigrationUtils.getCfFoldersNames(folders.size(), getConfig().getAllureConfig().getFolderCfPrefix());
        for (int i = 0; i < folders.size(); i++) {
            customFields.put(names.get(i), List.of(folders.get(i)));
        }
        return customFields;
    }

    /**
     * A script without structured steps yields its plain text as a single step, or nothing when
     * that text is blank.
     */
    private List<StepMigration> getSteps(Tm4jTestAllData tc) {
        var script = tc.getTestScript();
        if (script == null) {
            return List.of();
        }
        if (CollectionUtils.isEmpty(script.getSteps())) {
            return StringUtils.isBlank(script.getText()) ? List.of() : List.of(new StepMigration().setName(script.getText()));
        }
        // Steps are sorted by each step's index. Null results, which come from shared steps that
        // could not be migrated, are dropped.
        return script.getSteps().stream()
                .sorted(Comparator.comparing(Step::getIndex))
                .map(this::convertStep)
                .filter(Objects::nonNull)
                .toList();
    }

    private StepMigration convertStep(Step step) {
        // A step that calls another test becomes a reference to a shared step instead of carrying
        // its own texts.
        if (step.getTestCase() != null) {
            var parameters = getParameters(step.getTestCase().getParameters(), step.getStepParameters());
            // Values are rendered as sorted name=value pairs, e.g. {user=admin, env=qa} gives
            // "env=qa, user=admin". The same values in any order therefore make the same cache
            // key, "KEY (env=qa, user=admin)".
            var values = parameters.entrySet().stream().map(Object::toString).sorted().collect(Collectors.joining(", "));
            var sharedStep = sharedSteps.get(step.getTestCase().getKey() + " (" + values + ")");
            // Different values for the same called test miss the cache and produce a separate
            // shared step.
            if (sharedStep == null) {
                sharedStep = migrateSharedStep(step.getTestCase(), parameters, values);
            }
            // A failed shared step gives null, which getSteps drops.
            return sharedStep == null ? null
                    : new StepMigration().setName(sharedStep.getName()).setSharedStepId(sharedStep.getId());
        }
        // A plain step keeps its own description, test data, expected result and attachments, with
        // source attachment ids turned into strings.
        return new StepMigration()
                .setName(step.getDescription())
                .setData(step.getTestData())
                .setExpected(step.getExpectedResult())
                .setAttachments(ConvertUtils.convertList(step.getAttachments(),
                        a -> new AttachmentMigration().setId(String.valueOf(a.getId())).setFilename(a.getName())));
    }

    /** The called test as a shared step, its parameters set to this call's values. */
    private SharedStep migrateSharedStep(CalledTest called, Map<String, String> parameters, String values) {
        try {
            // Named after the called test, with the values in parentheses when there are any, e.g.
            // "Login (env=qa)". It is looked up by the called test's key.
            var sharedStep = MigrationUtils.findOrCreateSharedStep(getSharedStepService(), getConfig().getAllureConfig(),
                    called.getKey(), values.isEmpty() ? called.getName() : called.getName() + " (" + values + ")");
            if (sharedStep == null) {
                getLogger().warn("Cannot find/create Shared step for test %s", called.getKey());
                return null;
            }
            // Cached before its own steps are fetched, so a nested call of the same test with the
            // same values reuses this entry instead of migrating it again.
            sharedSteps.put(called.getKey() + " (" + values + ")", sharedStep);
            // The called test's steps are fetched and converted with getSteps, which recurses into
            // convertStep for nested calls. A missing test gives no steps.
            var steps = operations.getTestCaseAllData(called.getKey()).map(this::getSteps).orElseGet(List::of);
            // With no steps, the shared step is returned without a scenario.
            if (CollectionUtils.isNotEmpty(steps)) {
                var converter = new Tm4jSharedStepStepsConverter(sharedStep, parameters, operations,
                        getSharedStepScenarioService(), getConfig(), getLogger());
                ScenarioCreateUtils.createSharedStepScenario(converter::convert, steps, sharedStep, getSharedStepScenarioService());
            }
            return sharedStep;
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate shared step %s", called.getKey()), e);
            return null;
        }
    }

    /** Parameter name to the value given for it, else its default; parameters without a value are left out. */
    private static Map<String, String> getParameters(List<Parameter> parameters, List<StepParameter> values) {
        // Example: a parameter with id 7, named env, default dev. A call value
        // {testCaseParameterId 7, value qa} gives env=qa; no matching non-null value gives
        // env=dev; with no default either, env is left out. A later parameter with the same name
        // overwrites an earlier one.
        var result = new HashMap<String, String>();
        for (Parameter parameter : ListUtils.emptyIfNull(parameters)) {
            ListUtils.emptyIfNull(values).stream()
                    .filter(v -> Objects.equals(parameter.getId(), v.getTestCaseParameterId()))
                    .map(StepParameter::getValue)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .or(() -> Optional.ofNullable(parameter.getDefaultValue()))
                    .ifPresent(value -> result.put(parameter.getName(), value));
        }
        return result;
    }
}
