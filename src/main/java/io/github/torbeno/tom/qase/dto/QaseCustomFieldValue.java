/*
 * Holds one option of a custom field as its numeric id and title; unknown properties are skipped.
 */
package io.github.torbeno.tom.qase.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class QaseCustomFieldValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String title;
}
