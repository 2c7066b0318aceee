package app.elvodex.webservice.model.sensitivity;

import jakarta.validation.constraints.NotEmpty;

import java.time.LocalDateTime;

/**
 * Sensitivity as exchanged with clients; the periods are calendar years.
 */
public record SensitivityData(
        Long id,
        @NotEmpty String name,
        String description,
        Long variable1Id,
        Long variable2Id,
        Long measurementVariableId,
        Integer variable1Period,
        Integer variable2Period,
        Integer measurementVariablePeriod,
        Integer variable1Steps,
        Integer variable2Steps,
        Float variable1StepSize,
        Float variable2StepSize,
        LocalDateTime lastRun
) {
}
