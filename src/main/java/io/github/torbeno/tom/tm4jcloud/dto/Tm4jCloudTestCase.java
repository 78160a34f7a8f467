package io.github.torbeno.tom.tm4jcloud.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tm4jCloudTestCase implements Serializable {

  private static final long serialVersionUID = 1L;

  private String key;

  private String name;

  private String objective;

  private String precondition;

  private Tm4jCloudStatus status;

  private Tm4jCloudFolder folder;

  private Tm4jCloudTestScript testScript;

  private List<String> labels;

  private Map<String, Object> customFields;
}
