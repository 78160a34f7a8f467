/*
 * Migrates test cases from a Target Process CSV export into TestOps. migrate reads the configured
 * file into header-keyed row maps and converts each to an entry. It keeps "TestCase" rows from the
 * configured projects and attaches, as steps, the rows whose test case id matches. create then
 * finds or creates each test case and pushes tags, description, workflow, custom fields, owner and
 * scenario. Errors are logged per file, per test case and per scenario instead of thrown, so one
 * failing case does not stop the rest.
 */
package io.github.torbeno.tom.targetprocesscsv;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.dto.TestOwner;
import io.github.torbeno.tom.generic.validate.FilesValidator;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.targetprocesscsv.dto.TargetProcessCsvEntry;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class TargetProcessCsvProvider extends AbstractMigrationProvider {

    public TargetProcessCsvProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new FilesValidator());
    }

    /**
     * Order matters: the test case is updated before custom fields and owner are added, and the
     * scenario is written last; the inner catch lets a scenario failure keep the earlier updates.
     */
    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());
            TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            // A null result skips this migration with a warning; nothing else is written for it.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            testCase.setName(tcm.getName());
            // Blank or whitespace-only descriptions are skipped, so a found test case keeps its
            // existing description.
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription())).ifPresent(testCase::setDescription);
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            updateTestCase(testCase);

            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            MigrationUtils.addOwner(getRetrofit(), getConfig().getAllureConfig(), getLogger(), tcm, testCase);

            try {
                TargetProcessCsvScenarioConverter converter = new TargetProcessCsvScenarioConverter();
                // The converter turns the collected steps into the scenario that
                // ScenarioCreateUtils writes for this test case.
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
        getLogger().info(String.format("%n '%s' file to migrate ===========%n", path.getFileName()));
        List<TestCaseMigration> migrations = processTestCaseFile(path);
        migrations.forEach(this::create);
    }

    @SuppressWarnings("Duplicates")
    private List<TestCaseMigration> processTestCaseFile(Path path) {
        List<Map<String, String>> entries = new LinkedList<>();
        CsvMapper mapper = new CsvMapper();
        CsvSchema schema = CsvSchema.emptySchema().withHeader();
        try (InputStream is = Files.newInputStream(path);
             MappingIterator<Map<String, String>> iterator = mapper.readerFor(Map.class).with(schema).readValues(is)) {
            while (iterator.hasNext()) {
                Map<String, String> row = iterator.next();
                entries.add(row);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Migration exception in file %s", path.toString()), e);
            // Any read or parse error discards the rows read so far and returns an empty list, so
            // migrate creates nothing.
            return List.of();
        }

        return convertResult(entries);
    }

    private List<TestCaseMigration> convertResult(List<Map<String, String>> result) {
        if (CollectionUtils.isEmpty(result)) {
            return List.of();
        }

        // Each row map becomes a TargetProcessCsvEntry by matching its header keys to Jackson
        // property names.
        ObjectMapper mapper = new ObjectMapper();
        List<TargetProcessCsvEntry> entries = result.stream()
            .map(map -> mapper.convertValue(map, TargetProcessCsvEntry.class))
            .toList();

        return convertEntries(entries);
    }

    private List<TestCaseMigration> convertEntries(List<TargetProcessCsvEntry> entries) {
        // A null or empty project list disables the project filter; otherwise only entries with a
        // listed project id pass.
        final List<Long> projectIds = getConfig().getTargetProcessCsvConfig().getProjectIds();
        return entries.stream()
            .filter(e -> CollectionUtils.isEmpty(projectIds) || projectIds.contains(e.getProjectId()))
            .filter(e -> StringUtils.equals("TestCase", e.getType()))
            .map(e -> convertTestCase(e, getTestCaseSteps(entries, e.getId())))
            .toList();
    }

    private TestCaseMigration convertTestCase(TargetProcessCsvEntry tc, List<TargetProcessCsvEntry> steps) {
        TestCaseMigration tcm = new TestCaseMigration()
            .setId(tc.getId().toString())
            .setName(tc.getName())
            .setDescription(tc.getDescription());

        // Tags are split on commas, trimmed and empty pieces dropped: " a, ,b" gives [a, b].
        if (StringUtils.isNotBlank(tc.getTags())) {
            tcm.setTags(
                Arrays.stream(StringUtils.split(tc.getTags(), ','))
                    .map(StringUtils::trimToNull)
                    .filter(Objects::nonNull)
                    .toList()
            );
        }

        tcm.setCustomFields(getCustomFields(tc));

        addSteps(tcm, steps);

        // The same configured username becomes the owner of every test case; with none configured
        // the owner stays unset.
        if (StringUtils.isNotBlank(getConfig().getTargetProcessCsvConfig().getWithDefaultOwner())) {
            tcm.setOwner(new TestOwner().setUsername(getConfig().getTargetProcessCsvConfig().getWithDefaultOwner()));
        }

        return tcm;
    }

    /**
     * An empty step list leaves the migration's steps unset instead of setting an empty list.
     */
    private void addSteps(TestCaseMigration tcm, List<TargetProcessCsvEntry> steps) {
        List<StepMigration> stepMigrations = convertSteps(steps);
        if (CollectionUtils.isNotEmpty(stepMigrations)) {
            tcm.setSteps(stepMigrations);
        }
    }

    private List<StepMigration> convertSteps(List<TargetProcessCsvEntry> steps) {
        List<TargetProcessCsvEntry> sortSteps = new ArrayList<>(steps);
        // Steps are ordered by their own entry id, so id 12 comes before id 15 whatever the file
        // order.
        sortSteps.sort(Comparator.comparing(TargetProcessCsvEntry::getId));
        return sortSteps.stream()
            .map(s -> new StepMigration()
                .setName(s.getDescription())
                .setExpected(s.getResult()))
            .toList();
    }

    /**
     * Builds values keyed by TestOps custom field name; each configured Target Process column adds
     * at most one value.
     */
    private Map<String, List<String>> getCustomFields(TargetProcessCsvEntry tc) {
        Map<String, List<String>> customFields = new HashMap<>();
        if (getConfig().getTargetProcessCsvConfig().isWithTargetProcessIdCf()) {
            customFields.put("TargetProcessId", List.of(tc.getId().toString()));
        }
        Map<String, String> customFieldsMap = getConfig().getTargetProcessCsvConfig().getCustomFields();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
                // A missing, blank or whitespace-only column value gives an empty list and the
                // field is left out; if two columns map to one TestOps field, the later one in map
                // iteration wins.
                List<String> values = tc.getField(entry.getKey(), String.class)
                    .map(StringUtils::trimToNull)
                    .filter(StringUtils::isNotBlank)
                    .map(List::of)
                    .orElse(List.of());
                if (CollectionUtils.isNotEmpty(values)) {
                    customFields.put(entry.getValue(), values);
                }
            }
        }
        return customFields;
    }

    /**
     * Rows with a null test case id never match, since equals is called on the given id.
     */
    private List<TargetProcessCsvEntry> getTestCaseSteps(List<TargetProcessCsvEntry> entries, Long testCaseId) {
        return entries.stream()
            .filter(e -> testCaseId.equals(e.getTestCaseId()))
            .toList();
    }
}
