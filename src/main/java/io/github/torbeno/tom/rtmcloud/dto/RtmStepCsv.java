/*
 * Bean for one CSV step row, bound by header name to the "#", "Action", "Input" and "Expected
 * result" columns.
 */
package io.github.torbeno.tom.rtmcloud.dto;

import com.opencsv.bean.CsvBindByName;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Accessors(chain = true)
public class RtmStepCsv implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Binding by name means column order in the file does not matter; only the header text must
     * match.
     */
    @CsvBindByName(column = "#")
    int number;
    @CsvBindByName(column = "Action")
    String action;
    @CsvBindByName(column = "Input")
    String input;
    @CsvBindByName(column = "Expected result")
    String expectedResult;
}
