package io.github.torbeno.tom.jira.structureplugin.dto;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AttributeValues implements Serializable {

  private static final long serialVersionUID = 1L;
  private Attribute attribute;
  /** Row id to the attribute's value in that row. */
  private Map<String, String> values;
}
