/*
 * Holds an id, a source file name, an optional clear-all flag and a list of value records.
 */
package app.elvodex.webservice.model.variablevalue;

import java.util.List;

public record ImportVariableValueData(long id,String sourceFile, Boolean clearAllVariableValues, List<VariableValueData> variableValueData) {
}
