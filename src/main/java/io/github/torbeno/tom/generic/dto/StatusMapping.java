/*
 * Adds a workflow id to the inherited mapping data. Because callSuper is true, equals and hashCode
 * compare the parent's fields as well as workflowId.
 */
package io.github.torbeno.tom.generic.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true)
@Data
@Accessors(chain = true)
public class StatusMapping extends CustomFieldsMapping {
    private Long workflowId;
}
