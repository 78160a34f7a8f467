/*
 * Migrates TestRail cases into the target server. migrate either takes the configured case ids one
 * by one or walks the suites (the configured ones, or all of them), fetching each suite's cases
 * and sections. Each case is turned into a neutral TestCaseMigration by convertTestCase and then
 * written by create. Sections are cached per suite in sectionsBySuite, so each suite's sections
 * are fetched once for the provider's lifetime. create finds or makes the target case, formats its
 * text fields, updates it, then adds custom fields, issues, owner and attachments, and writes the
 * scenario last.
 */
package io.github.torbeno.tom.testrail;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StructureMapping;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.dto.TestOwner;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.testops.dto.Attachment;
import io.github.torbeno.tom.testops.dto.ExternalLink;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testrail.dto.TestRailCase;
import io.github.torbeno.tom.testrail.dto.TestRailSection;
import io.github.torbeno.tom.testrail.dto.TestRailSuite;
import io.github.torbeno.tom.testrail.formatter.TestRailAttachmentFormatter;
import io.github.torbeno.tom.testrail.formatter.TestRailLinksFormatter;
import io.github.torbeno.tom.testrail.formatter.TestRailTableFormatter;
import io.github.torbeno.tom.testrail.util.TestRailAttachmentUtils;
import io.github.torbeno.tom.testrail.util.TestrailUtils;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class TestRailProvider extends AbstractMigrationProvider {

    private final TestRailConfig testRailConfig;
    private final TestRailOperations operations;
    private final TestRailStepsProvider stepsProvider;
    /**
     * Filled lazily by getSections and never cleared, so a later migrate call reuses sections
     * fetched earlier.
     */
    private final Map<Integer, List<TestRailSection>> sectionsBySuite = new HashMap<>();

    public TestRailProvider(MigrationConfig config, MigrationLogger logger) {
        super(config, logger);
        testRailConfig = config.getTestrailConfig();
        operations = new TestRailOperations(testRailConfig, logger);
        // Built after super(...) returns, because it takes the target Retrofit from the base
        // class.
        stepsProvider = new TestRailStepsProvider(config, logger, getRetrofit());
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new TestRailValidator());
    }

    @Override
    public void migrate() {
        getLogger().debug("Getting migration test cases.");
        // Configured case ids take precedence: when any are set, suite settings are ignored and
        // migrate returns after them. An id that TestRail does not return, giving an empty
        // Optional, is skipped without a log line.
        if (CollectionUtils.isNotEmpty(testRailConfig.getCaseIds())) {
            for (Integer caseId : testRailConfig.getCaseIds()) {
                operations.getTestCase(caseId.toString())
                        .ifPresent(tc -> create(convertTestCase(tc, getSections(tc.getSuiteId()))));
            }
            return;
        }
        // With no suite ids configured, every suite that operations returns is migrated; otherwise
        // each configured id is fetched on its own.
        List<TestRailSuite> suites = CollectionUtils.isEmpty(testRailConfig.getSuiteIds())
                ? operations.getSuites()
                : ConvertUtils.convertList(testRailConfig.getSuiteIds(), id -> operations.getSuite(id).orElse(null));
        for (TestRailSuite suite : suites) {
            List<TestRailCase> cases = operations.getTestCases(suite.getId());
            getLogger().debug("There are %d test cases to migrate in suite %s", cases.size(), suite.getName());
            // Fetched once per suite and shared by all of that suite's cases.
            List<TestRailSection> sections = getSections(suite.getId());
            cases.forEach(tc -> create(convertTestCase(tc, sections)));
        }
    }

    private List<TestRailSection> getSections(Integer suiteId) {
        return sectionsBySuite.computeIfAbsent(suiteId, operations::getSections);
    }

    /**
     * Copies fields out of the raw case. The description, expected result and separated steps come
     * from field keys named in config, while preconditions may join several fields. Attachments
     * are only listed here and are uploaded later in create. The only link set is a tms link back
     * to the TestRail case.
     */
    private TestCaseMigration convertTestCase(TestRailCase tc, List<TestRailSection> sections) {
        String id = tc.getId().toString();
        TestCaseMigration tcm = new TestCaseMigration()
                .setId(id)
                .setName(tc.getTitle())
                .setDescription(getText(tc, testRailConfig.getDescriptionFieldName()))
                .setPreconditions(getPrecondition(tc))
                .setExpectedResult(getText(tc, testRailConfig.getExpectedFieldName()))
                .setRefs(tc.getRefs())
                .setStepsString(getText(tc, "custom_steps"))
                .setSteps(stepsProvider.convertSteps(
                        tc.getStepsSeparated(testRailConfig.getStepsSeparatedFieldName()).orElse(null)))
                .setAttachments(ConvertUtils.convertList(operations.getTestCaseAttachments(tc.getId()),
                        TestRailAttachmentUtils::convertAttachment))
                .setLinks(List.of(new ExternalLink().setName(id).setType("tms")
                        .setUrl(TestrailUtils.getUrl(testRailConfig.getEndpoint(), tc.getId()))));
        // Set outside the chain because getCustomFields also needs the suite's sections.
        tcm.setCustomFields(getCustomFields(tc, sections));
        // The owner is set only when config asks for it and the case has a creator; this costs one
        // user lookup per case, and a missing user leaves the owner unset.
        if (testRailConfig.isCreatedByAsOwner() && tc.getCreatedBy() != null) {
            operations.getUserById(tc.getCreatedBy())
                    .ifPresent(user -> tcm.setOwner(new TestOwner().setUsername(user.getEmail())));
        }
        return tcm;
    }

    private String getText(TestRailCase tc, String field) {
        // Returns null both for a missing key and for a key stored with a null value.
        return tc.getField(field, String.class).orElse(null);
    }

    /**
     * Joins the trimmed, non-blank texts of the precondition fields in configured order, with a
     * blank line between them. For example, " Login ", "" and "Open page" give "Login\n\nOpen
     * page". With no configured fields, or only blank ones, the result is null.
     */
    private String getPrecondition(TestRailCase tc) {
        return ListUtils.emptyIfNull(testRailConfig.getPreconditionStructure()).stream()
                .map(StructureMapping::getCustomFieldName)
                .map(field -> StringUtils.trimToNull(getText(tc, field)))
                .filter(Objects::nonNull)
                .reduce((a, b) -> a + "\n\n" + b)
                .orElse(null);
    }

    /**
     * Config keys are TestRail field names and config values are target field names; a field with
     * no usable value is left out. Folder entries are put last, so they replace a configured field
     * of the same target name.
     */
    private Map<String, List<String>> getCustomFields(TestRailCase tc, List<TestRailSection> sections) {
        Map<String, List<String>> customFields = new HashMap<>();
        for (Map.Entry<String, String> entry : MapUtils.emptyIfNull(testRailConfig.getCustomFields()).entrySet()) {
            List<String> values = new ArrayList<>();
            tc.getField(entry.getKey(), Object.class).ifPresent(value -> addCustomFieldValues(entry.getKey(), value, values));
            if (CollectionUtils.isNotEmpty(values)) {
                customFields.put(entry.getValue(), values);
            }
        }
        try {
            // Any failure in finding the section path only logs a warning; the configured fields
            // are still returned.
            List<TestRailSection> path = TestrailUtils.getSections(tc, sections);
            List<String> names = MigrationUtils.getCfFoldersNames(path.size(), getConfig().getAllureConfig().getFolderCfPrefix());
            // Entry i holds the name of section i, so for a path [Root, Login] there is one entry
            // per level in that order.
            for (int i = 0; i < path.size(); i++) {
                customFields.put(names.get(i), List.of(path.get(i).getName()));
            }
        } catch (Exception e) {
            getLogger().warn("Cannot find the sections of test case %s", tc.getId());
        }
        return customFields;
    }

    /**
     * Flattens a raw field value into strings. Collections recurse, so [1, [2]] yields the values
     * for 1 and 2. Integers are mapped through the configured custom field mapping, and an id that
     * yields no mapping adds nothing. Other values are added as their string unless it is blank.
     */
    private void addCustomFieldValues(String key, Object value, List<String> values) {
        if (value instanceof Collection<?> items) {
            items.forEach(item -> addCustomFieldValues(key, item, values));
        } else if (value instanceof Integer number) {
            MigrationUtils.getCustomFieldValue(key, number, testRailConfig.getCustomFieldsMapping(),
                    testRailConfig.isRequiredCfMapping(), getLogger()).ifPresent(values::add);
        } else if (StringUtils.isNotBlank(value.toString())) {
            values.add(value.toString());
        }
    }

    /**
     * Writes one converted case. Custom fields, issues and owner go through separate calls after
     * the update, and the scenario comes last so its steps can use the uploaded attachments. A
     * scenario failure is caught on its own, so the rest of the case stays migrated; any earlier
     * failure stops this case only.
     */
    private void create(TestCaseMigration tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(),
                    tcm.getId(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            testCase.setName(tcm.getName());
            // A new chain is built per case, because the attachment formatter is bound to this
            // case's attachments and its target case.
            FormattersChain formatter = new FormattersChain();
            formatter.add(new TestRailTableFormatter());
            formatter.add(new TestRailAttachmentFormatter(tcm.getAttachments(), testCase, operations,
                    getTestCaseService(), getLogger()));
            formatter.add(new TestRailLinksFormatter(getTestCaseService(), getConfig(), getLogger()));
            // Blank text is sent as "" rather than null; since the update changes only non-null
            // fields, this empties an old value instead of leaving it.
            testCase.setDescription(Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format).orElse(""));
            testCase.setPrecondition(Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions()))
                    .map(formatter::format).orElse(""));
            testCase.setExpectedResult(Optional.ofNullable(StringUtils.trimToNull(tcm.getExpectedResult()))
                    .map(formatter::format).orElse(""));
            // The update replaces links, so this tms link becomes the case's only link.
            testCase.setLinks(tcm.getLinks());
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            // Must come before the custom field, issue and owner calls, which act on the stored
            // case.
            updateTestCase(testCase);
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            MigrationUtils.addIssues(getRetrofit(), getConfig().getAllureConfig(), getLogger(),
                    testRailConfig.getRefsSeparator(), tcm, testCase);
            MigrationUtils.addOwner(getRetrofit(), getConfig().getAllureConfig(), getLogger(), tcm, testCase);
            Map<AttachmentMigration, Attachment> attachments = new HashMap<>();
            // Attachments that resolve to null are left out; the map lets the scenario converter
            // point steps at uploaded files.
            for (AttachmentMigration am : ListUtils.emptyIfNull(tcm.getAttachments())) {
                Optional.ofNullable(TestRailAttachmentUtils.getAttachment(operations, testCase, getTestCaseService(), am))
                        .ifPresent(a -> attachments.put(am, a));
            }
            try {
                TestRailScenarioConverter converter = new TestRailScenarioConverter(operations, testCase,
                        getTestCaseService(), getTestCaseScenarioService(), getConfig(), getLogger(), attachments);
                // Separated steps win when that list is not empty; otherwise the single
                // custom_steps text goes through convertText, even when it is null.
                if (CollectionUtils.isNotEmpty(tcm.getSteps())) {
                    ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase,
                            getTestCaseService(), getTestCaseScenarioService());
                } else {
                    ScenarioCreateUtils.createNewScenario(converter::convertText, tcm.getStepsString(), testCase,
                            getTestCaseService(), getTestCaseScenarioService());
                }
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }
}
