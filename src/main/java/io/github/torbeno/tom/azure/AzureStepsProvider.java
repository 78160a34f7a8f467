/*
 * Parses a work item's XML steps field into StepMigration records and descends into nested compref
 * elements. A plain step takes its name from the first parameterized string, its expected result
 * from the second, and its attachments from relations whose comment names the step id. A compref
 * loads the referenced work item through operations. That item is migrated once into a shared step
 * (found or created, then given a scenario) and cached in sharedStepsMap by work item id. The
 * result is a StepMigration that points at the shared step id. Direct steps are always listed
 * before the items produced by their sibling compref.
 */
package io.github.torbeno.tom.azure;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import io.github.torbeno.tom.azure.dto.AzureCompref;
import io.github.torbeno.tom.azure.dto.AzureRelation;
import io.github.torbeno.tom.azure.dto.AzureStep;
import io.github.torbeno.tom.azure.dto.AzureStepParameterizedString;
import io.github.torbeno.tom.azure.dto.AzureSteps;
import io.github.torbeno.tom.azure.dto.AzureWorkItem;
import io.github.torbeno.tom.azure.util.AzureAttachmentUtils;
import io.github.torbeno.tom.azure.util.AzureUtils;
import io.github.torbeno.tom.generic.MigrationLogger;
import io.github.torbeno.tom.generic.configuration.MigrationConfig;
import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.testops.dto.SharedStep;
import io.github.torbeno.tom.testops.services.SharedStepScenarioService;
import io.github.torbeno.tom.testops.services.SharedStepService;
import io.github.torbeno.tom.testops.services.TestCaseScenarioService;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.ScenarioCreateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

public class AzureStepsProvider {
    private final MigrationConfig config;
    private final MigrationLogger logger;
    private final AzureOperations operations;
    private final TestCaseScenarioService testCaseScenarioService;
    private final SharedStepService sharedStepService;
    private final SharedStepScenarioService sharedStepScenarioService;
    /**
     * Per-instance cache of migrated shared steps keyed by work item id. Only successful results
     * are stored, so a shared step whose migration returned null or failed is tried again each
     * time it is referenced.
     */
    private final Map<Integer, SharedStep> sharedStepsMap;
    /**
     * A step with exactly two parameterized strings holds an action and an expected result.
     */
    private static final int STEP_WITH_EXPECTED_LENGTH = 2;

    public AzureStepsProvider(MigrationConfig config, MigrationLogger logger, Retrofit allureServices) {
        this.config = config;
        this.logger = logger;
        // The implementation is chosen once from the configuration, and every work item lookup in
        // this class goes through it.
        this.operations = AzureUtils.isOldApi(config.getAzureConfig())
                ? new AzureOperationsOldApi(config.getAzureConfig(), logger)
                : new AzureOperations(config.getAzureConfig(), logger);
        this.testCaseScenarioService = allureServices.create(TestCaseScenarioService.class);
        this.sharedStepService = allureServices.create(SharedStepService.class);
        this.sharedStepScenarioService = allureServices.create(SharedStepScenarioService.class);
        this.sharedStepsMap = new HashMap<>();
    }

    public List<StepMigration> convertSteps(String stepsString, List<AzureRelation> relations) throws Exception {
        if (StringUtils.isBlank(stepsString)) {
            return Collections.emptyList();
        }
        // A new lenient mapper is built on each call: unknown properties are ignored, unknown enum
        // values become null, and names match case-insensitively. JAXB annotations on the DTOs
        // drive the XML mapping.
        ObjectMapper xmlMapper = XmlMapper.builder()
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
        // Only the exact lowercase tags <text> and </text> are removed; the content between them
        // is kept.
        String cleanText = stepsString.replaceAll("<text>", "").replaceAll("</text>", "");
        AzureSteps steps = xmlMapper.readValue(cleanText, AzureSteps.class);
        // A document with neither steps nor a compref yields an empty list without further calls.
        if (CollectionUtils.isEmpty(steps.getStep()) && Objects.isNull(steps.getCompref())) {
            return Collections.emptyList();
        }
        return convertSteps(steps.getStep(), steps.getCompref(), relations);
    }

    /**
     * The XML order between plain steps and the compref is not kept: all plain steps come first,
     * then everything produced from the compref.
     */
    private List<StepMigration> convertSteps(List<AzureStep> steps, AzureCompref compref, List<AzureRelation> relations)
            throws Exception {
        List<StepMigration> stepMigrations = new ArrayList<>();
        stepMigrations.addAll(ConvertUtils.convertList(steps, step -> convertStep(step, relations)));
        stepMigrations.addAll(convertCompref(compref, relations));
        return stepMigrations;
    }

    private List<StepMigration> convertCompref(AzureCompref compref, List<AzureRelation> relations) throws Exception {
        if (Objects.isNull(compref)) {
            return List.of();
        }
        // When the referenced work item is missing, its nested steps and comprefs are skipped
        // along with it.
        Optional<AzureWorkItem> maybeComprefWi = operations.getWorkItem(compref.getRef());
        if (maybeComprefWi.isEmpty()) {
            logger.warn("There is no shared step with id %d", compref.getRef());
            return List.of();
        }

        AzureWorkItem comrefWi = maybeComprefWi.get();
        List<StepMigration> stepMigrations = new ArrayList<>();
        // A referenced work item with a blank steps field adds no shared step reference, but its
        // nested children are still converted.
        if (StringUtils.isNotBlank(comrefWi.getFields().getSteps())) {
            Optional.ofNullable(getSharedStepSteps(comrefWi)).ifPresent(stepMigrations::add);
        }
        if (CollectionUtils.isEmpty(compref.getStep()) && Objects.isNull(compref.getCompref())) {
            return stepMigrations;
        }
        // The nested children are matched against the caller's relations, not against the
        // referenced work item's relations.
        stepMigrations.addAll(convertSteps(compref.getStep(), compref.getCompref(), relations));
        return stepMigrations;
    }

    /**
     * Returns null when no shared step could be obtained; the caller drops that case through
     * Optional.ofNullable.
     */
    private StepMigration getSharedStepSteps(AzureWorkItem comrefWi) {
        var sharedStep = getAllureTestOpsSharedStep(comrefWi);
        if (sharedStep == null) {
            return null;
        }
        return new StepMigration().setName(sharedStep.getName()).setSharedStepId(sharedStep.getId());
    }

    private SharedStep getAllureTestOpsSharedStep(AzureWorkItem comrefWi) {
        // On a cache hit the same shared step is returned, so it is not searched, created or given
        // a scenario again.
        if (sharedStepsMap.get(comrefWi.getId()) != null) {
            return sharedStepsMap.get(comrefWi.getId());
        }
        try {
            SharedStep ss = migrateSharedStep(comrefWi);
            if (ss == null) {
                return null;
            }
            sharedStepsMap.put(comrefWi.getId(), ss);
            return ss;
        } catch (Exception e) {
            logger.error(String.format("Cannot find Shared step for step %s", comrefWi.getFields().getTitle()), e);
            return null;
        }
    }

    private SharedStep migrateSharedStep(AzureWorkItem sharedStep) throws Exception {
        // The lookup key is the work item id as a string, with the work item title.
        SharedStep sharedCase = MigrationUtils.findOrCreateSharedStep(
                sharedStepService, config.getAllureConfig(), sharedStep.getId().toString(),
                sharedStep.getFields().getTitle());
        if (sharedCase == null) {
            logger.warn("Cannot find/create Shared step for step %s", sharedStep.getFields().getTitle());
            return null;
        }
        // The shared step's own steps are converted by this same class, using only its attachment
        // relations. Comprefs nested inside it can therefore migrate further shared steps through
        // the cache.
        List<StepMigration> steps = convertSteps(
                sharedStep.getFields().getSteps(), AzureAttachmentUtils.getAttachmentRelations(sharedStep.getRelations())
        );
        if (CollectionUtils.isNotEmpty(steps)) {
            try {
                AzureSharedStepStepsConverter converter =
                        new AzureSharedStepStepsConverter(operations, sharedCase, sharedStepScenarioService, logger, config);
                ScenarioCreateUtils.createSharedStepScenario(
                        converter::convert, steps, sharedCase, getSharedStepScenarioService());
            } catch (Exception e) {
                logger.error("Cannot migrate scenario for shared step.", e);
            }
        }
        return sharedCase;
    }

    private StepMigration convertStep(AzureStep step, List<AzureRelation> relations) {
        if (CollectionUtils.isEmpty(step.getParameterizedString())) {
            // A step with no parameterized strings yields null.
            return null;
        }
        StepMigration stepMigration = new StepMigration();
        List<AzureStepParameterizedString> strings = step.getParameterizedString();
        // The fallback name is the configured prefix and the step id; with prefix "Step" and id 4
        // it is "Step 4".
        stepMigration.setName(
                Objects.nonNull(strings.get(0)) && StringUtils.isNotBlank(strings.get(0).getText())
                        ? strings.get(0).getText()
                        : String.format("%s %d", config.getAllureConfig().getStepNamePrefix(), step.getId())
        );
        // One string gives no expected result, and three or more strings leave the expected result
        // unset.
        if (strings.size() == STEP_WITH_EXPECTED_LENGTH) {
            stepMigration.setExpected(
                    Objects.nonNull(strings.get(1)) && StringUtils.isNotBlank(strings.get(1).getText())
                            ? strings.get(1).getText() : null
            );
        }
        List<AttachmentMigration> attachments = getStepAttachments(step.getId(), relations);
        if (CollectionUtils.isNotEmpty(attachments)) {
            stepMigration.setAttachments(attachments);
        }
        return stepMigration;
    }

    private static List<AttachmentMigration> getStepAttachments(int stepId, List<AzureRelation> relations) {
        if (CollectionUtils.isEmpty(relations)) {
            return Collections.emptyList();
        }
        // Only relations whose comment equals the tag exactly are kept: for step 3 that is
        // "[TestStep=3]:".
        return relations.stream()
                .filter(rel -> String.format("[TestStep=%d]:", stepId).equals(rel.getAttributes().getComment()))
                .map(AzureAttachmentUtils::convertAttachment)
                .toList();
    }

    protected TestCaseScenarioService getTestCaseScenarioService() {
        return testCaseScenarioService;
    }

    protected SharedStepService getSharedStepService() {
        return sharedStepService;
    }

    /**
     * migrateSharedStep gets the scenario service through this getter, so a subclass override
     * changes where shared-step scenarios are sent.
     */
    protected SharedStepScenarioService getSharedStepScenarioService() {
        return sharedStepScenarioService;
    }
}
