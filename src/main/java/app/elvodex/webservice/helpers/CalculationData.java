/*
 * Gathers a Model's data views together with sensitivity results, two cell error maps and a
 * scenario number into one mutable bean. Lombok's @Data generates its getters, setters, equals,
 * hashCode and toString. The full constructor converts the model and each of its segment, area,
 * graph and sensitivity collections through asData, and sorts the variables before converting
 * them.
 */
package app.elvodex.webservice.helpers;

import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.ModelData;
import app.elvodex.webservice.model.area.AreaData;
import app.elvodex.webservice.model.graph.ModelGraphData;
import app.elvodex.webservice.model.segment.SegmentData;
import app.elvodex.webservice.model.sensitivity.SensitivityData;
import app.elvodex.webservice.model.sensitivity.SensitivityResult;
import app.elvodex.webservice.model.variable.VariableData;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static app.elvodex.webservice.helpers.EntityDTOConverter.asData;

@Data
public class CalculationData{

    /**
     * Leaves every list empty, both error maps null and scenarioNumber zero until setters fill
     * them.
     */
    public CalculationData() {
    }

    /**
     * Needs a non-null model, since each model getter is called directly; the error maps and
     * result list are stored as the same references that were passed in.
     */
    public CalculationData(
            final Model model,
            final List<SensitivityResult> sensitivityResults,
            final Map<Long, List<CellError>> formulaErrors,
            final Map<Long, List<CellError>> variableCellErrors,
            final int scenarioNumber
    ) {
        this.model = asData(model);
        this.segments = asData(model.getSegments());
        this.areas = asData(model.getAreas());
        this.graphs = asData(model.getGraphs());
        this.sensitivities = asData(model.getSensitivities());

        // Variables ordered by area, then sub-area, then their own order
        this.variables = asData(model.getVariables().stream().sorted((o1, o2) -> {
            // Area order decides first and sub-area order only within one area: variables in areas
            // of order 1 and 2 sort by area even if their sub-areas say otherwise. When sub-area
            // ids differ, both variables need a sub-area with non-null order, or compareTo throws.
            // Equal keys keep source order, because sorted is stable on this ordered stream.
            if (Objects.equals(o1.getVariableAreaId(), o2.getVariableAreaId())) {
                if (Objects.equals(o1.getVariableSubAreaId(), o2.getVariableSubAreaId())) {
                    return o1.getVariableOrder().compareTo(o2.getVariableOrder());
                } else {
                    return o1.getVariableSubArea().getSubAreaOrder().compareTo(o2.getVariableSubArea().getSubAreaOrder());
                }
            } else {
                return o1.getVariableArea().getAreaOrder().compareTo(o2.getVariableArea().getAreaOrder());
            }
        }).toList());
        this.variableCellErrors = variableCellErrors;
        this.sensitivityResults = sensitivityResults;
        this.formulaErrors = formulaErrors;
        this.scenarioNumber = scenarioNumber;
    }

    private ModelData model;

    private List<SegmentData> segments = new ArrayList<>();

    private List<AreaData> areas = new ArrayList<>();

    private List<ModelGraphData> graphs = new ArrayList<>();

    private List<VariableData> variables = new ArrayList<>();

    private List<SensitivityData> sensitivities = new ArrayList<>();

    private Map<Long, List<CellError>> formulaErrors;

    private Map<Long, List<CellError>> variableCellErrors;

    private List<SensitivityResult> sensitivityResults = new ArrayList<>();

    private int scenarioNumber = 0;
}
