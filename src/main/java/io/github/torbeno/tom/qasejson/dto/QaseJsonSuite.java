/*
 * Suite tree node: a title, its own cases and child suites of the same type, nested to any depth.
 */
package io.github.torbeno.tom.qasejson.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class QaseJsonSuite implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private List<QaseJsonCase> cases;
    private List<QaseJsonSuite> suites;
}
