/*
 * Runs two-variable sensitivity grids on a spreadsheet and collects, for each sensitivity, a
 * measured value for each pair of shifted inputs. For each Sensitivity, runSensitivities copies
 * the scenario sheet to one shared sheet name. It reads the current values of the two input
 * variables and the measurement variable from that copy. It then writes shifted inputs into the
 * copy, recomputes, and reads the measurement. The result goes into a SensitivityResult. The copy
 * is removed before the next sensitivity, because every copy takes the same sheet name.
 */
package app.elvodex.webservice.xlhandler;

import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.sensitivity.Sensitivity;
import app.elvodex.webservice.model.sensitivity.SensitivityResult;
import app.elvodex.webservice.model.variable.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static app.elvodex.webservice.xlhandler.VariableEvaluator.AGGREGATION_SEGMENT;

/**
 * The record fields are used read-only; the only mutation happens on the sheets of calcDocument,
 * which gains and loses the temporary sensitivity sheet during each run.
 */
public record SensitivityRunner(CalcDocument calcDocument, List<Sensitivity> sensitivities, SCENARIO scenario, Model model) {
    private static final Logger log = LogManager.getLogger(SensitivityRunner.class);

    /**
     * Every sensitivity copies into this one sheet name, so a copy must be removed before the next
     * sensitivity can create its own.
     */
    final static String SENSITIVITY_SHEET = POICalcDocument.getScenarioSheetName(SCENARIO.SENSITIVITY);

    /**
     * Results keep the order of the sensitivities list. A sensitivity whose run throws is logged
     * and left out of the list, so the list can be shorter than the input.
     */
    public List<SensitivityResult> runSensitivities() {
        List<SensitivityResult> sensitivityResults = new ArrayList<>();
        for (Sensitivity sensitivity : sensitivities) {
            log.info("Running sentivity " + sensitivity.getSensitivityName() + "for scenario  " + scenario);
            Optional<Variable> variable1 = model.getVariableWithID(sensitivity.getSensitivityVariable1Id());
            Optional<Variable> variable2 = model.getVariableWithID(sensitivity.getSensitivityVariable2Id());
            Optional<Variable> measurementVariable = model.getVariableWithID(sensitivity.getSensitivityMeasurementVariableId());
            // All three variables must resolve in the model; otherwise the exception below ends
            // the whole loop, and results already built for earlier sensitivities are not
            // returned.
            if (!variable1.isEmpty() && !variable2.isEmpty() && !measurementVariable.isEmpty()) {
                // A segment-modelled input keeps one original value per segment, with at least one
                // slot. Otherwise only the aggregate value is kept; for example, 4 segments give a
                // length of 4, and 0 segments give a length of 1.
                double[] originalVariable1Value = new double[variable1.get().isModelledAtSegment() ? Math.max(1, model.getSegments().size()) : 1];
                double[] originalVariable2Value = new double[variable2.get().isModelledAtSegment() ? Math.max(1, model.getSegments().size()) : 1];
                // The measurement gets one extra slot because index 0 is the aggregate and
                // segments start at index 1, so 4 segments give a length of 5.
                double[] originalMeasurementValue = new double[measurementVariable.get().isModelledAtSegment() ? Math.max(1, model.getSegments().size() + 1) : 1];
                int column = 0;
                GenericSheet sensitivityGenericSheet = null;
                try {
                    GenericSheet scenarioGenericSheet = calcDocument.getSheet(scenario);
                    // All writes below go to this copy, so the scenario sheet itself keeps its
                    // values.
                    sensitivityGenericSheet = calcDocument.copy(scenarioGenericSheet, SENSITIVITY_SHEET);
                    int numberOfMeasurementSegments = measurementVariable.get().isModelledAtSegment() ? Math.max(1, model.getSegments().size() + 1) : 1;
                    SensitivityResult sensitivityResult = new SensitivityResult(sensitivity.getId(), scenario.ordinal(), sensitivity.getSensitivityVariable1Steps(),
                            sensitivity.getSensitivityVariable2Steps(), numberOfMeasurementSegments);
                    // get current variables values and result values
                    if (variable1.get().isModelledAtSegment() && !model.getSegments().isEmpty()) {
                        for (int k = 0; k < model.getSegments().size(); k++) {
                            // Originals are read without recomputing, taking whatever values the
                            // copied sheet holds for each segment's column in the chosen period.
                            originalVariable1Value[k] = getValueForVariableAtPeriod(variable1.get(),
                                    variable1.get().columnOfSegmentAndPeriod(k,sensitivity.getSensitivityVariable1Period()),
                                    sensitivityGenericSheet, false);
                        }
                    } else {
                        // Also used for a segment-modelled variable when the model has no
                        // segments; it then falls back to the aggregate column, matching the array
                        // length of 1.
                        originalVariable1Value[0] = getValueForVariableAtPeriod(variable1.get(),
                                variable1.get().columnOfSegmentAndPeriod(AGGREGATION_SEGMENT, sensitivity.getSensitivityVariable1Period()),
                                sensitivityGenericSheet, false);
                    }
                    if (variable2.get().isModelledAtSegment() && !model.getSegments().isEmpty()) {
                        for (int k = 0; k < model.getSegments().size(); k++) {
                            originalVariable2Value[k] = getValueForVariableAtPeriod(variable2.get(),
                                    variable2.get().columnOfSegmentAndPeriod(k, sensitivity.getSensitivityVariable2Period()),
                                    sensitivityGenericSheet, false);
                        }
                    } else {
                        originalVariable2Value[0] = getValueForVariableAtPeriod(variable2.get(),
                                variable2.get().columnOfSegmentAndPeriod(AGGREGATION_SEGMENT, sensitivity.getSensitivityVariable2Period()),
                                sensitivityGenericSheet, false);
                    }
                    if (measurementVariable.get().isModelledAtSegment() && !model.getSegments().isEmpty()) {
                        for (int k = 0; k <= model.getSegments().size(); k++) {
                            // Index 0 holds the aggregation segment (-1), the segments follow from index 1 onward.
                            int segmentIndex = k - 1;
                            originalMeasurementValue[k] = getValueForVariableAtPeriod(measurementVariable.get(),
                                    measurementVariable.get().columnOfSegmentAndPeriod(segmentIndex, sensitivity.getSensitivityMeasurementVariablePeriod()),
                                    sensitivityGenericSheet, false);
                        }
                    } else {
                        originalMeasurementValue[0] = getValueForVariableAtPeriod(measurementVariable.get(),
                                measurementVariable.get().columnOfSegmentAndPeriod(AGGREGATION_SEGMENT, sensitivity.getSensitivityMeasurementVariablePeriod()),
                                sensitivityGenericSheet, false);
                    }

                    // Integer halving centres the grid on the original value. For example, 5 steps
                    // give offset 2, so with step size 0.1 the shifts are -0.2, -0.1, 0, 0.1 and
                    // 0.2; an even count such as 4 gives -0.2 to 0.1.
                    int variable1Offset = sensitivity.getSensitivityVariable1Steps() / 2;
                    int variable2Offset = sensitivity.getSensitivityVariable2Steps() / 2;
                    // The whole grid of steps1 × steps2 recalculations is repeated once for each
                    // measurement segment, and each pass reads only the measurement of segment h.
                    for (int h = 0; h < numberOfMeasurementSegments; h++) {
                        log.debug("Original value: {} from column: {} from row: {} ", originalMeasurementValue[h], column, measurementVariable.get().getRow());
                        for (int i = 0; i < sensitivity.getSensitivityVariable1Steps(); i++) {
                            // For a segment-modelled input, only the shift itself is stored as the
                            // axis value, because each segment has its own base; an aggregate
                            // input stores the absolute value, original plus shift.
                            double variable1Value = ((i - variable1Offset) * sensitivity.getSensitivityVariable1StepSize());
                            if (!variable1.get().isModelledAtSegment() || model.getSegments().isEmpty()) {
                                variable1Value = originalVariable1Value[0] + ((i - variable1Offset) * sensitivity.getSensitivityVariable1StepSize());
                            }
                            sensitivityResult.setVariable1Values(i, variable1Value);
                            // A fresh list per grid cell, so each recalculation sets exactly both
                            // inputs for this (i, j) pair.
                            for (int j = 0; j < sensitivity.getSensitivityVariable2Steps(); j++) {
                                List<GenericSheet.CellValue> cellsToBeUpdated = new ArrayList<>();
                                double variable2Value = ((j - variable2Offset) * sensitivity.getSensitivityVariable2StepSize());
                                if (!variable2.get().isModelledAtSegment() || model.getSegments().isEmpty()) {
                                    variable2Value = originalVariable2Value[0] + ((j - variable2Offset) * sensitivity.getSensitivityVariable2StepSize());
                                }
                                if (i == 0) {
                                    // Save the values of variable2 only need to be saved once
                                    sensitivityResult.setVariable2Values(j, variable2Value);
                                }
                                // Each segment is shifted from its own original value by the same
                                // amount. This reuses variable1Value only for writing cells; the
                                // axis value was already stored above.
                                if (variable1.get().isModelledAtSegment() && !model.getSegments().isEmpty()) {
                                    for (int k = 0; k < model.getSegments().size(); k++) {
                                        variable1Value = originalVariable1Value[k] + ((i - variable1Offset) * sensitivity.getSensitivityVariable1StepSize());
                                        cellsToBeUpdated.add(new GenericSheet.CellValue(variable1Value, variable1.get().
                                                columnOfSegmentAndPeriod(k, sensitivity.getSensitivityVariable1Period()), variable1.get().getRow()));
                                    }
                                } else {
                                    cellsToBeUpdated.add(new GenericSheet.CellValue(variable1Value, variable1.get().columnOfSegmentAndPeriod(AGGREGATION_SEGMENT,
                                            sensitivity.getSensitivityVariable1Period()), variable1.get().getRow()));
                                }
                                if (variable2.get().isModelledAtSegment() && !model.getSegments().isEmpty()) {
                                    for (int k = 0; k < model.getSegments().size(); k++) {
                                        variable2Value = originalVariable2Value[k] + ((j - variable2Offset) * sensitivity.getSensitivityVariable2StepSize());
                                        cellsToBeUpdated.add(new GenericSheet.CellValue(variable2Value, variable2.get().
                                                columnOfSegmentAndPeriod(k, sensitivity.getSensitivityVariable2Period()), variable2.get().getRow()));
                                    }
                                } else {
                                    cellsToBeUpdated.add(new GenericSheet.CellValue(variable2Value, variable2.get().columnOfSegmentAndPeriod(AGGREGATION_SEGMENT,
                                            sensitivity.getSensitivityVariable2Period()), variable2.get().getRow()));
                                }

                                GenericSheet.CellValue[] cellsToBeUpdatedArray = new GenericSheet.CellValue[cellsToBeUpdated.size()];
                                cellsToBeUpdatedArray = cellsToBeUpdated.toArray(cellsToBeUpdatedArray);
                                // Values are written first, and then only the touched cells are
                                // recomputed. The measurement cell is computed separately below.
                                sensitivityGenericSheet.setCellValues(cellsToBeUpdatedArray);
                                sensitivityGenericSheet.computeCellValues(cellsToBeUpdatedArray);

                                // Store run result
                                double measuredValue = getValueForVariableAtPeriod(measurementVariable.get(),
                                        measurementVariable.get().columnOfSegmentAndPeriod(h - 1, sensitivity.getSensitivityMeasurementVariablePeriod()),
                                        sensitivityGenericSheet, true);
                                // h - 1 maps result index 0 to AGGREGATION_SEGMENT (-1) and index
                                // k to segment k - 1. When the measurement is not
                                // segment-modelled, h is only 0, so the aggregate column is read.
                                sensitivityResult.setMyResultArray(h, i, j, measuredValue);
                            }
                        }
                    }
                    // If no errors have occurred we will set the sensitivity as valid
                    sensitivityResult.setValid(true);
                    // Reached only when every grid cell ran without an exception, so only valid
                    // results are ever added.
                    sensitivityResults.add(sensitivityResult);
                    // Removes the copy after a successful run; the catch branch does the same for
                    // a failed one, so the shared name is free again.
                    calcDocument.remove(sensitivityGenericSheet);
                } catch (Exception e) {
                    log.error("Error when running sensitivity", e);
                    // The copy is dropped, so the next sensitivity can copy to the same name.
                    if (sensitivityGenericSheet != null) {
                        calcDocument.remove(sensitivityGenericSheet);
                    }
                }

            } else {
                throw new IllegalArgumentException("One of the variables is not set");
            }
        }
        return sensitivityResults;
    }

    /**
     * When computeCell is true, the single cell at the variable's row and the given column is
     * recalculated before the read; otherwise the currently stored value is returned.
     */
    private double getValueForVariableAtPeriod(Variable variable, int column, GenericSheet genericSheet, boolean computeCell) {
        if (computeCell) {
            genericSheet.computeCell(column, variable.getRow());
        }
        return genericSheet.getValueWithoutRecalculation(column, variable.getRow());
    }
}
