package app.elvodex.webservice.model.variablevalue;

import java.time.LocalDateTime;

/**
 * One value as exchanged with clients. An id of -1 marks a value that is not stored yet.
 */
public record VariableValueData(
        long id,
        Integer period,
        Float value,
        LocalDateTime lastChanged,
        Integer scenarioNumber,
        Long attachedSegmentId,
        Long attachedVariableId,
        String user,
        String sourceFile
) {
}
