/*
 * Names a module and hands it a map of free-form parameters, with chained Lombok setters.
 */
package io.github.torbeno.tom.jira.structureplugin.dto;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Transform implements Serializable {

  private static final long serialVersionUID = 1L;
  private String module;
  private Map<String, Object> params;
}
