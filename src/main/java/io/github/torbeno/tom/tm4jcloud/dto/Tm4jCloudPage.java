/*
 * One page of a paged cloud response: values holds the items, and isLast, a Boolean that can be
 * null, tells whether more pages follow.
 */
package io.github.torbeno.tom.tm4jcloud.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tm4jCloudPage<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  private List<T> values;

  private Boolean isLast;
}
