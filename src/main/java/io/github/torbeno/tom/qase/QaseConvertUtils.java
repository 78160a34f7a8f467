/*
 * Converts Qase API responses, suites, steps, attachments and cases into the generic migration
 * DTOs. Response unwrapping yields plain entity lists. convertStep builds StepMigration trees,
 * recursing into nested steps, and convertAttachment keys attachments by the hash segment of their
 * URL. convertCfFromMapping and convertFolderStructure both write into the same custom-field map
 * of a TestCaseMigration, creating it if absent. Mapping or lookup problems are reported through
 * the caller's error callbacks rather than thrown. The first adds mapped values for the fixed Qase
 * attributes and user-defined custom fields; the second adds one entry per suite level from root
 * to leaf.
 */
package io.github.torbeno.tom.qase;

import io.github.torbeno.tom.generic.dto.AttachmentMigration;
import io.github.torbeno.tom.generic.dto.StepMigration;
import io.github.torbeno.tom.generic.dto.TestCaseMigration;
import io.github.torbeno.tom.generic.formatter.FormattersChain;
import io.github.torbeno.tom.qase.dto.QaseAttachment;
import io.github.torbeno.tom.qase.dto.QaseCase;
import io.github.torbeno.tom.qase.dto.QaseCaseCustomField;
import io.github.torbeno.tom.qase.dto.QaseCasesResponse;
import io.github.torbeno.tom.qase.dto.QaseStep;
import io.github.torbeno.tom.qase.dto.QaseSuite;
import io.github.torbeno.tom.qase.dto.QaseSuitesResponse;
import io.github.torbeno.tom.qasejson.QaseBrCleanFormatter;
import io.github.torbeno.tom.testops.dto.Status;
import io.github.torbeno.tom.util.ConvertUtils;
import io.github.torbeno.tom.util.MigrationUtils;
import io.github.torbeno.tom.util.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public final class QaseConvertUtils {

    private QaseConvertUtils() {
        // do not instance
    }

    /**
     * A null response or a response without a result gives an immutable empty list; otherwise the
     * entity list is returned as is.
     */
    public static List<QaseSuite> convertSuitesResponse(QaseSuitesResponse response) {
        if (Objects.isNull(response) || Objects.isNull(response.getResult())) {
            return List.of();
        }
        return response.getResult().getEntities();
    }

    public static List<QaseCase> convertCasesResponse(QaseCasesResponse response) {
        if (Objects.isNull(response) || Objects.isNull(response.getResult())) {
            return List.of();
        }
        return response.getResult().getEntities();
    }

    /**
     * The id is the second-to-last URL path segment, and it is null when the URL cannot be parsed.
     */
    public static AttachmentMigration convertAttachment(QaseAttachment attachment) {
        return new AttachmentMigration()
                .setId(QaseAttachmentUtils.getAttachmentHash(attachment.getUrl()))
                .setFilename(attachment.getFilename())
                .setFiletype(attachment.getMime())
                .setUrl(attachment.getUrl());
    }

    /**
     * The step name comes from the action, with <br> markup handled by QaseBrCleanFormatter. A
     * non-blank formatted text overrides it. Data and expected result are copied unformatted, and
     * only when non-blank. Empty attachment and sub-step lists leave the fields unset, and
     * sub-steps are converted recursively.
     */
    public static StepMigration convertStep(QaseStep qaseStep) {
        var formatter = new FormattersChain();
        formatter.add(new QaseBrCleanFormatter());

        var step = new StepMigration()
                .setName(formatter.format(qaseStep.getAction()));

        if (StringUtils.isNotBlank(formatter.format(qaseStep.getText()))) {
            step.setName(formatter.format(qaseStep.getText()));
        }
        if (CollectionUtils.isNotEmpty(qaseStep.getAttachments())) {
            step.setAttachments(ConvertUtils.convertList(qaseStep.getAttachments(), QaseConvertUtils::convertAttachment));
        }
        if (StringUtils.isNotBlank(qaseStep.getData())) {
            step.setData(qaseStep.getData());
        }
        if (StringUtils.isNotBlank(qaseStep.getExpectedResult())) {
            step.setExpected(qaseStep.getExpectedResult());
        }
        if (CollectionUtils.isNotEmpty(qaseStep.getSteps())) {
            step.setSteps(ConvertUtils.convertList(qaseStep.getSteps(), QaseConvertUtils::convertStep));
        }
        return step;
    }

    /**
     * Each fixed attribute is written only when its target field name is non-blank and the case
     * value is non-null. The value is looked up by its toString() in the matching mapping.
     * Stream.ofNullable makes an unmapped value produce an empty list, so the key is still
     * written, replacing any earlier value.
     */
    public static void convertCfFromMapping(TestCaseMigration tcm,
                                            QaseCase tc,
                                            QaseMapping mappings,
                                            Consumer<String> onError) {
        // An empty map is replaced as well as a null one, so later puts always have a mutable map
        // to write into.
        if (MapUtils.isEmpty(tcm.getCustomFields())) {
            tcm.setCustomFields(new HashMap<>());
        }
        final Map<String, List<String>> customFields = tcm.getCustomFields();
        if (StringUtils.isNotBlank(mappings.getSeverityFieldNameMapping()) &&
                Objects.nonNull(tc.getSeverity())) {
            customFields.put(mappings.getSeverityFieldNameMapping(),
                    Stream.ofNullable(mappings.getSeverityMapping().get(tc.getSeverity().toString())).toList());
        }
        if (StringUtils.isNotBlank(mappings.getPriorityFieldNameMapping()) &&
                Objects.nonNull(tc.getPriority())) {
            customFields.put(mappings.getPriorityFieldNameMapping(),
                    Stream.ofNullable(mappings.getPriorityMapping().get(tc.getPriority().toString())).toList());
        }
        if (StringUtils.isNotBlank(mappings.getBehaviorFieldNameMapping()) &&
                Objects.nonNull(tc.getBehavior())) {
            customFields.put(mappings.getBehaviorFieldNameMapping(),
                    Stream.ofNullable(mappings.getBehaviorMapping().get(tc.getBehavior().toString())).toList());
        }
        if (StringUtils.isNotBlank(mappings.getTypeFieldNameMapping()) &&
                Objects.nonNull(tc.getType())) {
            customFields.put(mappings.getTypeFieldNameMapping(),
                    Stream.ofNullable(mappings.getTypeMapping().get(tc.getType().toString())).toList());
        }
        if (StringUtils.isNotBlank(mappings.getLayerFieldNameMapping()) &&
                Objects.nonNull(tc.getLayer())) {
            // The reserved name "TESTOPS_TEST_LAYER" routes the mapped value to the case's own
            // layer instead of a custom field; the mapped value may be null if unmapped.
            if ("TESTOPS_TEST_LAYER".equals(mappings.getLayerFieldNameMapping())) {
                tcm.setLayer(mappings.getLayerMapping().get(tc.getLayer().toString()));
            } else {
                customFields.put(mappings.getLayerFieldNameMapping(),
                        Stream.ofNullable(mappings.getLayerMapping().get(tc.getLayer().toString())).toList());
            }
        }
        if (StringUtils.isNotBlank(mappings.getStatusFieldNameMapping()) &&
                Objects.nonNull(tc.getStatus())) {
            // The reserved name "TESTOPS_STATUS" likewise sets the case status object, named after
            // the mapped value.
            if ("TESTOPS_STATUS".equals(mappings.getStatusFieldNameMapping())) {
                tcm.setStatus(new Status()
                        .setName(mappings.getStatusMapping().get(tc.getStatus().toString())));
            } else {
                customFields.put(mappings.getStatusFieldNameMapping(),
                        Stream.ofNullable(mappings.getStatusMapping().get(tc.getStatus().toString())).toList());
            }
        }
        if (StringUtils.isNotBlank(mappings.getIsFlakyFieldNameMapping()) &&
                Objects.nonNull(tc.getIsFlaky())) {
            customFields.put(mappings.getIsFlakyFieldNameMapping(),
                    Stream.ofNullable(mappings.getIsFlakyMapping().get(tc.getIsFlaky().toString())).toList());
        }
        if (StringUtils.isNotBlank(mappings.getAutomationFieldNameMapping()) &&
                Objects.nonNull(tc.getAutomation())) {
            customFields.put(mappings.getAutomationFieldNameMapping(),
                    Stream.ofNullable(mappings.getAutomationMapping().get(tc.getAutomation().toString())).toList());
        }
        // User-defined fields are applied last, so a mapping whose name equals one of the fixed
        // field names overwrites that entry.
        final Map<Long, QaseMapping.CustomFieldMapping> customFieldMapping = mappings.getCustomFieldsMapping();
        if (MapUtils.isNotEmpty(customFieldMapping)) {
            customFieldMapping.forEach((k, v) -> putCfValueIfExists(k, v, tc, customFields, onError));
        }
    }

    /**
     * A missing mapping or a blank resolved value is reported through onError with the field id
     * and skips the field; otherwise the single value replaces any existing entry under the
     * mapping's name.
     */
    private static void putCfValueIfExists(Long fieldId,
                                           QaseMapping.CustomFieldMapping fieldMapping,
                                           QaseCase tc,
                                           Map<String, List<String>> customFields,
                                           Consumer<String> onError) {
        if (Objects.isNull(fieldMapping)) {
            onError.accept(String.format("There is no mapping for field %d", fieldId));
            return;
        }
        final String cfValue = getCfValue(tc, fieldId, fieldMapping);
        if (StringUtils.isBlank(cfValue)) {
            onError.accept(String.format("Cannot get the value for custom field %d", fieldId));
            return;
        }
        customFields.put(fieldMapping.getName(), List.of(cfValue));
    }

    /**
     * Uses the first case custom field with the given id and gives null when there is none. With a
     * mapping, the raw value is translated through its value map. A raw value absent from that map
     * makes map() empty, so the raw value is kept. For example, with {"3": "High"}, "3" gives
     * "High" and "7" stays "7".
     */
    public static String getCfValue(QaseCase tc, Long fieldId, QaseMapping.CustomFieldMapping fieldMapping) {
        final Optional<QaseCaseCustomField> maybeField = tc.getCustomFields()
                .stream()
                .filter(f -> fieldId.equals(f.getId()))
                .findFirst();
        if (maybeField.isEmpty()) {
            return null;
        }
        final QaseCaseCustomField field = maybeField.get();
        return Optional.ofNullable(fieldMapping)
                .map(fm -> fm.getValueMapping().get(field.getValue()))
                .orElse(field.getValue());
    }

    /**
     * Any exception, including a suite id that cannot be resolved, is passed to onError with the
     * case id instead of propagating, and the method then returns.
     */
    public static void convertFolderStructure(TestCaseMigration tcm,
                                              QaseCase tc,
                                              List<QaseSuite> suites,
                                              String structureName,
                                              BiConsumer<Long, Exception> onError) {
        try {
            List<QaseSuite> tcSuites = getCaseSuites(tc, suites);
            // One custom-field name is requested per suite level, so the name list lines up index
            // by index with the root-first suite chain.
            List<String> suitesCfNames = MigrationUtils.getCfFoldersNames(tcSuites.size(), structureName);
            if (MapUtils.isEmpty(tcm.getCustomFields())) {
                tcm.setCustomFields(new HashMap<>());
            }
            addSectionsCustomFields(tcm.getCustomFields(), tcSuites, suitesCfNames);
        } catch (Exception e) {
            onError.accept(tc.getId(), e);
        }
    }

    /**
     * The i-th suite title is appended under the i-th name. computeIfAbsent appends to an existing
     * list rather than replacing it, and suitesCfNames must be at least as long as suites.
     */
    private static void addSectionsCustomFields(Map<String, List<String>> customFields,
                                                List<QaseSuite> suites,
                                                List<String> suitesCfNames) {
        for (int i = 0; i < suites.size(); i++) {
            var suiteCfName = suitesCfNames.get(i);
            var suiteName = suites.get(i).getTitle();
            customFields.computeIfAbsent(suiteCfName, x -> new ArrayList<>()).add(suiteName);
        }
    }

    /**
     * Walks from the case's suite up through parent ids until a suite has no parent, then reverses
     * the list. For example, suite 5 with parent 2, where 2 has no parent, yields [5, 2] and then
     * [2, 5], root first.
     */
    private static List<QaseSuite> getCaseSuites(QaseCase tc, List<QaseSuite> suites) {
        List<QaseSuite> result = new ArrayList<>();
        QaseSuite suite = getSuite(tc.getSuiteId(), suites);
        result.add(suite);
        while (Objects.nonNull(suite.getParentId())) {
            suite = getSuite(suite.getParentId(), suites);
            result.add(suite);
        }
        Collections.reverse(result);
        return result;
    }


    /**
     * Resolves a suite by id equality through StreamUtils.requireEntry; the lookup is on
     * s.getId(), so each suite is expected to carry an id.
     */
    private static QaseSuite getSuite(Long suiteId, List<QaseSuite> suites) {
        return StreamUtils.requireEntry(suites, s -> s.getId().equals(suiteId));
    }

}
