/*
 * Holds one Alm entity as a type plus a list of named fields, each carrying a list of values,
 * mapped from the JSON keys Fields and Type. Both lookups take the first field whose name matches
 * and return the first non-null value inside it; getSingleField reports absence as an empty
 * Optional, while getRequiredField throws UnsupportedOperationException.
 */
package io.github.torbeno.tom.alm.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.collections4.CollectionUtils;

@Data
@Accessors(chain = true)
public class AlmEntity implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    @JsonProperty(value = "Fields")
    private List<AlmField> fields;

    @JsonProperty(value = "Type")
    private String type;


    public Optional<String> getSingleField(String fieldName) {
        if (CollectionUtils.isEmpty(fields)) {
            return Optional.empty();
        }
        // Only the first field with a matching name is used, so a later duplicate holding values
        // is ignored; a null fieldName throws here once the list is non-empty.
        List<AlmValue> values = fields.stream().filter(field -> fieldName.equals(field.getName()))
            .findFirst().map(AlmField::getValues).orElseGet(ArrayList::new);
        return values.stream().filter(Objects::nonNull).map(AlmValue::getValue).filter(Objects::nonNull).findFirst();
    }

    public String getRequiredField(String fieldName) {
        if (CollectionUtils.isEmpty(fields)) {
            throw new UnsupportedOperationException("Field name cannot be null.");
        }
        List<AlmValue> values = fields.stream().filter(field -> fieldName.equals(field.getName()))
            .findFirst().map(AlmField::getValues).orElseGet(ArrayList::new);
        return values.stream().filter(Objects::nonNull).map(AlmValue::getValue).filter(Objects::nonNull).findFirst()
            .orElseThrow(() -> new UnsupportedOperationException(
                String.format("Can not find required element for field %s", fieldName)
            ));
    }
}
