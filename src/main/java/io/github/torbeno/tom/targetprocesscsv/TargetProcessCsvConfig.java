/*
 * Settings for the Target Process CSV migration: which projects to keep, an optional source-id
 * custom field, a default owner and a custom field mapping.
 */
package io.github.torbeno.tom.targetprocesscsv;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
public class TargetProcessCsvConfig implements Serializable {

    /**
     * A null or empty list keeps entries from every project.
     */
    List<Long> projectIds;

    boolean withTargetProcessIdCf;

    String withDefaultOwner;

    Map<String, String> customFields; //Target Process Custom Field, TestOps Custom Field
}
