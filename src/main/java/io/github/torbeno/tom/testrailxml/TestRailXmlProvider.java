/*
 * Reads one XML file from the configured path and flattens its section tree depth-first into a
 * list of migrations, each case carrying its section path as folder custom fields. Every case is
 * then created on the target. A parse or conversion failure ends the file before anything is
 * written, while a failure in one case's create is logged and the next case proceeds.
 */
package io.github.torbeno.tom.testrailxml;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.validate.FilesValidator;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.scenario.BodyStep;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.testrailxml.dto.TestRailXmlCase;
import io.github.torbeno.tom.testrailxml.dto.TestRailXmlCustom;
import io.github.torbeno.tom.testrailxml.dto.TestRailXmlSection;
import io.github.torbeno.tom.testrailxml.dto.TestRailXmlSuite;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioConverterUtils;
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

import org.apache.commons.collections4.ListUtils;

/**
 * Migrates a TestRail XML export (a suite with nested sections of cases; the case's custom fields sit under
 * {@code <custom>}, bound through {@code @JsonAnySetter}, so the mapper reads Jackson annotations besides JAXB ones).
 */
public final class TestRailXmlProvider extends AbstractMigrationProvider {

    /**
     * Unknown elements are skipped, so export fields that no DTO names do not fail the read.
     */
    private final ObjectMapper xmlMapper = XmlMapper.builder()
            .addModule(new JaxbAnnotationModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    public TestRailXmlProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new FilesValidator());
    }

    @Override
    public void migrate() {
        getLogger().debug("Getting migration test cases.");
        Path path = Paths.get(getConfig().getFilesConfig().getPath());
        getLogger().info(String.format("%n '%s' file to migrate ===========%n", path.getFileName()));
        try (InputStream is = Files.newInputStream(path)) {
            // Top-level sections start from an empty folder path; every case is converted before
            // the first one is created.
            convert(xmlMapper.readValue(is, TestRailXmlSuite.class).getSections(), List.of()).forEach(this::create);
        } catch (Exception e) {
            getLogger().error(String.format("Migration exception in file %s", path), e);
        }
    }

    /**
     * Depth-first walk: a section's own cases come before those of its subsections. Each section
     * copies its parent's path and appends its name, so sibling sections never share one list. For
     * example, section A holding section B gives A's cases [A] and B's cases [A, B]. Null section
     * or case lists count as empty.
     */
    private List<TestCaseMigration> convert(List<TestRailXmlSection> sections, List<String> folders) {
        List<TestCaseMigration> tcms = new ArrayList<>();
        for (TestRailXmlSection section : ListUtils.emptyIfNull(sections)) {
            List<String> path = new ArrayList<>(folders);
            path.add(section.getName());
            ListUtils.emptyIfNull(section.getCases()).forEach(tc -> tcms.add(convert(tc, path)));
            tcms.addAll(convert(section.getSections(), path));
        }
        return tcms;
    }

    private TestCaseMigration convert(TestRailXmlCase tc, List<String> folders) {
        // A case with no custom element gets an empty one, so every field lookup below yields
        // empty instead of failing.
        TestRailXmlCustom custom = Optional.ofNullable(tc.getCustom()).orElseGet(TestRailXmlCustom::new);
        Map<String, List<String>> customFields = new HashMap<>();
        // One name per depth, built from the configured prefix; name i labels folder level i.
        List<String> names = MigrationUtils.getCfFoldersNames(folders.size(), getConfig().getAllureConfig().getFolderCfPrefix());
        for (int i = 0; i < folders.size(); i++) {
            customFields.put(names.get(i), List.of(folders.get(i)));
        }
        // Separated steps are preferred, each becoming a step with its content and expected text.
        // Otherwise the plain steps text becomes a single step whose expected result is the
        // expected field, and with neither the list is empty.
        List<StepMigration> steps = custom.getStepsSeparated("steps_separated")
                .map(list -> ConvertUtils.convertList(list, s -> new StepMigration()
                        .setName(s.getContent()).setExpected(s.getExpected())))
                .orElseGet(() -> custom.getField("steps", String.class)
                        .map(text -> List.of(new StepMigration().setName(text)
                                .setExpected(custom.getField("expected", String.class).orElse(null))))
                        .orElse(List.of()));
        // Description, expected result, links and attachments stay unset for XML cases.
        return new TestCaseMigration()
                .setId(tc.getId())
                .setName(tc.getTitle())
                .setPreconditions(custom.getField("preconds", String.class).orElse(null))
                .setSteps(steps)
                .setCustomFields(customFields);
    }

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
            testCase.setName(tcm.getName());
            // Null preconditions are sent as "" so the update empties an old value.
            testCase.setPrecondition(Optional.ofNullable(tcm.getPreconditions()).orElse(""));
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            // Must come before the custom field and scenario calls, which act on the stored case.
            updateTestCase(testCase);
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            ScenarioCreateUtils.createNewScenario(this::convertSteps, tcm.getSteps(), testCase, getTestCaseService(),
                    getTestCaseScenarioService());
        } catch (Exception ex) {
            getLogger().error(String.format("Migration error for test %s", tcm.getName()), ex);
        }
    }

    /**
     * Each migration step becomes a body step. The name goes through handleBody, and the expected
     * text through convertEr, wrapped as a one-item list or left null when convertEr returns null.
     */
    private List<ScenarioStep> convertSteps(List<StepMigration> steps) {
        return ConvertUtils.convertList(steps, s -> new BodyStep()
                .setBody(ScenarioConverterUtils.handleBody(s.getName()))
                .setExpectedResultSteps(Optional.ofNullable(ScenarioConverterUtils.convertEr(s.getExpected()))
                        .map(List::of).orElse(null)));
    }
}
