package io.github.torbeno.tom.azure.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/** The steps XML of a test case work item: {@code <steps id="0" last="3"><step ..>..</step><compref ..>..</compref></steps>}. */
@Data
@Accessors(chain = true)
public class AzureSteps implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer last;
    private List<AzureStep> step;
    private AzureCompref compref;
}
