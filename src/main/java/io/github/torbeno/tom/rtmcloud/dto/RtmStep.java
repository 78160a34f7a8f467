/*
 * Serializable step holding a group flag and its list of cell strings, with Lombok accessors whose
 * setters return the object for chaining.
 */
package io.github.torbeno.tom.rtmcloud.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Accessors(chain = true)
public class RtmStep implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Keeps the JSON key "isGroup"; otherwise Jackson would read Lombok's isGroup() getter as
     * "group".
     */
    @JsonProperty("isGroup")
    boolean isGroup;
    List<String> cells;
}
