/*
 * Request body that pairs a new segment's data with values for segment-level variables, read by
 * addSegmentWithVariableValues.
 */
package app.elvodex.webservice.model.segment;

import app.elvodex.webservice.model.variablevalue.VariableValueData;

import java.util.List;

public record SegmentWithVariableValues(
        SegmentData segmentData,
        List<VariableValueData> variableValues
) {
}
