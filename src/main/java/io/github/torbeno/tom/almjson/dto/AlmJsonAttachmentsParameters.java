/*
 * Carries an attachment's name, ALM id, path and step number, all as strings, with Lombok chained
 * setters and no Jackson annotations.
 */
package io.github.torbeno.tom.almjson.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AlmJsonAttachmentsParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String almId;
    private String path;
    private String stepNumber;
}
