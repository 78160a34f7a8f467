/*
 * Reads one TestLink XML export, flattens its nested test suites into migration records, and
 * writes each record to the target test case service. migrate reads the configured file path, and
 * processTestCaseFile deserializes it with a lenient Jackson XML mapper. The two convert overloads
 * walk the suites depth-first, carrying the chain of suite names joined by a delimiter. Each
 * record gets a mapped status, its steps and its custom fields, including one folder field per
 * suite level. create then finds or creates the test case, updates its texts, status and custom
 * fields, and builds its scenario; a failure is logged for that test case and the loop moves on.
 */
package io.github.torbeno.tom.testlinkxml;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.validate.FilesValidator;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.testlinkxml.dto.TestLinkXmlCustomField;
import io.github.torbeno.tom.testlinkxml.dto.TestLinkXmlKeyword;
import io.github.torbeno.tom.testlinkxml.dto.TestLinkXmlTestcase;
import io.github.torbeno.tom.testlinkxml.dto.TestLinkXmlTestsuite;
import io.github.torbeno.tom.testops.dto.Status;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public final class TestLinkXmlProvider extends AbstractMigrationProvider {
    /**
     * Separates suite names in the path string passed down the recursion. getCustomFields splits
     * on it again, so a suite name containing it would be cut into two levels.
     */
    private static final String SUITE_NAME_DELIMITER = "|/|";
    /**
     * Lenient mapping: unknown elements are skipped, unknown enum values become null, case
     * differences in property and enum names are accepted, and JAXB annotations on the DTOs drive
     * the element names.
     */
    private final ObjectMapper xmlMapper = XmlMapper.builder()
            .enable(MapperFeature.USE_WRAPPER_NAME_AS_PROPERTY_NAME)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .disable(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS)
            .annotationIntrospector(new JaxbAnnotationIntrospector(TypeFactory.defaultInstance()))
            .build();

    public TestLinkXmlProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        // Only file-based checks run before migrate.
        return Collections.singletonList(new FilesValidator());
    }

    /**
     * Every error is caught and logged, so one bad test case does not stop the forEach in migrate.
     * Scenario errors are caught separately, so the test case keeps its updated texts and custom
     * fields even when its steps fail.
     */
    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());
            TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(),
                    tcm.getId(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            FormattersChain formatter = new FormattersChain();
            formatter.add(new HtmlToMarkdownFormatter());
            testCase.setName(tcm.getName());
            // trimToNull turns blank or whitespace-only text into null, so the existing
            // description is left as it is rather than cleared; non-blank HTML is converted to
            // Markdown.
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription())).map(formatter::format).ifPresent(testCase::setDescription);
            Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions()))
                    .map(formatter::format).ifPresent(testCase::setPrecondition);
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            // Saves the name, texts and status before the custom fields and the scenario are
            // written.
            updateTestCase(testCase);
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            try {
                // The converter keeps its own map of table attachments, so a fresh one is built
                // for each test case.
                TestLinkXmlScenarioConverter converter = new TestLinkXmlScenarioConverter(testCase, getTestCaseScenarioService(), getLogger());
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
        // Only one file is handled per run; if reading it fails, the list is empty and nothing is
        // migrated.
        processTestCaseFile(path).forEach(this::create);
    }

    private List<TestCaseMigration> processTestCaseFile(Path path) {
        try (InputStream is = Files.newInputStream(path)) {
            TestLinkXmlTestsuite suite = xmlMapper.readValue(is, TestLinkXmlTestsuite.class);
            // A root with neither test cases nor child suites yields no work.
            if (CollectionUtils.isEmpty(suite.getTestcases()) && CollectionUtils.isEmpty(suite.getTestsuites())) {
                return Collections.emptyList();
            }
            // Starts with an empty prefix, so the root suite name becomes the first folder level.
            return convert(suite, "");
        } catch (Exception e) {
            getLogger().error(String.format("Migration exception in file %s", path.toString()), e);
            return Collections.emptyList();
        }
    }

    private List<TestCaseMigration> convert(TestLinkXmlTestsuite suite, String suitesNames) {
        // joinWith also joins the empty prefix: root "Root" gives "|/|Root", and child "Login"
        // then gives "|/|Root|/|Login". The leading delimiter is harmless because
        // splitByWholeSeparator drops empty tokens.
        String levelSuitesNames = StringUtils.joinWith(SUITE_NAME_DELIMITER, suitesNames, suite.getName());
        List<TestCaseMigration> tcms = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(suite.getTestcases())) {
            // A suite's own test cases come before those of its child suites, and the file order
            // is kept.
            tcms.addAll(suite.getTestcases().stream().map(testcase -> convert(testcase, levelSuitesNames)).toList());
        }
        if (CollectionUtils.isNotEmpty(suite.getTestsuites())) {
            for (TestLinkXmlTestsuite s : suite.getTestsuites()) {
                tcms.addAll(convert(s, levelSuitesNames));
            }
        }
        return tcms;
    }

    /**
     * The internal id becomes the migration id that findOrCreateTestCase uses to look up an
     * existing test case.
     */
    private TestCaseMigration convert(TestLinkXmlTestcase tc, String suitesNames) {
        TestCaseMigration tm = new TestCaseMigration()
                .setId(tc.getInternalId())
                .setName(tc.getName())
                .setDescription(tc.getSummary())
                .setPreconditions(tc.getPreconditions());
        tm.setCustomFields(getCustomFields(tc, suitesNames));
        tm.setStatus(getStatus(tc));
        // Without steps the list stays unset; the scenario converter's convert returns an empty
        // list for a null or empty input.
        if (CollectionUtils.isNotEmpty(tc.getSteps())) {
            tm.setSteps(getSteps(tc));
        }
        return tm;
    }

    /**
     * Looks up the raw TestLink status in the configured mapping. A missing mapping, a missing key
     * or a blank mapped value all fall back to "Draft".
     */
    private Status getStatus(TestLinkXmlTestcase testCase) {
        Map<String, String> statusMapping = getConfig().getTestLinkXmlConfig().getStatusMapping();
        String allureStateFromMapping = MapUtils.emptyIfNull(statusMapping).get(testCase.getStatus());
        if (StringUtils.isBlank(allureStateFromMapping)) {
            getLogger().debug("Cannot identify the status from mapping. Use Draft for it.");
            allureStateFromMapping = "Draft";
        }
        return new Status().setName(allureStateFromMapping);
    }

    /**
     * Each step's actions become the step name and its expected results become the expected text,
     * in order. The HTML is kept here and converted later by the scenario converter.
     */
    private List<StepMigration> getSteps(TestLinkXmlTestcase tc) {
        return tc.getSteps().stream()
                .map(s -> new StepMigration()
                        .setName(s.getActions())
                        .setExpected(s.getExpectedResults()))
                .collect(Collectors.toList());
    }

    /**
     * The config maps a TestLink field key to a target custom field name. Known keys read fixed
     * test case attributes, "custom_" keys read TestLink custom fields, and any other key adds
     * nothing. A key produces an entry only when at least one value was found.
     */
    private Map<String, List<String>> getCustomFields(TestLinkXmlTestcase tc, String suitesNames) {
        Map<String, List<String>> customFields = new HashMap<>();
        Map<String, String> customFieldsMap = getConfig().getTestLinkXmlConfig().getCustomFields();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
                List<String> values = new ArrayList<>();
                if ("node_order".equals(entry.getKey())) {
                    if (StringUtils.isNotBlank(tc.getNodeOrder())) {
                        values.add(tc.getNodeOrder());
                    }
                } else if ("externalid".equals(entry.getKey())) {
                    if (StringUtils.isNotBlank(tc.getExternalId())) {
                        values.add(tc.getExternalId());
                    }
                } else if ("fullexternalid".equals(entry.getKey())) {
                    if (StringUtils.isNotBlank(tc.getFullExternalId())) {
                        values.add(tc.getFullExternalId());
                    }
                } else if ("version".equals(entry.getKey())) {
                    if (StringUtils.isNotBlank(tc.getVersion())) {
                        values.add(tc.getVersion());
                    }
                } else if ("execution_type".equals(entry.getKey())) {
                    // Only a digits-only string is parsed to a number; anything else passes null.
                    // The custom fields mapping then turns the number into a value, and an empty
                    // Optional adds nothing.
                    MigrationUtils.getCustomFieldValue(
                                    entry.getKey(),
                                    NumberUtils.isDigits(tc.getExecutionType()) ? Integer.valueOf(tc.getExecutionType()) : null,
                                    getConfig().getTestLinkXmlConfig().getCustomFieldsMapping(),
                                    false,
                                    getLogger())
                            .ifPresent(values::add);
                } else if ("estimated_exec_duration".equals(entry.getKey())) {
                    if (StringUtils.isNotBlank(tc.getEstimatedExecDuration())) {
                        values.add(tc.getEstimatedExecDuration());
                    }
                } else if ("importance".equals(entry.getKey())) {
                    MigrationUtils.getCustomFieldValue(
                                    entry.getKey(),
                                    NumberUtils.isDigits(tc.getImportance()) ? Integer.valueOf(tc.getImportance()) : null,
                                    getConfig().getTestLinkXmlConfig().getCustomFieldsMapping(),
                                    false,
                                    getLogger())
                            .ifPresent(values::add);
                } else if ("is_open".equals(entry.getKey())) {
                    MigrationUtils.getCustomFieldValue(
                                    entry.getKey(),
                                    NumberUtils.isDigits(tc.getIsOpen()) ? Integer.valueOf(tc.getIsOpen()) : null,
                                    getConfig().getTestLinkXmlConfig().getCustomFieldsMapping(),
                                    false,
                                    getLogger())
                            .ifPresent(values::add);
                } else if ("active".equals(entry.getKey())) {
                    MigrationUtils.getCustomFieldValue(
                                    entry.getKey(),
                                    NumberUtils.isDigits(tc.getActive()) ? Integer.valueOf(tc.getActive()) : null,
                                    getConfig().getTestLinkXmlConfig().getCustomFieldsMapping(),
                                    false,
                                    getLogger())
                            .ifPresent(values::add);
                } else if ("keyword".equals(entry.getKey()) && CollectionUtils.isNotEmpty(tc.getKeywords())) {
                    values.addAll(tc.getKeywords().stream().map(TestLinkXmlKeyword::getName).toList());
                } else if (entry.getKey().startsWith("custom_") && CollectionUtils.isNotEmpty(tc.getCustomFields())) {
                    // Example: the key "custom_Priority" matches TestLink fields named "priority"
                    // or "PRIORITY". The value of every match is added, so repeated fields give
                    // several values.
                    String fieldName = entry.getKey().substring("custom_".length());
                    tc.getCustomFields().stream()
                            .filter(cf -> StringUtils.equalsIgnoreCase(fieldName, cf.getName()))
                            .map(TestLinkXmlCustomField::getValue)
                            .forEach(values::add);
                }
                // When two config keys share a target name, the entry met later in iteration
                // replaces the earlier one.
                if (CollectionUtils.isNotEmpty(values)) {
                    customFields.put(entry.getValue(), values);
                }
            }
        }
        // Each suite level i, counted from 1, is stored under the folder prefix plus i. For
        // "|/|Root|/|Login" with prefix "Folder" this gives Folder1=Root and Folder2=Login. These
        // are put last, so they replace configured fields of the same name.
        if (StringUtils.isNotBlank(suitesNames)) {
            String[] names = StringUtils.splitByWholeSeparator(suitesNames, SUITE_NAME_DELIMITER);
            for (int i = 1; i <= names.length; i++) {
                String name = String.format("%s%d", getConfig().getAllureConfig().getFolderCfPrefix(), i);
                customFields.put(name, Collections.singletonList(names[i - 1]));
            }
        }
        return customFields;
    }

}
