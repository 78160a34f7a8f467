/*
 * Reads a JSON export of nested suites and cases and turns each case into a test case in the
 * target service. migrate calls processTestCaseFile, which parses the file with Jackson, and the
 * recursive convert pair then flattens the suite tree into TestCaseMigration records. Each record
 * carries its suite path as one delimiter-joined string, which convertFolderStructure turns into
 * numbered folder custom fields. create then finds or creates each test case, fills its text,
 * status, custom fields and scenario, and logs failures per case so later cases still run.
 */
package io.github.torbeno.tom.qasejson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.qase.QaseAttachmentFormatter;
import io.github.torbeno.tom.qase.QaseConvertUtils;
import io.github.torbeno.tom.qase.QaseScenarioConverter;
import io.github.torbeno.tom.qasejson.dto.QaseJsonCase;
import io.github.torbeno.tom.qasejson.dto.QaseJsonSuite;
import io.github.torbeno.tom.qasejson.dto.QaseJsonTests;
import io.github.torbeno.tom.testops.dto.Status;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class QaseJsonProvider extends AbstractMigrationProvider {

    /**
     * Joins suite titles into one path string. The root path is empty, so every path starts with
     * the delimiter: suites "A" then "B" give "<;>A<;>B", and the leading empty segment is skipped
     * when the path is split.
     */
    private static final String SUITE_NAME_DELIMITER = "<;>";

    public QaseJsonProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return List.of(new QaseJsonValidator());
    }

    @Override
    public void migrate() {
        getLogger().info("Getting migration test cases.");
        // Gets an empty list both when the file has no suites or cases and when reading or
        // converting the file fails.
        List<TestCaseMigration> listToMigrate = processTestCaseFile();
        if (CollectionUtils.isEmpty(listToMigrate)) {
            getLogger().info("There is no cases to migrate.");
            return;
        }

        getLogger().info("There are %d test cases to migrate:", listToMigrate.size());
        listToMigrate.forEach(this::create);
    }

    /**
     * Catches every exception for one case and logs it, so a single bad case never stops the
     * forEach in migrate.
     */
    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s %s", tcm.getId(), tcm.getName());
                return;
            }

            createTags(tcm, testCase);
            testCase.setName(tcm.getName());

            FormattersChain formatter = new FormattersChain();
            formatter.add(new QaseAttachmentFormatter(tcm.getAttachments(), testCase, getTestCaseScenarioService()));

            // Each text field is first reset to an empty string, so a blank or whitespace-only
            // source value clears text left on an existing case. Only non-blank values pass
            // through the shared attachment formatter.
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

            // Workflow and status are set before updateTestCase, so they are saved together with
            // the new text fields.
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            updateTestCase(testCase);

            // Custom field values are written only after the case itself has been updated.
            MigrationUtils.createCustomFieldsValues(
                    getConfig().getAllureConfig(),
                    getRetrofit(),
                    getLogger(),
                    tcm,
                    testCase);

            // Scenario errors are caught on their own, so a case whose steps fail still keeps the
            // fields already saved above.
            try {
                QaseScenarioConverter converter = new QaseScenarioConverter(
                        testCase, getTestCaseScenarioService(), getLogger()
                );

                ScenarioCreateUtils.createNewScenario(
                        converter::convert, tcm.getSteps(), testCase, getTestCaseService(), getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    private List<TestCaseMigration> processTestCaseFile() {
        Path path = Paths.get(getConfig().getQaseJsonConfig().getPath());
        getLogger().info(String.format("%n '%s' file to migrate ===========%n", path.getFileName()));

        try {
            // Unknown JSON properties are ignored rather than failing the parse; the non-null
            // inclusion setting affects only serialization, not this read.
            ObjectMapper mapper = new JsonMapper()
                    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).setSerializationInclusion(JsonInclude.Include.NON_NULL);

            QaseJsonTests structure = mapper.readValue(path.toFile(), QaseJsonTests.class);
            if (CollectionUtils.isEmpty(structure.getSuites()) && CollectionUtils.isEmpty(structure.getCases())) {
                return List.of();
            }

            // Starts the recursion with an empty suite path for cases at the top level.
            return convert("", structure.getCases(), structure.getSuites());
        } catch (Exception e) {
            getLogger().error("Could not process a file.", e);
            return Collections.emptyList();
        }
    }

    /**
     * Walks the tree depth first: the cases of the current level come first, then each child
     * suite's cases in order, with the child's title appended to the path.
     */
    private List<TestCaseMigration> convert(String suiteNames, List<QaseJsonCase> cases, List<QaseJsonSuite> suites) {
        List<TestCaseMigration> testCaseMigrations = new ArrayList<>();

        testCaseMigrations.addAll(ConvertUtils.convertList(cases, c -> convert(suiteNames, c)));
        testCaseMigrations.addAll(ConvertUtils.convertList(
                suites,
                s -> convert(
                        String.format("%s%s%s", suiteNames, SUITE_NAME_DELIMITER, s.getTitle()), s.getCases(), s.getSuites())
        )
                .stream()
                .flatMap(Collection::stream)
                .toList());

        return testCaseMigrations;
    }

    /**
     * A null id makes toString throw here. The exception reaches processTestCaseFile, which then
     * returns an empty list for the whole file.
     */
    private TestCaseMigration convert(String suiteNames, QaseJsonCase tc) {
        TestCaseMigration tcm = new TestCaseMigration();
        tcm.setId(tc.getId().toString())
                .setName(tc.getTitle())
                .setDescription(tc.getDescription())
                .setPreconditions(tc.getPreconditions())
                .setExpectedResult(tc.getPostconditions());
        if (CollectionUtils.isNotEmpty(tc.getTags())) {
            tcm.setTags(tc.getTags());
        }
        if (CollectionUtils.isNotEmpty(tc.getSteps())) {
            tcm.setSteps(ConvertUtils.convertList(tc.getSteps(), QaseConvertUtils::convertStep));
        }

        tcm.setStatus(getStatus(tc));
        // Custom fields must be set before convertFolderStructure. That method adds folder entries
        // to this map, and setting the map afterwards would drop them.
        tcm.setCustomFields(getCustomFields(tc));

        convertFolderStructure(tcm, suiteNames);

        return tcm;
    }

    /**
     * Only the config keys priority, severity and type are recognised, and each key's value names
     * the target field. For example, {"priority": "Priority"} with a case priority of "high" gives
     * {"Priority": ["high"]}. A missing attribute gives an empty list, and unrecognised keys are
     * ignored.
     */
    private Map<String, List<String>> getCustomFields(QaseJsonCase testCase) {
        Map<String, List<String>> customFields = new HashMap<>();

        Map<String, String> customFieldsMap = getConfig().getQaseJsonConfig().getCustomFields();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for(Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
                if("priority".equals(entry.getKey())) {
                    customFields.put(entry.getValue(), Stream.ofNullable(testCase.getPriority()).toList());
                } else if("severity".equals(entry.getKey())) {
                    customFields.put(entry.getValue(), Stream.ofNullable(testCase.getSeverity()).toList());
                } else if("type".equals(entry.getKey())) {
                    customFields.put(entry.getValue(), Stream.ofNullable(testCase.getType()).toList());
                }
            }
        }

        return customFields;
    }

    private Status getStatus(QaseJsonCase testCase) {
        Map<String, String> statusMapping = getConfig().getQaseJsonConfig().getStatusMapping();

        // A status with no mapping, or one mapped to a blank value, falls back to the Draft
        // status.
        String allureStateFromMapping = MapUtils.emptyIfNull(statusMapping).get(testCase.getStatus());
        if (StringUtils.isBlank(allureStateFromMapping)) {
            getLogger().debug("Cannot identify the status from mapping. Use Draft for it.");
            allureStateFromMapping = "Draft";
        }

        return new Status().setName(allureStateFromMapping);
    }

    private void convertFolderStructure(TestCaseMigration tcm, String folders) {
        // Cases at the top level have an empty path and get no folder fields.
        if (StringUtils.isBlank(folders)) {
            return;
        }

        // An empty map is replaced with a new HashMap so that the put calls below work on a map
        // that can be changed.
        if (MapUtils.isEmpty(tcm.getCustomFields())) {
            tcm.setCustomFields(new HashMap<>());
        }

        // The index counts only non-blank segments. With the path "<;>A<;>B" and a prefix P, the
        // empty first segment is skipped, giving "P 1"=[A] and "P 2"=[B]. The folder text is
        // stored untrimmed.
        int index = 1;
        for (String folder : folders.split(SUITE_NAME_DELIMITER)) {
            if (StringUtils.isBlank(StringUtils.trimToNull(folder))) {
                continue;
            }

            tcm.getCustomFields().put(String.format("%s %d", getConfig().getAllureConfig().getFolderCfPrefix(), index), List.of(folder));
            index++;
        }
    }
}
