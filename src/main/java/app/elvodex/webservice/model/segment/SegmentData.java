/*
 * Segment fields for requests and responses; @Valid rejects a null or empty name or currency.
 */
package app.elvodex.webservice.model.segment;

import jakarta.validation.constraints.NotEmpty;

public record SegmentData(
        Long id,
        @NotEmpty String segmentName,
        @NotEmpty String segmentCurrency
) {
}
