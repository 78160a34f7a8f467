/*
 * Migrates test cases from Qase into the target test case system. beforeMigration loads the Qase
 * suites and builds the field mapping, and convertTestCase reads both, so it has to run before
 * migrate. migrate fetches either the configured case ids or every case in the project, sorts them
 * by position, turns each QaseCase into a TestCaseMigration and passes it to create. create finds
 * or creates the target test case and fills in its text, links, layer, workflow, parameters,
 * attachments, custom fields and scenario. Errors are caught and logged per case, per attachment
 * and per scenario, so one failure does not stop the run.
 */
package io.github.torbeno.tom.qase;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.qase.dto.QaseCase;
import io.github.torbeno.tom.qase.dto.QaseSuite;
import io.github.torbeno.tom.qase.dto.QaseTag;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QaseProvider extends AbstractMigrationProvider {

    /**
     * Qase API access, built from the Qase section of the config and shared by every fetch in this
     * class.
     */
    private final QaseOperations operations;

    /**
     * Both fields stay null until beforeMigration assigns them.
     */
    private QaseMapping mapping;
    private List<QaseSuite> suites;

    public QaseProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
        operations = new QaseOperations(config.getQaseConfig(), logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new QaseValidator());
    }

    /**
     * Returns early with a warning when no target test case can be found or created; any other
     * exception is logged with the case id and name and the case is skipped.
     */
    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            TestCase testCase = MigrationUtils.findOrCreateTestCase(
                    getTestCaseService(), getConfig().getAllureConfig(),
                    tcm.getId(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s %s", tcm.getId(), tcm.getName());
                return;
            }

            createTags(tcm, testCase);

            testCase.setName(tcm.getName());

            // A single chain is shared by the description, precondition and expected result, and
            // it holds this case's attachments and target test case.
            FormattersChain formatter = new FormattersChain();
            formatter.add(new QaseAttachmentFormatter(tcm.getAttachments(), testCase, getTestCaseScenarioService()));

            // Each text field is reset to empty first, so a null or whitespace-only source value
            // (trimToNull turns "  " into null) clears old text on a reused test case instead of
            // leaving it.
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

            // Links are replaced only when the source has a list; a null list leaves the existing
            // links unchanged.
            Optional.ofNullable(tcm.getLinks()).ifPresent(testCase::setLinks);

            // The layer is set only for non-blank layer text; if the lookup finds no layer, the
            // test case keeps its current one.
            if (StringUtils.isNotBlank(tcm.getLayer())) {
                MigrationUtils.getLayer(getRetrofit(), getLogger(), tcm.getLayer())
                        .ifPresent(layer -> {
                            testCase.setLayer(layer);
                            testCase.setTestLayerId(layer.getId());
                        });
            }
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);

            // Saves the fields set above before parameters, attachments, custom fields and the
            // scenario are applied.
            updateTestCase(testCase);

            MigrationUtils.setParameters(getRetrofit(), getLogger(), tcm, testCase);

            // Caught on its own, so a failing attachment step still lets custom fields and the
            // scenario migrate.
            try {
                createAttachments(tcm, testCase);
            } catch (Exception e) {
                getLogger().error("Cannot migrate attachments.", e);
            }

            MigrationUtils.createCustomFieldsValues(
                    getConfig().getAllureConfig(),
                    getRetrofit(), getLogger(), tcm, testCase);

            // The converter turns the migrated steps into the scenario; a failure here is only
            // logged, and the rest of the case has already been saved.
            try {
                QaseScenarioConverter converter = new QaseScenarioConverter(
                        testCase, getTestCaseScenarioService(), getLogger());
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase,
                        getTestCaseService(), getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }

        } catch (Exception e) {
            getLogger().error(
                    String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()),
                    e);
        }
    }

    /**
     * Does nothing for a null or empty list; each attachment has its own try, so one bad file does
     * not stop the others.
     */
    private void createAttachments(TestCaseMigration tcm, TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getAttachments())) {
            return;
        }
        for (AttachmentMigration attach : tcm.getAttachments()) {
            try {
                QaseAttachmentUtils.migrateAttachment(testCase, getTestCaseScenarioService(), attach);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attach.getFilename()), ex);
            }
        }
    }

    @Override
    public void beforeMigration() {
        // Suites are fetched once and reused for the folder structure of every case.
        suites = operations.getSuites();
        mapping = new QaseMapping(getConfig().getQaseConfig().getFieldsMapping(),
                operations::getCustomField);
    }

    @Override
    public void migrate() {
        getLogger().debug("Getting migration test cases.");

        // A non-empty case id list limits the run to those cases; ids whose lookup returns an
        // empty Optional are skipped with no log entry.
        if (CollectionUtils.isNotEmpty(getConfig().getQaseConfig().getCaseIds())) {
            getLogger().debug("Selected migration by test cases.");
            getLogger().debug("Getting migration test cases.");
            getConfig().getQaseConfig().getCaseIds().stream()
                    .map(operations::getTestCase)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .sorted(Comparator.comparing(QaseCase::getPosition))
                    .map(this::convertTestCase)
                    .forEach(this::create);
        } else {
            getLogger().debug("Selected migration of project.");
            List<QaseCase> testCases = operations.getCases();
            getLogger().debug("There are %d test cases to migrate:", testCases.size());
            testCases.stream()
                    .sorted(Comparator.comparing(QaseCase::getPosition))
                    .map(this::convertTestCase)
                    .forEach(this::create);
        }
    }

    /**
     * Tags, attachments and steps are copied only when the source list is non-empty; otherwise the
     * TestCaseMigration keeps its own default.
     */
    private TestCaseMigration convertTestCase(QaseCase tc) {
        TestCaseMigration tcm = new TestCaseMigration();
        tcm.setId(tc.getId().toString())
                .setName(tc.getTitle())
                .setDescription(tc.getDescription())
                .setPreconditions(getPrecondition(tc))
                .setExpectedResult(getExpectedResult(tc));

        if (CollectionUtils.isNotEmpty(tc.getTags())) {
            tcm.setTags(ConvertUtils.convertList(tc.getTags(), QaseTag::getTitle));
        }

        tcm.setParameters(getParameters(tc));

        if (CollectionUtils.isNotEmpty(tc.getAttachments())) {
            tcm.setAttachments(
                    ConvertUtils.convertList(
                            tc.getAttachments(),
                            QaseConvertUtils::convertAttachment));
        }

        if (CollectionUtils.isNotEmpty(tc.getSteps())) {
            tcm.setSteps(
                    ConvertUtils.convertList(
                            tc.getSteps(),
                            QaseConvertUtils::convertStep));
        }

        // Mapped custom fields are converted only when a field mapping is configured, and
        // conversion problems are logged as warnings.
        if (CollectionUtils.isNotEmpty(getConfig().getQaseConfig().getFieldsMapping())) {
            QaseConvertUtils.convertCfFromMapping(tcm, tc, mapping, message -> getLogger().warn(message));
        }

        // Folder values come from the suites loaded in beforeMigration, using the configured
        // folder custom field prefix.
        QaseConvertUtils.convertFolderStructure(
                tcm, tc,
                suites,
                getConfig().getAllureConfig().getFolderCfPrefix(),
                (tcId, e) -> getLogger().warn("There is a problem to add sections for case {}", tcId, e)
        );

        return tcm;
    }

    /**
     * Reads the "params" field; a map such as {"browser": ["chrome", "firefox"]} is copied with
     * keys cast to String and values to List<String>, while a missing or non-map value gives an
     * empty immutable map.
     */
    private Map<String, List<String>> getParameters(QaseCase tc) {
        Optional<Object> params = tc.getField("params");
        if (params.isEmpty()) {
            return Map.of();
        }
        if (params.get() instanceof Map<?, ?> map) {
            Map<String, List<String>> toReturn = new HashMap<>();
            map.forEach((key, value) ->
                    toReturn.put((String) key, (List<String>) value)
            );
            return toReturn;
        }
        return Map.of();
    }

    private String getPrecondition(QaseCase tc) {
        // When a custom field id is configured, the preconditions and that field's value are
        // joined with a blank line, e.g. "Login" and "Admin" become "Login\n\nAdmin"; joinWith
        // writes a null part as an empty string.
        if (getConfig().getQaseConfig().getCfIdAsPrecondition() != null) {
            return StringUtils.joinWith("\n",
                    tc.getPreconditions(),
                    "",
                    QaseConvertUtils.getCfValue(tc, getConfig().getQaseConfig().getCfIdAsPrecondition(), null));
        }
        return tc.getPreconditions();
    }

    private String getExpectedResult(QaseCase tc) {
        // Qase postconditions become the expected result; the same blank-line join appends the
        // configured custom field's value.
        if (getConfig().getQaseConfig().getCfIdAsExpected() != null) {
            return StringUtils.joinWith("\n",
                    tc.getPostconditions(),
                    "",
                    QaseConvertUtils.getCfValue(tc, getConfig().getQaseConfig().getCfIdAsExpected(), null));
        }
        return tc.getPostconditions();
    }

}
