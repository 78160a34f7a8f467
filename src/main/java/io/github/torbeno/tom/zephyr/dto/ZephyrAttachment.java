/*
 * Describes one attachment by file id and file name, read from JSON with unknown keys skipped;
 * Lombok supplies the accessors.
 */
package io.github.torbeno.tom.zephyr.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZephyrAttachment implements Serializable {

   private static final long serialVersionUID = 1L;

   private String fileId;

   private String fileName;

}
