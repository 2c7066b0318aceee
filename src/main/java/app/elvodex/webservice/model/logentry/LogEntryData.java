/*
 * Immutable copy of a LogEntry's columns without its model link, produced by LogEntry.asData.
 */
package app.elvodex.webservice.model.logentry;

import java.time.LocalDateTime;

public record LogEntryData(
        long id,

        String action,

        String username,
        Boolean isModelChange,

        String fromFormula,
        String toFormula,

        Float fromValue,
        Float toValue,

        LocalDateTime changeDate,

        Integer period,
        Long variableId
) {
}
