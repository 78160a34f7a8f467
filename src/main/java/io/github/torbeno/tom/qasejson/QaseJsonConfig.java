/*
 * Settings for the Qase JSON file source: the file settings plus two Long ids and two string maps.
 * Lombok generates chained accessors and equality that includes inherited fields.
 */
package io.github.torbeno.tom.qasejson;

import io.github.torbeno.tom.generic.configuration.FilesConfig;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
@Accessors(chain = true)
public class QaseJsonConfig extends FilesConfig {
    private Long cfIdAsPrecondition;
    private Long cfIdAsExpected;
    private Map<String, String> customFields;
    private Map<String, String> statusMapping;
}
