/*
 * Request and response record for a sub-area; the name must be non-empty when validated through
 * @Valid.
 */
package app.elvodex.webservice.model.subarea;

import jakarta.validation.constraints.NotEmpty;

public record SubAreaData(Long id, @NotEmpty String subAreaName, String subAreaDescription, boolean modelledAtSegment,
		Integer subAreaOrder, Long parentAreaId) {

	@NotEmpty
	public String subAreaName() {
		return this.subAreaName;
	}
}
