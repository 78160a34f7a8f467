/*
 * List of attribute value sets, each mapping row ids to that attribute's value.
 */
package io.github.torbeno.tom.jira.structureplugin.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ValuesUpdate implements Serializable {

  private static final long serialVersionUID = 1L;
  private List<AttributeValues> data;
}
