/*
 * Structure plugin attribute identified by id, together with its format string.
 */
package io.github.torbeno.tom.jira.structureplugin.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Attribute implements Serializable {

  private static final long serialVersionUID = 1L;
  private String id;
  private String format;
}
