/*
 * Chainable settings for TestLink XML conversion: a keyword flag, custom-field maps and a status
 * mapping.
 */
package io.github.torbeno.tom.testlinkxml;

import io.github.torbeno.tom.generic.dto.CustomFieldsMapping;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestLinkXmlConfig implements Serializable {
    private boolean keywordAsCf;
    private Map<String, String> customFields;
    private List<CustomFieldsMapping> customFieldsMapping;
    /**
     * The default is immutable, so replace it with a setter rather than modifying it in place.
     */
    private Map<String, String> statusMapping = Map.of("5", "Outdated", "7", "Active", "1", "Draft", "2", "Review");
}
