/*
 * Bean holding a step's content and expected text, with chainable Lombok setters and no XML
 * annotations.
 */
package io.github.torbeno.tom.testrailxml.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestRailXmlStep implements Serializable {
    private String content;
    private String expected;
}
