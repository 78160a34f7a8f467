/*
 * Turns TestRail steps into StepMigration entries and migrates each referenced TestRail shared
 * step into a target shared step with its own scenario. convertSteps copies plain steps, and for a
 * shared step it calls getAllureTestOpsSharedStep. That method checks a per-instance cache,
 * fetches the TestRail shared step, and calls migrateSharedStep to find or create the target
 * shared step and build its scenario with TestRailSharedStepStepsConverter. migrateSharedStep
 * calls convertSteps again on the shared step's own steps, so nested references are migrated too
 * before the converter turns them into placeholders.
 */
package io.github.torbeno.tom.testrail;

import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.testops.services.SharedStepService;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.testrail.dto.TestRailSharedStep;
import io.github.torbeno.tom.testrail.dto.TestRailStep;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Retrofit;

public class TestRailStepsProvider {

    private final MigrationConfig config;
    private final MigrationLogger logger;
    private final TestRailOperations operations;
    private final TestCaseScenarioService testCaseScenarioService;
    private final SharedStepService sharedStepService;
    private final SharedStepScenarioService sharedStepScenarioService;
    /**
     * Maps TestRail shared-step ids to the id and name of the migrated target shared step. It is
     * filled only after a successful migration, so a failed id is fetched again on each later
     * reference.
     */
    private final Map<Integer, SharedStep> sharedStepsMap;


    /**
     * The service clients are created once from the given Retrofit instance and reused for every
     * shared step this provider migrates.
     */
    public TestRailStepsProvider(MigrationConfig config, MigrationLogger logger, Retrofit allureServices) {
        this.config = config;
        this.logger = logger;
        this.operations = new TestRailOperations(config.getTestrailConfig(), logger);
        this.testCaseScenarioService = allureServices.create(TestCaseScenarioService.class);
        this.sharedStepService = allureServices.create(SharedStepService.class);
        this.sharedStepScenarioService = allureServices.create(SharedStepScenarioService.class);
        this.sharedStepsMap = new HashMap<>();
    }

    /**
     * Consecutive steps with the same shared-step id collapse into one entry, while a repeat after
     * another step starts a new one: ids A, A, B, plain, A give entries A, B, plain, A.
     * lastSharedStepId is set before the lookup, so when the lookup fails, the following steps
     * with that id are skipped without another attempt.
     */
    public List<StepMigration> convertSteps(List<TestRailStep> stepSeparated) {
        if (CollectionUtils.isEmpty(stepSeparated)) {
            return List.of();
        }
        List<StepMigration> steps = new ArrayList<>();
        Integer lastSharedStepId = null;
        for (TestRailStep step : stepSeparated) {
            if (step.getSharedStepId() == null) {
                steps.add(new StepMigration()
                        .setName(step.getContent())
                        .setExpected(step.getExpected())
                        .setData(step.getAdditionalInfo())
                );
                lastSharedStepId = null;
            } else if (step.getSharedStepId().equals(lastSharedStepId)) {
                // ignore already linked shared steps
            } else {
                lastSharedStepId = step.getSharedStepId();
                StepMigration sm = new StepMigration();
                SharedStep sharedStep = getAllureTestOpsSharedStep(step.getSharedStepId());
                if (sharedStep == null) {
                    continue;
                }
                sm.setName(sharedStep.getName());
                sm.setSharedStepId(sharedStep.getId());
                steps.add(sm);
            }
        }
        return steps;
    }

    private SharedStep getAllureTestOpsSharedStep(Integer sharedStepId) {
        SharedStep existingSharedStep = sharedStepsMap.get(sharedStepId);
        if (existingSharedStep != null) {
            return existingSharedStep;
        }
        Optional<TestRailSharedStep> maybeSharedStep = operations.getSharedStep(sharedStepId);

        if (maybeSharedStep.isEmpty()) {
            logger.warn("There is no shared step with id %d", sharedStepId);
            return null;
        }

        TestRailSharedStep testRailSharedStep = maybeSharedStep.get();

        // Exceptions from migration are logged and turned into null, so the caller drops the step
        // instead of failing the whole list.
        try {
            SharedStep sharedStep = migrateSharedStep(testRailSharedStep);
            if (sharedStep == null) {
                return null;
            }
            // Only the id and name are cached, in a new object, while the first caller gets the
            // object returned by migrateSharedStep.
            sharedStepsMap.put(sharedStepId, new SharedStep().setId(sharedStep.getId()).setName(sharedStep.getName()));
            return sharedStep;
        } catch (Exception e) {
            logger.error(String.format("Cannot find Shared step for step %s", testRailSharedStep.getTitle()), e);
            return null;
        }
    }

    private SharedStep migrateSharedStep(TestRailSharedStep sharedStep) throws Exception {
        // The TestRail id is passed as a string together with the title; a null result is logged
        // and makes the reference drop out of the caller's list.
        SharedStep sharedCase = MigrationUtils.findOrCreateSharedStep(sharedStepService, config.getAllureConfig(), Integer.toString(sharedStep.getId()), sharedStep.getTitle());

        if (sharedCase == null) {
            logger.warn("Cannot find/create Shared step for step %s", sharedStep.getTitle());
            return null;
        }

        // An absent steps field, or an empty step list, leaves the shared step without a scenario.
        Optional<List<TestRailStep>> maybeSteps = sharedStep.getStepsSeparated(config.getTestrailConfig().getStepsSeparatedFieldName());
        List<StepMigration> steps = new ArrayList<>();
        maybeSteps.ifPresent(sss -> steps.addAll(convertSteps(sss)));

        if (CollectionUtils.isNotEmpty(steps)) {
            try {
                TestRailSharedStepStepsConverter converter =
                        new TestRailSharedStepStepsConverter(operations, sharedCase, sharedStepScenarioService, config, logger);
                ScenarioCreateUtils.createSharedStepScenario(converter::convert, steps, sharedCase, getSharedStepScenarioService());
            } catch (Exception e) {
                logger.error("Cannot migrate scenario for shared step.", e);
            }
        }

        return sharedCase;
    }


    protected TestCaseScenarioService getTestCaseScenarioService() {
        return testCaseScenarioService;
    }

    protected SharedStepService getSharedStepService() {
        return sharedStepService;
    }

    protected SharedStepScenarioService getSharedStepScenarioService() {
        return sharedStepScenarioService;
    }
}
