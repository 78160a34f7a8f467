/*
 * A GraphQL request body: the query text and a map of named variables, with chained Lombok
 * setters.
 */
package io.github.torbeno.tom.xraycloud.dto;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class XrayGraphQlRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String query;
    private Map<String, Object> variables;
}
