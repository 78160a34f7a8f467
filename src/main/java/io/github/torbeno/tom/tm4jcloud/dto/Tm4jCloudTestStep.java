/*
 * One cloud test step as Jackson reads it. It can hold inline texts (description, test data,
 * expected result) and a call to another test case by key; both are nullable objects. Unknown
 * properties are ignored at both levels.
 */
package io.github.torbeno.tom.tm4jcloud.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tm4jCloudTestStep implements Serializable {

  private static final long serialVersionUID = 1L;

  private Inline inline;

  private TestCaseCall testCase;

  @Data
  @Accessors(chain = true)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Inline implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;

    private String testData;

    private String expectedResult;
  }

  @Data
  @Accessors(chain = true)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class TestCaseCall implements Serializable {

    private static final long serialVersionUID = 1L;

    private String testCaseKey;
  }
}
