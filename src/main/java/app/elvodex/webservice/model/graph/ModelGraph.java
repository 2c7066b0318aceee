package app.elvodex.webservice.model.graph;

import app.elvodex.webservice.helpers.DataTransformer;
import app.elvodex.webservice.helpers.ModelProvider;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.variable.Variable;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A chart of up to three variables of a model. A variable id of -1 marks an empty slot.
 */
@Entity
@NoArgsConstructor
@Getter
@Setter
public class ModelGraph implements DataTransformer<ModelGraphData>, ModelProvider {
    private static final String SECONDARY_AXIS = "secondary";
    private static final String PRIMARY_AXIS = "primary";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Model attachedModel;

    private String graphName;
    private String graphDescription;
    private Long graphVariable1Id = -1L;
    private Long graphVariable2Id = -1L;
    private Long graphVariable3Id = -1L;
    private String graphVariable1Type;
    private String graphVariable2Type;
    private String graphVariable3Type;
    private String graphVariable1Axis;
    private String graphVariable2Axis;
    private String graphVariable3Axis;
    private Boolean graphIncludeHistoricals;

    /**
     * Copies everything but the id.
     */
    public ModelGraph(ModelGraph modelGraph) {
        this(modelGraph.asData(), modelGraph.getAttachedModel());
    }

    public ModelGraph(ModelGraphData modelGraphData, Model model) {
        this.attachedModel = model;
        updateWith(modelGraphData);
    }

    /**
     * Takes every field of the data but its id; a missing variable id empties the slot, a missing
     * axis is the primary one.
     */
    public void updateWith(ModelGraphData data) {
        graphName = data.graphName();
        graphDescription = data.graphDescription();
        graphVariable1Id = data.graphVariable1Id() != null ? data.graphVariable1Id() : -1L;
        graphVariable2Id = data.graphVariable2Id() != null ? data.graphVariable2Id() : -1L;
        graphVariable3Id = data.graphVariable3Id() != null ? data.graphVariable3Id() : -1L;
        graphVariable1Type = data.graphVariable1Type();
        graphVariable2Type = data.graphVariable2Type();
        graphVariable3Type = data.graphVariable3Type();
        graphVariable1Axis = data.graphVariable1Axis() != null ? data.graphVariable1Axis() : PRIMARY_AXIS;
        graphVariable2Axis = data.graphVariable2Axis() != null ? data.graphVariable2Axis() : PRIMARY_AXIS;
        graphVariable3Axis = data.graphVariable3Axis() != null ? data.graphVariable3Axis() : PRIMARY_AXIS;
        graphIncludeHistoricals = data.graphIncludeHistoricals();
    }

    @Override
    public ModelGraphData asData() {
        return new ModelGraphData(id, graphName, graphDescription,
                graphVariable1Id, graphVariable2Id, graphVariable3Id,
                graphVariable1Type, graphVariable2Type, graphVariable3Type,
                graphVariable1Axis, graphVariable2Axis, graphVariable3Axis,
                graphIncludeHistoricals);
    }

    @Override
    public Long getModelId() {
        return attachedModel.getId();
    }

    /**
     * True when one of the variables is drawn on the secondary axis.
     */
    public boolean useTwoAxis() {
        return Stream.of(graphVariable1Axis, graphVariable2Axis, graphVariable3Axis)
                .anyMatch(SECONDARY_AXIS::equalsIgnoreCase);
    }

    /**
     * True when the graph's variables are single or constant values, which are drawn across the
     * segments instead of over the periods.
     */
    public boolean useSegmentAxis() {
        var variables = Stream.of(graphVariable1Id, graphVariable2Id, graphVariable3Id)
                .filter(variableId -> variableId != null && variableId > 0)
                .map(variableId -> attachedModel.getVariableWithID(variableId))
                .flatMap(Optional::stream)
                .toList();
        return !variables.isEmpty() && variables.stream().allMatch(Variable::isSingleOrConstantValue);
    }
}
