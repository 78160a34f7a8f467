/*
 * Polymorphic scenario step: Jackson reads the type property to choose the subclass, and a type
 * that is absent or not listed falls back to UnknownStep instead of failing.
 */
package io.github.torbeno.tom.testops.dto.scenario;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type",
        defaultImpl = UnknownStep.class
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = BodyStep.class, name = "body"),
        @JsonSubTypes.Type(value = ExpectedBodyStep.class, name = "expectedBody"),
        @JsonSubTypes.Type(value = AttachmentStep.class, name = "attachment"),
        @JsonSubTypes.Type(value = SharedStepStep.class, name = "sharedStep")
})
public interface ScenarioStep extends Serializable {
}
