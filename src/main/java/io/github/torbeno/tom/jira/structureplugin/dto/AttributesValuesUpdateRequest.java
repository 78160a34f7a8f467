/*
 * Request body pairing a forest spec with a list of row ids and the attributes whose values
 * concern those rows.
 */
package io.github.torbeno.tom.jira.structureplugin.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AttributesValuesUpdateRequest implements Serializable {

  private static final long serialVersionUID = 1L;
  private ForestSpec forestSpec;
  private List<Long> rows;
  private List<Attribute> attributes;
}
