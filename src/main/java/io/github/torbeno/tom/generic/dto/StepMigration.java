/*
 * Step record for migration: its text parts as strings, a shared step id, nested child steps and
 * attachments. The steps list makes it a tree, so one record can stand for a group of steps.
 */
package io.github.torbeno.tom.generic.dto;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class StepMigration implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String keyword;
    private String action;
    private String data;
    private String expected;
    private String description;
    private String comment;
    private String linkedTestCase;
    private Long sharedStepId;
    private List<StepMigration> steps;
    private List<AttachmentMigration> attachments;
}
