/*
 * One step collected from a CSV row, holding action, expected result, test data and comments,
 * later copied field by field into a StepMigration.
 */
package io.github.torbeno.tom.testitcsv.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestItCsvStep implements Serializable {
    private String action;
    private String expected;
    private String testData;
    private String comments;
}
