/*
 * Holds a set of tests as two lists, the suites and the cases, with setters that chain.
 */
package io.github.torbeno.tom.qasejson.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class QaseJsonTests implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<QaseJsonSuite> suites;
    private List<QaseJsonCase> cases;
}
