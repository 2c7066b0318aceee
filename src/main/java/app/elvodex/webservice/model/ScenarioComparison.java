/*
 * Record holding a nested list of VariableData, grouped into inner lists.
 */
package app.elvodex.webservice.model;

import app.elvodex.webservice.model.variable.VariableData;

import java.util.List;

public record ScenarioComparison(List<List<VariableData>> comparisons) {
}
