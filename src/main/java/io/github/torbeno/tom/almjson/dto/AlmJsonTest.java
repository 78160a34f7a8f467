/*
 * Holds one test: its id, name, description, work time and severety text, a path given as a list
 * of strings, and its steps in list order.
 */
package io.github.torbeno.tom.almjson.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AlmJsonTest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;
    private String worktime;
    private String severety;
    private List<String> path;
    private List<AlmJsonStep> steps;
}
