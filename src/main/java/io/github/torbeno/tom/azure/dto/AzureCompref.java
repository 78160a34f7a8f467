package io.github.torbeno.tom.azure.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/** A call of shared steps (work item {@code ref}); the steps after it nest in it. */
@Data
@Accessors(chain = true)
public class AzureCompref implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer ref;
    private List<AzureStep> step;
    private AzureCompref compref;
}
