/*
 * Holds the TestRail-side settings of a migration on top of the shared integration settings, as a
 * serializable bean whose accessors, toString and equality come from Lombok.
 */
package io.github.torbeno.tom.testrail;

import io.github.torbeno.tom.generic.configuration.IntegrationConfig;
import io.github.torbeno.tom.generic.dto.CustomFieldsMapping;
import io.github.torbeno.tom.generic.dto.StatusMapping;
import io.github.torbeno.tom.generic.dto.StructureMapping;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Chained accessors make each setter return this, so settings can be built in one expression;
 * equality also compares the inherited fields.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
@EqualsAndHashCode(callSuper = true)
public class TestRailConfig extends IntegrationConfig implements Serializable {

    private Integer projectId;
    private List<Integer> suiteIds;
    private List<Integer> caseIds;
    /**
     * String fields with a value here keep it until a setter overrides it; the boolean switches
     * start as false and the other fields as null.
     */
    private String refsSeparator = ",";
    private String suitePattern = "{suite_name}";
    private String descriptionFieldName = "custom_description";
    private String expectedFieldName = "custom_expected";
    /**
     * Defaults to one mapping onto custom_preconds; List.of gives an unmodifiable list, so change
     * it by setting a new list rather than adding to it.
     */
    private List<StructureMapping> preconditionStructure = List.of(new StructureMapping().setCustomFieldName("custom_preconds"));
    private String stepsSeparatedFieldName = "custom_steps_separated";
    private boolean usePrimarySeparatedSteps;
    private boolean useParentDescription;
    private boolean stepsAsPrecondition;
    private boolean createdByAsOwner;
    private boolean requiredCfMapping;
    private boolean oldAttachmentApi;
    private boolean oldBulkApi;
    private boolean withFieldStepMapping;
    private boolean withDeleted;
    private boolean stepsFieldAsSingleStep;
    private boolean onlyCfMigration;
    private String attachmentsLinkPattern;
    private String testRailSessionCookie;
    private String customTagSeparator;
    private boolean refsAsLinks;
    private List<StatusMapping> statusMapping;
    private List<String> customFieldsAsLinks;
    private Map<String, String> customFields;
    private List<CustomFieldsMapping> customFieldsMapping;
}
