/*
 * Request and response form of an area; validation rejects a missing or empty area name.
 */
package app.elvodex.webservice.model.area;

import app.elvodex.webservice.model.subarea.SubAreaData;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

public record AreaData(Long id, @NotEmpty String areaName, String areaDescription, Integer areaOrder, List<SubAreaData> subAreas) {
    @NotEmpty
    @Override
    public String areaName() {
        return areaName;
    }
}
