package app.elvodex.webservice.model.variable;

import app.elvodex.webservice.model.variablevalue.VariableValueData;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

/**
 * Variable as exchanged with clients, with its calculated values when they were computed. Index 0
 * of each value list is the model total, followed by one entry per segment.
 */
public record VariableData(
        Long id,
        @NotEmpty String variableName,
        String variableDescription,
        Long variableAreaId,
        Long variableSubAreaId,
        String variableFormula,
        String variableType,
        Integer row,
        Integer variableOrder,
        Integer variableDepth,
        boolean variableApplyToHistoricals,
        String variableFormat,
        List<VariableValueData> variableValues,
        List<Long> variableDependencies,
        String evaluatedVariableFormula,
        Long originalId,
        String variableComment,
        List<Object[]> historicalValues,
        List<Object[]> projectionValues,
        boolean modelledAtSegment,
        List<Object> singleOrConstantValue,
        List<Object> yearToDateValue,
        List<Object> yearToGoValue
) {

    public boolean isSingleEntry() {
        return Variable.CONSTANT_OR_SINGLE.contains(variableType);
    }

    /**
     * The calculated value of a period (negative periods are historical) for segmentIndex, 0 being
     * the total; null when it was not computed or is not a number.
     */
    public Double getValueInPeriod(Integer period, int segmentIndex) {
        Object value = null;
        if (isSingleEntry()) {
            if (singleOrConstantValue != null && segmentIndex < singleOrConstantValue.size()) {
                value = singleOrConstantValue.get(segmentIndex);
            }
        } else {
            List<Object[]> values = period < 0 ? historicalValues : projectionValues;
            if (values != null && segmentIndex < values.size()) {
                Object[] row = values.get(segmentIndex);
                int index = period < 0 ? row.length + period : period;
                if (index >= 0 && index < row.length) {
                    value = row[index];
                }
            }
        }
        return value instanceof Number number ? number.doubleValue() : null;
    }
}
