/*
 * Copies test cases from a source TestOps instance into the target served by the base provider's
 * services. migrate() lists the source cases, and create() handles one case at a time: it finds or
 * creates the target case, copies fields and tags, then migrates attachments, scenario, comments
 * and custom fields, in that order. Attachments go before the scenario because the old-to-new
 * attachment id map they return is handed to the scenario converters. Source calls use a Retrofit
 * built from the TestOps settings, while target calls use getRetrofit() and the inherited
 * services. Most failures are logged and contained within the case or step that raised them.
 */
package io.github.torbeno.tom.testops;

import io.github.torbeno.tom.generic.AbstractMigrationProvider;
import io.github.torbeno.tom.generic.Constants;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.exception.MigrationException;
import io.github.torbeno.tom.generic.validate.Validator;
import io.github.torbeno.tom.retrofit.ApiTokenAuthenticator;
import io.github.torbeno.tom.retrofit.RetrofitBuilder;
import io.github.torbeno.tom.retrofit.RetrofitUtils;
import io.github.torbeno.tom.retrofit.TestOpsRetryInterceptor;
import io.github.torbeno.tom.testops.dto.Comment;
import io.github.torbeno.tom.testops.dto.CustomField;
import io.github.torbeno.tom.testops.dto.CustomFieldValue;
import io.github.torbeno.tom.testops.dto.Page;
import io.github.torbeno.tom.testops.dto.Scenario;
import io.github.torbeno.tom.testops.dto.ScenarioNormalized;
import io.github.torbeno.tom.testops.dto.ScenarioNormalizedStep;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.TestTag;
import io.github.torbeno.tom.testops.services.CommentService;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseService;
import io.github.torbeno.tom.util.AttachmentUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

import retrofit2.Retrofit;

public class TestOpsProvider extends AbstractMigrationProvider {
    private static final String NO_CASES_TO_MIGRATE = "There are no cases to migrate.";
    private static final String CANNOT_MIGRATE_A_SCENARIO = "Cannot migrate a scenario";

    public TestOpsProvider(final MigrationConfig config, final MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        // Returns one validator in an immutable singleton list, so callers cannot add further
        // validators to it.
        return Collections.singletonList(new TestOpsValidator());
    }

    /**
     * The outer catch means a failure in lookup, tag or field copying, or the update only skips
     * this case. Comments and custom fields have their own try blocks so one failing does not stop
     * the other. Attachment and scenario migration catch their own errors internally.
     */
    private void create(final TestCase tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            // The source id, as a string, and the source name are the find-or-create inputs. A
            // null result is logged and the case is skipped.
            TestCase testCase =
                    MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(), tcm.getId().toString(), tcm.getName());

            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }

            {
                // Tags are rebuilt from scratch rather than merged. For example, a source case
                // with tags A and B yields [migration tag, A, B]. setTags then replaces whatever
                // tags the target case had. Source tags are copied by name only.
                List<TestTag> tags = new ArrayList<>();
                tags.add(new TestTag().setName(MigrationUtils.migrationTag(getConfig().getAllureConfig().getMigrationTagPrefix(), tcm.getId().toString())));
                if (CollectionUtils.isNotEmpty(tcm.getTags())) {
                    tcm.getTags().stream().map(tag -> new TestTag()
                            .setName(tag.getName())).forEach(tags::add);
                }
                testCase.setTags(tags);
            }

            testCase.setName(tcm.getName());
            testCase.setDescription(tcm.getDescription());
            testCase.setPrecondition(tcm.getPrecondition());
            testCase.setExpectedResult(tcm.getExpectedResult());
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            testCase.setLinks(tcm.getLinks());

            // Persists the copied fields before the follow-up steps, which all work against
            // testCase's id.
            updateTestCase(testCase);

            // Maps source attachment ids to new ids. It is empty when there are no attachments or
            // the copy failed, and the scenario is still migrated with it.
            Map<Long, Long> attachMapping = migrateAttachments(testCase, tcm);
            migrateScenario(tcm, testCase, attachMapping);
            try {
                migrateComments(tcm, testCase);
            } catch (Exception e) {
                getLogger().error("Cannot migrate comments", e);
            }
            try {
                migrateCustomFields(tcm, testCase);
            } catch (Exception e) {
                getLogger().error("Cannot migrate cfv", e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    /**
     * Each source attachment is copied onto the new case, giving a pair of old id and new id.
     * requireNonNull turns a null copy result into an exception. A duplicate source id also makes
     * toMap throw. Either exception is caught below and returns an empty map, even if some
     * attachments were already uploaded.
     */
    private Map<Long, Long> migrateAttachments(final TestCase newTestCase, TestCase oldTestCase) {
        try {
            final var oldTCService = getTestOpsServices().create(TestCaseService.class);
            final var oldAttachments = AttachmentUtils.getAttachments(oldTestCase, oldTCService);
            if (CollectionUtils.isEmpty(oldAttachments)) {
                return Map.of();
            }
            return oldAttachments.stream()
                    .map(attachment -> Pair.of(
                            attachment.getId(),
                            Objects.requireNonNull(TestOpsAttachmentUtils.getAttachment(
                                    oldTCService,
                                    attachment,
                                    newTestCase,
                                    getTestCaseService(),
                                    getLogger()
                            )).getId()
                    ))
                    .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
        } catch (Exception e) {
            getLogger().error("Cannot migrate attachments", e);
            return Map.of();
        }
    }

    /**
     * Config keys are source custom field names and values are target field names resolved through
     * getCf. For example, the entry Priority→Severity with a source value Priority=High adds a
     * value named High on the field resolved from Severity. Nothing happens unless at least one
     * mapping is configured.
     */
    private void migrateCustomFields(final TestCase tcm, final TestCase testCase) throws Exception {
        if (MapUtils.isEmpty(getConfig().getTestopsConfig().getCustomFields())) {
            return;
        }
        final var oldTCService = getTestOpsServices().create(TestCaseService.class);
        // A non-successful response gives a null body, which isEmpty treats as empty, so the
        // method returns.
        final List<CustomFieldValue> oldCfv = oldTCService.getCustomFields(tcm.getId()).execute().body();
        if (CollectionUtils.isEmpty(oldCfv)) {
            return;
        }
        final var values = new ArrayList<CustomFieldValue>();
        for (Map.Entry<String, String> cf : getConfig().getTestopsConfig().getCustomFields().entrySet()) {
            // Every source value matching the key is added, so a field with several values yields
            // several entries. A failing getCf only logs a warning and drops that value.
            for (CustomFieldValue oldValue : oldCfv) {
                if (oldValue.getCustomField().getName().equals(cf.getKey())) {
                    try {
                        CustomField newCf = MigrationUtils.getCf(cf.getValue(), getRetrofit());
                        values.add(new CustomFieldValue().setCustomField(newCf).setName(oldValue.getName()));
                    } catch (Exception ex) {
                        getLogger().warn(ex.getMessage());
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(values)) {
            final var testCaseService = getRetrofit().create(TestCaseService.class);
            // The target is written only when at least one value matched.
            RetrofitUtils.doCallVoid(testCaseService.setCustomFields(testCase.getId(), values));
        }
    }

    private void migrateComments(final TestCase tcm, final TestCase testCase) throws Exception {
        final var commentService = getTestOpsServices().create(CommentService.class);
        List<Comment> oldComments = new ArrayList<>();
        // Starting at page -1 makes the first request ask for page 0.
        Page<Comment> current = new Page<Comment>().setNumber(-1);
        do {
            // An unsuccessful response ends paging but keeps the comments collected so far. The
            // loop stops once the page number is no longer below totalPages. With totalPages 2, it
            // requests pages 0, 1 and 2, and 2 < 2 ends it.
            final var response = commentService.findComments(tcm.getId(), current.getNumber() + 1, Constants.DEFAULT_BATCH_SIZE).execute();
            if (!response.isSuccessful()) {
                break;
            }
            current = response.body();
            oldComments.addAll(Objects.requireNonNull(current).getContent());
        } while (current.getNumber() < current.getTotalPages());

        // The target's comments are removed and replaced only when the source has some. If the
        // source has none, the target's comments stay untouched. Only comment bodies are copied.
        if (CollectionUtils.isNotEmpty(oldComments)) {
            Retrofit newTCServices = getRetrofit();
            MigrationUtils.removeComments(newTCServices, testCase.getId());
            List<String> comments = oldComments.stream().map(Comment::getBody).collect(Collectors.toList());
            MigrationUtils.addComments(newTCServices, testCase.getId(), comments);
        }
    }

    /**
     * Tries the normalized scenario endpoint first. It falls back to the legacy scenario endpoint
     * when that result is null or has no step map.
     */
    private void migrateScenario(final TestCase oldTc, final TestCase newTc, Map<Long, Long> attachMapping) {
        try {
            final var oldTcScenarioService = getTestOpsServices().create(TestCaseScenarioService.class);
            final ScenarioNormalized sNorm = RetrofitUtils.doCall(oldTcScenarioService.getScenario(oldTc.getId()));
            if (sNorm == null || MapUtils.isEmpty(sNorm.getScenarioSteps())) {
                final TestCaseService oldTcService = getTestOpsServices().create(TestCaseService.class);
                Scenario scenario = RetrofitUtils.doCall(oldTcService.getScenario(oldTc.getId()));
                migrateOldScenario(scenario, newTc.getId(), attachMapping);
            } else {
                migrateNewScenario(sNorm, newTc.getId(), attachMapping);
            }
        } catch (Exception e) {
            getLogger().error(CANNOT_MIGRATE_A_SCENARIO, e);
        }
    }

    private void migrateNewScenario(final ScenarioNormalized normalized,
                                    final Long newTcId,
                                    Map<Long, Long> attachMapping) {
        // A missing or childless root means there is nothing to create, so the method returns
        // without logging.
        if (normalized.getRoot() == null || CollectionUtils.isEmpty(normalized.getRoot().getChildren())) {
            return;
        }

        // Shared steps are migrated first so the converter can replace source shared-step ids with
        // new ones. This call sits outside the try below, so a MigrationException from a shared
        // step propagates to migrateScenario's catch and the whole scenario is skipped.
        final Map<Long, Long> sharedStepsMapping = migrateSharedSteps(normalized);

        try {
            TestOpsScenarioConverter converter = new TestOpsScenarioConverter();
            ScenarioCreateUtils.createNewScenario(
                    (nestedSteps) -> converter.convert(nestedSteps, normalized, attachMapping, sharedStepsMapping),
                    normalized.getRoot().getChildren(),
                    newTcId,
                    getRetrofit().create(TestCaseService.class),
                    getRetrofit().create(TestCaseScenarioService.class)
            );
        } catch (Exception e) {
            getLogger().error("Cannot migrate new scenario", e);
        }
    }

    /**
     * Builds a map from source shared-step id to new shared-step id. Null ids from steps that
     * could not be found or created are filtered out, because toMap throws on null values.
     */
    private Map<Long, Long> migrateSharedSteps(final ScenarioNormalized scenario) {
        if (MapUtils.isEmpty(scenario.getSharedSteps())) {
            return Map.of();
        }
        return scenario.getSharedSteps().values().stream()
                .map(ss -> Pair.of(ss.getId(), migrateSharedStep(ss, scenario)))
                .filter(pair -> pair.getRight() != null)
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    private Long migrateSharedStep(final ScenarioNormalizedStep ss, final ScenarioNormalized scenario) {
        try {
            final SharedStep sharedStep = MigrationUtils.findOrCreateSharedStep(
                    getSharedStepService(),
                    getConfig().getAllureConfig(),
                    ss.getId().toString(),
                    ss.getBody()
            );

            // With a null result, the caller's filter drops this shared step from the mapping.
            if (sharedStep == null) {
                getLogger().warn("Cannot find/create Shared step for step %s", ss.getBody());
                return null;
            }

            // The converter gets both the source and the target SharedStepScenarioService to
            // rebuild nested steps. A shared step without children is still created and its id
            // returned.
            if (CollectionUtils.isNotEmpty(ss.getChildren())) {
                TestOpsSharedStepConverter converter = new TestOpsSharedStepConverter(
                        sharedStep,
                        getTestOpsServices().create(SharedStepScenarioService.class),
                        getRetrofit().create(SharedStepScenarioService.class),
                        getLogger()
                );
                ScenarioCreateUtils.createSharedStepScenarioFromNormalized(
                        (steps) -> converter.convert(steps, scenario),
                        ss.getChildren(),
                        sharedStep,
                        getSharedStepScenarioService()
                );
            }
            return sharedStep.getId();
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate scenario for shared step. %d", ss.getId()), e);
            // The exception is rethrown after logging so it aborts the scenario migration of the
            // owning case.
            throw new MigrationException("Cannot migrate scenario for shared step", e);
        }
    }

    @Deprecated
    private void migrateOldScenario(final Scenario scenario, final Long newTcId, Map<Long, Long> attachMapping) {
        try {
            TestOpsScenarioConverter converter = new TestOpsScenarioConverter();
            ScenarioCreateUtils.createNewScenario(
                    (steps) -> converter.convert(steps, attachMapping),
                    scenario,
                    newTcId,
                    getRetrofit().create(TestCaseService.class),
                    getRetrofit().create(TestCaseScenarioService.class)
            );
        } catch (Exception e) {
            getLogger().error(CANNOT_MIGRATE_A_SCENARIO, e);
        }
    }

    /**
     * Builds a fresh Retrofit for the source on every call, so each use in this class gets its own
     * client. Timeouts come from the Allure settings, given in minutes, while endpoint, token and
     * TLS trust come from the TestOps settings.
     */
    private Retrofit getTestOpsServices() {
        final RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(getConfig().getTestopsConfig().getEndpoint())
                .withAuthInterceptor(new ApiTokenAuthenticator(getConfig().getTestopsConfig().getToken()))
                .withSslTrustAll(getConfig().getTestopsConfig().getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(getConfig().getAllureConfig().getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(getConfig().getAllureConfig().getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(getConfig().getAllureConfig().getReadTimeoutInMin()));

        if (getConfig().getTestopsConfig().isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (getConfig().getTestopsConfig().isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }
        // The retry interceptor is added only for a positive retry count, with 1000 ms passed as
        // its delay argument.
        if (getConfig().getTestopsConfig().getRetryCount() > 0) {
            retrofitBuilder.withInterceptors(new TestOpsRetryInterceptor(
                    getConfig().getTestopsConfig().getRetryCount(),
                    TimeUnit.SECONDS.toMillis(1)
            ));
        }
        return retrofitBuilder.built();
    }

    @Override
    public void migrate() {
        try {
            final TestCaseService testCaseService = getTestOpsServices().create(TestCaseService.class);
            getLogger().info("Migrate only manual TestCases");
            List<TestCase> testCases;

            // When ids are configured, only those cases within the project are fetched. Otherwise
            // every case the project lookup returns is fetched.
            if (CollectionUtils.isNotEmpty(getConfig().getTestopsConfig().getTestCaseIds())) {
                testCases = MigrationUtils.findAllInProject(
                        testCaseService,
                        getConfig().getTestopsConfig().getTestCaseIds(),
                        getConfig().getTestopsConfig().getProjectId()
                ).stream().toList();
            } else {
                testCases = MigrationUtils.findAllInProject(
                        testCaseService,
                        getConfig().getTestopsConfig().getProjectId()
                ).stream().toList();
            }

            // An empty result only logs a warning. The count line still prints 0 and forEach does
            // nothing.
            if (CollectionUtils.isEmpty(testCases)) {
                getLogger().warn(NO_CASES_TO_MIGRATE);
            }

            getLogger().info("There are %d test cases to migrate:", testCases.size());
            // Cases are migrated sequentially in list order.
            testCases.forEach(this::create);
        } catch (Exception ex) {
            getLogger().error("Cannot get testcases for migration.", ex);
        }
    }
}
