/*
 * Carries a graph's fields: a name, a description, an option to include historicals, and up to
 * three variables, each with an id, type and axis. Under Bean Validation, graphName must be
 * non-null and non-empty. The id fields use boxed Long, so they can be null.
 */
package app.elvodex.webservice.model.graph;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

public record ModelGraphData(
        Long graphId,
        @NotNull
        @NotEmpty
        String graphName,
        String graphDescription,
        Long graphVariable1Id,
        Long graphVariable2Id,
        Long graphVariable3Id,
        String graphVariable1Type,
        String graphVariable2Type,
        String graphVariable3Type,
        String graphVariable1Axis,
        String graphVariable2Axis,
        String graphVariable3Axis,
        Boolean graphIncludeHistoricals) {
}
