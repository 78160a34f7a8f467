/*
 * Reads a CSV export with a header row, groups its rows into test cases and writes each into the
 * target system. readEntries opens a new entry at each row with a non-blank ID and folds every
 * row, that one included, into the latest entry's precondition, postcondition and step lists.
 * convertTestCase turns each entry into the generic form and create writes it. Rows before the
 * first ID are dropped, and a read error yields no cases at all from the file.
 */
package io.github.torbeno.tom.testitcsv;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.validate.FilesValidator;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.testit.TestItOperations;
import io.github.torbeno.tom.testit.TestItScenarioConverter;
import io.github.torbeno.tom.testitcsv.dto.TestItCsvEntry;
import io.github.torbeno.tom.testitcsv.dto.TestItCsvStep;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/** Migrates the test cases of a Test IT CSV export: a row with an ID starts a case, rows without one continue it. */
public class TestItCsvProvider extends AbstractMigrationProvider {

    /** Fetches the images of /api/Attachments/ links in the cells, when a testItConfig is given. */
    private final TestItOperations operations;

    public TestItCsvProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
        // Without testItConfig, operations stays null and is passed as null to each scenario
        // converter.
        this.operations = config.getTestItConfig() == null ? null : new TestItOperations(config.getTestItConfig(), logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new FilesValidator());
    }

    /**
     * Precondition and expected result are set only when non-blank, so a blank value leaves
     * whatever a found, already existing case holds.
     */
    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());
            TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            testCase.setName(tcm.getName());
            Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions())).ifPresent(testCase::setPrecondition);
            Optional.ofNullable(StringUtils.trimToNull(tcm.getExpectedResult())).ifPresent(testCase::setExpectedResult);
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            updateTestCase(testCase);
            // Scenario errors are logged on their own, after the case has been saved.
            try {
                TestItScenarioConverter converter = new TestItScenarioConverter(testCase, operations, getTestCaseScenarioService(), getLogger());
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase, getTestCaseService(), getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception ex) {
            getLogger().error(String.format("Migration error for test %s", tcm.getName()), ex);
        }
    }

    @Override
    public void migrate() {
        getLogger().debug("Getting migration test cases.");
        Path path = Paths.get(getConfig().getFilesConfig().getPath());
        // The %n markers put the file name on its own banner line in the log.
        getLogger().info(String.format("%n '%s' file to migrate ===========%n", path.getFileName()));
        // Cases are written in the order they appear in the file.
        readEntries(path).stream().map(this::convertTestCase).forEach(this::create);
    }

    /**
     * Reads each record as a header-keyed map of strings, then converts it to TestItCsvEntry with
     * a plain ObjectMapper.
     */
    private List<TestItCsvEntry> readEntries(Path path) {
        List<TestItCsvEntry> entries = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        // withHeader takes the column names from the first line of the file.
        CsvSchema schema = CsvSchema.emptySchema().withHeader();
        try (InputStream is = Files.newInputStream(path);
             MappingIterator<Map<String, String>> iterator = new CsvMapper().readerFor(Map.class).with(schema).readValues(is)) {
            while (iterator.hasNext()) {
                TestItCsvEntry row = mapper.convertValue(iterator.next(), TestItCsvEntry.class);
                // A row with an ID opens a new entry; its own cells are then added below like any
                // continuation row. Example: rows (ID 5, step A), (no ID, step B), (ID 6, step C)
                // give case 5 with steps A and B, and case 6 with step C.
                if (StringUtils.isNotBlank(row.getId())) {
                    entries.add(row);
                }
                // Rows before the first ID row have no entry to join and are skipped.
                if (!entries.isEmpty()) {
                    addLines(entries.get(entries.size() - 1), row);
                }
            }
        } catch (Exception e) {
            // Any exception discards the entries read so far, so nothing from this file is
            // migrated.
            getLogger().error(String.format("Migration exception in file %s", path.toString()), e);
            return List.of();
        }
        return entries;
    }

    /**
     * Blank precondition and postcondition cells are skipped. A step is added only when action or
     * expected result is non-blank, so a row holding only test data or comments adds no step.
     */
    private void addLines(TestItCsvEntry entry, TestItCsvEntry row) {
        Optional.ofNullable(StringUtils.trimToNull(row.getPreconditions())).ifPresent(entry.getPreconditionsLines()::add);
        Optional.ofNullable(StringUtils.trimToNull(row.getPostconditions())).ifPresent(entry.getPostconditionLines()::add);
        if (StringUtils.isNotBlank(row.getSteps()) || StringUtils.isNotBlank(row.getExpectedResult())) {
            entry.getStepList().add(new TestItCsvStep().setAction(row.getSteps()).setExpected(row.getExpectedResult())
                    .setTestData(row.getTestData()).setComments(row.getComments()));
        }
    }

    /**
     * Line lists are joined with newlines; an entry with no lines gives an empty string.
     */
    private TestCaseMigration convertTestCase(TestItCsvEntry entry) {
        TestCaseMigration tcm = new TestCaseMigration()
                .setId(entry.getId())
                .setName(entry.getName())
                .setPreconditions(String.join("\n", entry.getPreconditionsLines()))
                .setExpectedResult(String.join("\n", entry.getPostconditionLines()))
                .setSteps(ConvertUtils.convertList(entry.getStepList(), s -> new StepMigration()
                        .setName(s.getAction())
                        .setExpected(s.getExpected())
                        .setData(s.getTestData())
                        .setComment(s.getComments())));
        // Tags are split on commas, trimmed and blanks dropped, e.g. "smoke, ,ui" gives smoke and
        // ui; a blank tag cell leaves tags unset.
        if (StringUtils.isNotBlank(entry.getTag())) {
            tcm.setTags(Arrays.stream(StringUtils.split(entry.getTag(), ','))
                    .map(StringUtils::trimToNull)
                    .filter(Objects::nonNull)
                    .toList());
        }
        return tcm;
    }
}
