/*
 * One test case step with its step text, test data, result and attachment list, read from JSON
 * that may carry keys not mapped here.
 */
package io.github.torbeno.tom.zephyrcloud.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZephyrTestCaseStep implements Serializable {

   private static final long serialVersionUID = 1L;

   private String step;

   private String data;

   private String result;

   private List<StepAttachment> attachments;

   /**
    * Attachment reference of a step, with only id and name; extra JSON keys are tolerated here
    * too.
    */
   @Data
   @Accessors(chain = true)
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class StepAttachment implements Serializable {

      private static final long serialVersionUID = 1L;

      private String id;

      private String name;

   }

}
