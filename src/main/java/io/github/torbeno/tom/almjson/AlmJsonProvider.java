/*
 * Migrates tests from an Alm JSON export into Allure test cases. migrate loads the optional
 * attachments index, reads and converts the tests file into TestCaseMigration records, then makes
 * two passes over them. The first pass finds or creates every test case and rewrites testCaseLinks
 * from migration tags to Allure ids. The second fills in name, description, workflow, custom
 * fields, scenario and attachments, and hands the same testCaseLinks map to the scenario
 * converter. Errors are logged per test so one failure does not stop the rest.
 */
package io.github.torbeno.tom.almjson;

import com.fasterxml.jackson.databind.json.JsonMapper;

import io.github.torbeno.tom.almjson.dto.AlmJsonTest;
import io.github.torbeno.tom.almjson.dto.AlmJsonTests;
import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.formatter.HtmlToMarkdownFormatter;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.testops.dto.Scenario;
import io.github.torbeno.tom.testops.dto.Step;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.MigrationUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public final class AlmJsonProvider extends AbstractMigrationProvider {


    /**
     * Holds each source test id's migration tag after convert, then its Allure test case id once
     * createAndAddLinks has found or created the case.
     */
    private final Map<String, String> testCaseLinks;

    /**
     * Parsed attachment index looked up by test id in addAttachments; stays an empty map when no
     * path is set or parsing fails, which makes addAttachments return early.
     */
    private Map<String, Map<String, List<String>>> attachments;

    public AlmJsonProvider(final MigrationConfig config, final MigrationLogger logger) {
        super(config, logger);
        testCaseLinks = new HashMap<>();
        attachments = new HashMap<>();
    }

    @Override
    protected List<Validator> getValidators() {
        return List.of(new AlmJsonValidator());
    }

    /**
     * First pass: makes sure the test case exists and is tagged, then records its Allure id in
     * testCaseLinks.
     */
    private void createAndAddLinks(final TestCaseMigration tcm) {
        try {
            TestCase testCase = MigrationUtils.findOrCreateTestCase(
                    getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            updateTestCase(testCase);
            // The old tag value is ignored; presence alone decides whether the entry is
            // overwritten, and convert has already put one for every converted test.
            Optional.ofNullable(testCaseLinks.get(tcm.getId()))
                    .ifPresent(tag -> testCaseLinks.put(tcm.getId(), testCase.getId().toString()));
        } catch (Exception e) {
            getLogger().error("Could not create test case.", e);
        }
    }

    /**
     * Second pass: looks the case up again and fills in its content. Scenario and attachments each
     * have their own try block so a failure in one still lets the other run; an earlier failure is
     * logged with the test name and skips the rest.
     */
    private void create(final TestCaseMigration tcm) {
        try {
            getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());
            TestCase testCase = MigrationUtils.findOrCreateTestCase(
                    getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);

            FormattersChain formatter = new FormattersChain();
            formatter.add(new HtmlToMarkdownFormatter());

            testCase.setName(tcm.getName());
            // Blank or whitespace-only descriptions leave the existing description untouched;
            // others are trimmed and converted from HTML to Markdown.
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);

            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            updateTestCase(testCase);

            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            try {
                addScenario(tcm, testCase);
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
            try {
                addAttachments(tcm, testCase);
            } catch (Exception e) {
                getLogger().error("Cannot migrate atachments.", e);
            }
        } catch (final Exception ex) {
            getLogger().error(String.format("Migration error for test %s", tcm.getName()), ex);
        }
    }

    private void addAttachments(final TestCaseMigration tcm,
                                final TestCase testCase) {
        if (MapUtils.isEmpty(attachments)) {
            return;
        }
        Map<String, Path> caseAttachments = AlmJsonAttachmentUtils
                .getCaseAttachmentsPaths(getConfig().getAlmJsonConfig().getAttachmentsPath(),
                        attachments, tcm.getId());
        // Each attachment is migrated on its own; a failing file is logged with its path and the
        // loop continues.
        caseAttachments.forEach((key, value) -> {
            try {
                AttachmentUtils.findOrCreateAttachment(testCase, getTestCaseService(),  key, value);
            } catch (Exception e) {
                getLogger().error(String.format("Cannot migrate attachment. %s", value.toString()), e);
            }
        });
    }

    private void addScenario(final TestCaseMigration tcm,
                             final TestCase testCase) {
        AlmJsonScenarioConverter converter = new AlmJsonScenarioConverter(
                testCase,
                getTestCaseService(),
                testCaseLinks,
                getConfig(),
                getLogger(),
                attachments
        );
        List<Step> steps = converter.convert(tcm);
        // The existing scenario is deleted before the empty check, so a test with no converted
        // steps ends up with no scenario instead of stale steps.
        RetrofitUtils.doCallVoid(getTestCaseService().deleteScenario(testCase.getId()));
        if (CollectionUtils.isEmpty(steps)) {
            return;
        }
        RetrofitUtils.doCallVoid(getTestCaseService().setScenario(testCase.getId(), new Scenario().setSteps(steps)));
    }


    @Override
    public void migrate() {
        getLogger().debug("Getting migration test cases.");
        String attachmentsPath = getConfig().getAlmJsonConfig().getAttachmentsPath();
        // A failed parse is logged and migration continues without attachments.
        if (StringUtils.isNotBlank(attachmentsPath)) {
            try {
                attachments = AlmJsonAttachmentUtils.parseAttachments(attachmentsPath);
            } catch (final Exception ex) {
                getLogger().error("Could not process attachments file.", ex);
            }
        }
        List<TestCaseMigration> listToMigrate = processTestCaseFile();
        // Every test goes through createAndAddLinks before any goes through create, so all links
        // are rewritten before the first scenario is converted.
        listToMigrate.forEach(this::createAndAddLinks);
        listToMigrate.forEach(this::create);
    }

    /**
     * Reads the configured tests file with Jackson; an empty test list, an unreadable file or a
     * parse error all yield an empty list, leaving both passes with nothing to do.
     */
    private List<TestCaseMigration> processTestCaseFile() {
        Path path = Paths.get(getConfig().getAlmJsonConfig().getPath());
        getLogger().info(String.format("%n '%s' file to migrate ===========%n", path.getFileName()));
        try {
            AlmJsonTests tests = new JsonMapper().readValue(path.toFile(), AlmJsonTests.class);
            if (CollectionUtils.isEmpty(tests.getTests())) {
                return List.of();
            }
            getLogger().debug(String.format("There are %d tests to migrate.", tests.getTests().size()));
            return tests.getTests().stream().map(this::convert).toList();
        } catch (Exception e) {
            getLogger().error("Could not process a file.", e);
        }
        return Collections.emptyList();
    }

    /**
     * Copies the basic fields, derives custom fields, and sets steps only when the test has some,
     * otherwise leaving the default. Also registers the test's migration tag in testCaseLinks,
     * which createAndAddLinks later depends on.
     */
    private TestCaseMigration convert(final AlmJsonTest test) {
        final TestCaseMigration tm = new TestCaseMigration();
        tm.setId(test.getId());
        tm.setName(test.getName());
        tm.setDescription(test.getDescription());
        tm.setCustomFields(getCustomFields(test));
        if (CollectionUtils.isNotEmpty(test.getSteps())) {
            tm.setSteps(getSteps(test));
        }

        final String allureIdentifier = MigrationUtils.migrationTag(getConfig().getAllureConfig().getMigrationTagPrefix(), test.getId());
        testCaseLinks.put(test.getId(), allureIdentifier);

        return tm;
    }

    private List<StepMigration> getSteps(AlmJsonTest test) {
        return test.getSteps().stream()
                .map(s -> new StepMigration()
                                .setName(s.getName())
                                .setAction(s.getAction())
                                .setExpected(s.getExpected())
                ).collect(Collectors.toList());
    }

    private Map<String, List<String>> getCustomFields(final AlmJsonTest test) {
        Map<String, List<String>> customFields = new HashMap<>();

        // Each field is added only when its source value is non-blank, so missing values create no
        // empty entries.
        if (StringUtils.isNotBlank(test.getId())) {
            customFields.put("Test ID", Collections.singletonList(test.getId()));
        }
        if (StringUtils.isNotBlank(test.getWorktime())) {
            customFields.put("Estimated Time", Collections.singletonList(test.getWorktime()));
        }
        if (StringUtils.isNotBlank(test.getSeverety())) {
            customFields.put("Priority", Collections.singletonList(test.getSeverety()));
        }
        // Each folder level becomes its own field named by the folder prefix plus a 1-based index;
        // for path [Root, Login] and prefix F this yields F1 = Root and F2 = Login.
        if (CollectionUtils.isNotEmpty(test.getPath())) {
            for (int i = 1; i <= test.getPath().size(); i++) {
                String name = String.format("%s%d", getConfig().getAllureConfig().getFolderCfPrefix(), i);
                customFields.put(name, Collections.singletonList(test.getPath().get(i - 1)));
            }
        }

        return customFields;
    }
}
