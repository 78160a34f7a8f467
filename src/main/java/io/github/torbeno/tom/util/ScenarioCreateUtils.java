/*
 * Replaces the stored scenario of a test case or shared step with steps built by a converter that
 * the caller supplies. Each public method first clears what is stored, then creates an empty
 * scenario object. It runs the converter only for non-blank or non-empty input and uploads only
 * when the converter yields steps. Because clearing comes first, empty input or an empty
 * conversion leaves the target with no steps, and a converter that throws leaves it cleared. The
 * two private helpers do the same fetch-then-delete work against the test case and shared step
 * scenario services, and every remote call goes through doCall or doCallVoid.
 */
package io.github.torbeno.tom.util;

import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.testops.dto.Scenario;
import io.github.torbeno.tom.testops.dto.ScenarioAttachment;
import io.github.torbeno.tom.testops.dto.ScenarioNormalized;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.dto.Step;
import io.github.torbeno.tom.testops.dto.TestCase;
import io.github.torbeno.tom.testops.dto.scenario.ScenarioStep;
import io.github.torbeno.tom.testops.dto.scenario.SharedStepScenario;
import io.github.torbeno.tom.testops.dto.scenario.TestCaseScenario;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.testops.services.TestCaseService;

import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

import static io.github.torbeno.tom.retrofit.RetrofitUtils.doCall;
import static io.github.torbeno.tom.retrofit.RetrofitUtils.doCallVoid;
import static java.util.Objects.nonNull;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;

public final class ScenarioCreateUtils {

    /**
     * Throwing here keeps the class static-only, even if the constructor is reached by reflection.
     */
    private ScenarioCreateUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Clears only the content held by the scenario service, unlike the String overload of
     * createNewScenario, which also calls deleteScenario on TestCaseService. A steps value of "
     * " is blank, so the converter is skipped, nothing is set and the method returns right after
     * the deletion.
     */
    public static void createTestCaseStepsFromString(Function<String, List<ScenarioStep>> convert, String steps,
                                                     TestCase tc, TestCaseScenarioService stepsService) {
        deleteScenarioContent(stepsService, tc.getId());
        TestCaseScenario scenario = new TestCaseScenario();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        // isEmpty treats a null list and an empty list alike, so a skipped conversion and a
        // converter that returns no steps both end here without an upload.
        if (CollectionUtils.isEmpty(scenario.getSteps())) {
            return;
        }
        doCallVoid(stepsService.setScenario(tc.getId(), scenario));
    }

    /**
     * Works on the older Scenario and Step model through TestCaseService alone, so content held by
     * the scenario service is not cleared.
     */
    @Deprecated
    public static void createScenario(Function<List<StepMigration>, List<Step>> convert, List<StepMigration> steps,
                                      TestCase tc, TestCaseService testCaseService) {
        doCallVoid(testCaseService.deleteScenario(tc.getId()));
        Scenario scenario = new Scenario();
        if (isNotEmpty(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        if (isEmpty(scenario.getSteps())) {
            return;
        }
        doCallVoid(testCaseService.setScenario(tc.getId(), scenario));
    }

    /**
     * The converter receives the whole old Scenario, and its step list only decides whether
     * conversion runs; oldScenario must not be null.
     */
    @Deprecated
    public static void createNewScenario(Function<Scenario, List<ScenarioStep>> convert, Scenario oldScenario,
                                         Long tcId, TestCaseService testCaseService,
                                         TestCaseScenarioService stepsService) {
        // Removing both the old-model scenario and the scenario-service content means neither copy
        // survives alongside the new steps.
        doCallVoid(testCaseService.deleteScenario(tcId));
        deleteScenarioContent(stepsService, tcId);
        TestCaseScenario scenario = new TestCaseScenario();
        if (isNotEmpty(oldScenario.getSteps())) {
            scenario.setSteps(convert.apply(oldScenario));
        }
        if (isEmpty(scenario.getSteps())) {
            return;
        }
        doCallVoid(stepsService.setScenario(tcId, scenario));
    }

    /**
     * Same flow as the other overloads, but the converter maps a list of Long values; a null or
     * empty list skips conversion.
     */
    public static void createNewScenario(Function<List<Long>, List<ScenarioStep>> convert, List<Long> children,
                                         Long tcId, TestCaseService testCaseService,
                                         TestCaseScenarioService stepsService) {
        doCallVoid(testCaseService.deleteScenario(tcId));
        deleteScenarioContent(stepsService, tcId);
        TestCaseScenario scenario = new TestCaseScenario();
        if (isNotEmpty(children)) {
            scenario.setSteps(convert.apply(children));
        }
        if (isEmpty(scenario.getSteps())) {
            return;
        }
        doCallVoid(stepsService.setScenario(tcId, scenario));
    }

    /**
     * Converts StepMigration input into ScenarioStep values and stores them through the scenario
     * service after both kinds of old content are removed.
     */
    public static void createNewScenario(Function<List<StepMigration>, List<ScenarioStep>> convert,
                                         List<StepMigration> steps, TestCase tc, TestCaseService testCaseService,
                                         TestCaseScenarioService stepsService) {
        doCallVoid(testCaseService.deleteScenario(tc.getId()));
        deleteScenarioContent(stepsService, tc.getId());
        TestCaseScenario scenario = new TestCaseScenario();
        if (isNotEmpty(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        if (isEmpty(scenario.getSteps())) {
            return;
        }
        doCallVoid(stepsService.setScenario(tc.getId(), scenario));
    }

    /**
     * String counterpart of the overload above, in which blank text counts as no input.
     */
    public static void createNewScenario(Function<String, List<ScenarioStep>> convert, String steps, TestCase tc,
                                         TestCaseService testCaseService, TestCaseScenarioService stepsService) {
        doCallVoid(testCaseService.deleteScenario(tc.getId()));
        deleteScenarioContent(stepsService, tc.getId());
        TestCaseScenario scenario = new TestCaseScenario();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        if (isEmpty(scenario.getSteps())) {
            return;
        }
        doCallVoid(stepsService.setScenario(tc.getId(), scenario));
    }

    /**
     * Reads the current normalized scenario and deletes each child id listed directly under its
     * root, then each attachment id taken from the attachment map's values; the map keys are
     * ignored. getRoot() is used without a check, so the fetched scenario must have a root, while
     * a null child list or an empty attachment map is simply skipped.
     */
    private static void deleteScenarioContent(TestCaseScenarioService service, Long testCaseId) {
        ScenarioNormalized scenario = doCall(service.getScenario(testCaseId));
        if (nonNull(scenario.getRoot().getChildren())) {
            for (Long stepId : scenario.getRoot().getChildren()) {
                doCallVoid(service.deleteStep(stepId));
            }
        }
        if (MapUtils.isNotEmpty(scenario.getAttachments())) {
            List<Long> attachments = scenario.getAttachments().values().stream().map(ScenarioAttachment::getId)
                    .toList();
            for (Long attachmentId : attachments) {
                doCallVoid(service.deleteAttachment(attachmentId));
            }
        }
    }

    /**
     * Shared step counterpart of createNewScenario that takes a list of Long values; only the
     * shared step's scenario-service content is cleared before the new steps are set.
     */
    public static void createSharedStepScenarioFromNormalized(Function<List<Long>, List<ScenarioStep>> convert,
                                                       List<Long> steps, SharedStep ss,
                                                       SharedStepScenarioService stepsService) {
        deleteSharedStepContent(stepsService, ss.getId());
        SharedStepScenario scenario = new SharedStepScenario();
        if (isNotEmpty(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        if (isEmpty(scenario.getSteps())) {
            return;
        }
        doCallVoid(stepsService.setScenario(ss.getId(), scenario));
    }

    /**
     * Same flow with StepMigration input, where a null or empty list leaves the shared step with
     * no steps.
     */
    public static void createSharedStepScenario(Function<List<StepMigration>, List<ScenarioStep>> convert,
                                                List<StepMigration> steps, SharedStep ss,
                                                SharedStepScenarioService stepsService) {
        deleteSharedStepContent(stepsService, ss.getId());
        SharedStepScenario scenario = new SharedStepScenario();
        if (isNotEmpty(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        if (isEmpty(scenario.getSteps())) {
            return;
        }
        doCallVoid(stepsService.setScenario(ss.getId(), scenario));
    }

    /**
     * Mirrors deleteScenarioContent for shared steps: root children are deleted by id, then
     * attachments by the ids in the map's values, and the root must be present.
     */
    private static void deleteSharedStepContent(SharedStepScenarioService service, Long sharedStepId) {
        ScenarioNormalized scenario = doCall(service.getScenario(sharedStepId));
        if (nonNull(scenario.getRoot().getChildren())) {
            for (Long stepId : scenario.getRoot().getChildren()) {
                doCallVoid(service.deleteStep(stepId));
            }
        }
        if (MapUtils.isNotEmpty(scenario.getAttachments())) {
            List<Long> attachments = scenario.getAttachments().values().stream().map(ScenarioAttachment::getId)
                    .toList();
            for (Long attachmentId : attachments) {
                doCallVoid(service.deleteAttachment(attachmentId));
            }
        }
    }
}
