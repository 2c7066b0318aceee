/*
 * Stores one model variable as a JPA entity and maps it both to spreadsheet cell addresses and to
 * VariableData transfer objects. updateFromVariableData applies incoming VariableData and clears
 * stored values when a type change makes them unusable. The constructors build a variable from
 * data, from another variable, or from a template placed in a new subarea. The range and column
 * methods turn relative period numbers into DataPeriod objects, using the model's historical and
 * projection counts, and pass them to CellValueHelper to get addresses. Transient lists carry
 * computed values that asData hands out together with the stored fields.
 */
package app.elvodex.webservice.model.variable;

import app.elvodex.webservice.helpers.DataPeriod;
import app.elvodex.webservice.helpers.DataTransformer;
import app.elvodex.webservice.helpers.EntityDTOConverter;
import app.elvodex.webservice.helpers.FormulaEvaluator;
import app.elvodex.webservice.helpers.ModelProvider;
import app.elvodex.webservice.helpers.VariableReplacementOccurrence;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.area.Area;
import app.elvodex.webservice.model.segment.Segment;
import app.elvodex.webservice.model.subarea.SubArea;
import app.elvodex.webservice.model.variablevalue.VariableValue;
import app.elvodex.webservice.xlhandler.CellValueHelper;
import app.elvodex.webservice.xlhandler.SCENARIO;
import app.elvodex.webservice.xlhandler.XLInstance;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The unique constraint means a variable name can appear only once within a model, so renaming to
 * a name already used in the same model fails when the change is flushed.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = {"attached_model_id", "variableName"}))
public class Variable implements DataTransformer<VariableData>, ModelProvider {
  public static final String CONSTANT = "constant";
  private static final String SINGLE_RESULT = "single_result";
  // Types in this list use a single value column rather than one column per period;
  // isSingleOrConstantValue, the range methods and manageVariableValues all test membership here.
  public static final List<String> CONSTANT_OR_SINGLE = List.of(CONSTANT, SINGLE_RESULT);

  // Total and sub-total rows keep no stored values, so moving a variable to one of these types
  // empties its value list.
  private static final List<String> NO_VALUE_VARIABLE_TYPES = List.of("sub_total_row", "total_row");

  @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private String variableName;
  private String variableDescription;

  // The formula column is limited to 500 characters, so longer formulas will not fit when
  // persisted.
  @Column(length = 500)
  private String variableFormula;

  private String variableType;
  private Integer variableOrder;
  private Integer variableDepth;
  private boolean variableApplyToHistoricals;
  private String variableFormat;

  @Column(length = 500)
  private String evaluatedVariableFormula;

  @ManyToOne private Area variableArea;

  @ManyToOne private SubArea variableSubArea;

  @ManyToOne private Model attachedModel;

  // Values belong to this variable: saving or deleting the variable cascades to them, and removing
  // a value from this list deletes its row.
  @OneToMany(
      mappedBy = "attachedVariable",
      fetch = FetchType.EAGER,
      cascade = CascadeType.ALL,
      orphanRemoval = true)
  private List<VariableValue> variableValues = new ArrayList<>();

  // Which variables are in this variable? They are other variables of the model, so a remove is
  // not cascaded to them.
  @ManyToMany(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH})
  private List<Variable> variableDependencies = new ArrayList<>();

  @Transient private Long originalId;

  // The transient fields are not persisted and are null or empty after loading; other code fills
  // them, and asData copies them into the transfer object.
  @Transient private List<Object[]> historicalValues;

  @Transient private List<Object[]> projectionValues;

  @Transient private List<Object> singleOrConstantValue = new ArrayList<>();

  // The year-to-date and year-to-go lists are final and have no setters, so callers fill them
  // through the getters.
  @Transient private final List<Object> yearToDateValue = new ArrayList<>();
  @Transient private final List<Object> yearToGoValue = new ArrayList<>();

  @Transient private final List<VariableReplacementOccurrence> replacementOccurrences = new ArrayList<>();

  public Variable() {

  }

  // Copies every persisted field except the id, so the copy is a new, unsaved entity. The area is
  // taken from the source's subarea rather than from its area field, so the source must have a
  // subarea. The dependency and value lists are assigned by reference, not copied.
  public Variable(Variable existingVariable) {
    this.variableName = existingVariable.getVariableName();
    this.variableDescription = existingVariable.getVariableDescription();
    this.variableFormula = existingVariable.getVariableFormula();
    this.variableType = existingVariable.getVariableType();
    this.variableFormat = existingVariable.getVariableFormat();
    this.variableApplyToHistoricals = existingVariable.isVariableApplyToHistoricals();
    this.variableDepth = existingVariable.getVariableDepth();
    this.variableOrder = existingVariable.getVariableOrder();
    this.evaluatedVariableFormula = existingVariable.getEvaluatedVariableFormula();
    this.variableDependencies = existingVariable.getVariableDependencies();
    this.variableValues = existingVariable.getVariableValues();
    this.variableSubArea = existingVariable.getVariableSubArea();
    this.variableArea = variableSubArea.getAttachedArea();
    this.attachedModel = existingVariable.getAttachedModel();
  }

  // The model is set before updateFromVariableData runs. Because the type is still null at that
  // point, manageVariableValues returns without touching values. The order is then set to the
  // model's highest order plus one, which puts the new variable after the existing ones.
  public Variable(VariableData variableData, Model model, Area area, SubArea subArea) {
    attachedModel = model;
    updateFromVariableData(variableData, area, subArea);
    setVariableOrder(model.getMaxVariableOrder() + 1);
  }

  // Starts from a full copy of the template, then replaces the shared lists with fresh empty ones,
  // so changes to this variable's values or dependencies do not affect the template's. The
  // evaluated formula is cleared.
  public Variable(Variable templateVariable, SubArea variableSubArea) {
    this(templateVariable);
    evaluatedVariableFormula = null;
    variableDependencies = new ArrayList<>();
    variableValues = new ArrayList<>();
    // Overwrite the area, subarea and model with those of the target subarea
    this.variableSubArea = variableSubArea;
    this.variableArea = variableSubArea.getAttachedArea();
    this.attachedModel = variableSubArea.getAttachedArea().getAttachedModel();
  }

  /**
   * Update current variable contents to reflect the VariableData provided
   *
   * @param variableData Input VariableData
   */
  public void updateFromVariableData(
      VariableData variableData, final Area area, final SubArea subArea) {
    setVariableFormula(variableData.variableFormula());
    // The formula is evaluated right after the new formula is set but before type, name and the
    // other fields are updated, so the evaluator sees the new formula together with the old
    // remaining fields.
    setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(this));
    // This must run before setVariableType, because it compares the stored old type with the
    // incoming one. For example, changing "constant" to "single_result" keeps the values, while
    // changing from a per-period type to "constant" clears them.
    manageVariableValues(getVariableValues(), getVariableType(), variableData.variableType());
    setVariableType(variableData.variableType());
    setVariableName(variableData.variableName());
    setVariableDescription(variableData.variableDescription());
    setVariableDepth(variableData.variableDepth());
    setVariableApplyToHistoricals(variableData.variableApplyToHistoricals());
    setVariableFormat(variableData.variableFormat());
    setVariableArea(area);
    setVariableSubArea(subArea);
  }

  // A null old type means the variable is new and has nothing to clear. Values are cleared when
  // the new type holds no values, or when the type moves into or out of constant or single result.
  // Clearing the live list lets orphan removal delete the rows.
  private void manageVariableValues(
      List<VariableValue> values, String oldVariableType, String newVariableType) {
    if (oldVariableType == null) {
      return;
    }
    // This check comes first, so a move into a total type clears values whatever the old type was.
    if (NO_VALUE_VARIABLE_TYPES.contains(newVariableType)) {
      values.clear();
      return;
    }
    if (CONSTANT_OR_SINGLE.contains(oldVariableType) && !CONSTANT_OR_SINGLE.contains(newVariableType)) {
      values.clear();
      return;
    }
    if (!CONSTANT_OR_SINGLE.contains(oldVariableType) && CONSTANT_OR_SINGLE.contains(newVariableType)) {
      values.clear();
    }
  }

  /**
   * Generate address range for historical values
   *
   * @return the address as string
   */
  public String generateHistoricalRange(final DataPeriod dataPeriod) {
    String returnRange;
    // Only segmentOffsetFactor is taken from the given period; the range always runs from the
    // first to the last historical period. With 3 historical periods, the range covers periods -3
    // through -1, joined as "start:end".
    if (getAttachedModel().getNbHistoricalPeriod() > 0) {
      DataPeriod startDataPeriod =
          new DataPeriod(
              attachedModel,
              -attachedModel.getNbHistoricalPeriod(),
              dataPeriod.segmentOffsetFactor(),
              isSingleOrConstantValue());
      String startRange = CellValueHelper.generateAddress(this, startDataPeriod);
      DataPeriod endDataPeriod =
          new DataPeriod(attachedModel, -1, dataPeriod.segmentOffsetFactor(), isSingleOrConstantValue());
      String stopRange = CellValueHelper.generateAddress(this, endDataPeriod);
      returnRange = startRange + ":" + stopRange;
    } else {
      // When there are no historical periods, a message string is returned instead of an address,
      // so callers cannot assume the result is a cell range.
      returnRange = "No historical periods";
    }
    return returnRange;
  }

  /**
   * Generate address range for projection values
   *
   * @param dataPeriod the period under consideration
   * @return the address as string
   */
  public String generateProjectionRange(final DataPeriod dataPeriod) {
    String returnRange;
    // The range covers projection periods 0 through count minus one. With 5 projection periods,
    // that is periods 0 to 4.
    if (getAttachedModel().getNbProjectionPeriod() > 0) {
      DataPeriod startDataPeriod =
          new DataPeriod(attachedModel, 0, dataPeriod.segmentOffsetFactor(), isSingleOrConstantValue());
      String startRange = CellValueHelper.generateAddress(this, startDataPeriod);
      DataPeriod endDataPeriod =
          new DataPeriod(
              attachedModel,
              attachedModel.getNbProjectionPeriod() - 1,
              dataPeriod.segmentOffsetFactor(),
              isSingleOrConstantValue());
      String stopRange = CellValueHelper.generateAddress(this, endDataPeriod);
      returnRange = startRange + ":" + stopRange;
    } else {
      returnRange = "No projection periods";
    }
    return returnRange;
  }

  /**
   * Generate address range for all values (historical and projection)
   *
   * @param dataPeriod the period under consideration
   * @return the address as string
   */
  public String generateAllPeriodsRange(final DataPeriod dataPeriod) {
    int backwardsOffset = 0;
    String returnRange;
    // The range depends on projection periods existing. With none, the message is returned even if
    // historical periods exist.
    if (getAttachedModel().getNbProjectionPeriod() > 0) {
      if (getAttachedModel().getNbHistoricalPeriod() > 0) {
        // The start moves back over the historical periods. With 2 historical and 5 projection
        // periods, the range covers periods -2 through 4.
        backwardsOffset = -getAttachedModel().getNbHistoricalPeriod();
      }
      DataPeriod startDataPeriod =
          new DataPeriod(
              attachedModel, backwardsOffset, dataPeriod.segmentOffsetFactor(), isSingleOrConstantValue());
      String startRange = CellValueHelper.generateAddress(this, startDataPeriod);
      DataPeriod endDataPeriod =
          new DataPeriod(
              attachedModel,
              attachedModel.getNbProjectionPeriod() - 1,
              dataPeriod.segmentOffsetFactor(),
              isSingleOrConstantValue());
      String stopRange = CellValueHelper.generateAddress(this, endDataPeriod);
      returnRange = startRange + ":" + stopRange;
    } else {
      returnRange = "No projection periods";
    }
    return returnRange;
  }

  /**
   * Generate address range for the last projection period value
   *
   * @param dataPeriod the actual DataPeriod
   * @return the address as string
   */
  public String generateLastPeriodRange(final DataPeriod dataPeriod) {
    // The last projection period is count minus one, so with 12 projection periods the address is
    // for period 11.
    if (getAttachedModel().getNbProjectionPeriod() > 0) {
      DataPeriod lastPeriod =
          new DataPeriod(
              attachedModel,
              attachedModel.getNbProjectionPeriod() - 1,
              dataPeriod.segmentOffsetFactor(),
              isSingleOrConstantValue());
      return CellValueHelper.generateAddress(this, lastPeriod);
    } else {
      return "No projection periods";
    }
  }

  /**
   * Generate address range for the first projection period value
   *
   * @param dataPeriod the actual DataPeriod
   * @return the address as string
   */
  public String generateFirstPeriodRange(final DataPeriod dataPeriod) {
    // Always period 0, the first projection period, at the given segment offset.
    if (getAttachedModel().getNbProjectionPeriod() > 0) {
      DataPeriod firstPeriod =
          new DataPeriod(attachedModel, 0, dataPeriod.segmentOffsetFactor(), isSingleOrConstantValue());
      return CellValueHelper.generateAddress(this, firstPeriod);
    } else {
      return "No projection periods";
    }
  }

  // Matches on the enum ordinal, so reordering SCENARIO constants changes which stored rows a
  // scenario picks up. The result from Stream.toList cannot be modified.
  public List<VariableValue> getVariableValuesForAScenario(final SCENARIO scenario) {
    return getVariableValues().stream()
        .filter(variableValue -> variableValue.getScenarioNumber() == scenario.ordinal())
        .toList();
  }

  public boolean isSingleOrConstantValue() {
    return CONSTANT_OR_SINGLE.contains(getVariableType());
  }

  // Single-result and constant variables use the model's constant column; all other types start at
  // the first projection column.
  public int getPrimaryColumn() {
    if (isSingleOrConstantValue()) {
      return attachedModel.getConstantColumn();
    } else {
      return attachedModel.getFirstProjectionColumn();
    }
  }

  // Returns this variable's position in the model's variable list, or -1 if no entry has the same
  // id. The search is linear and calls getVariables on each step.
  public int getRow() {
    for (int i = 0; i < getAttachedModel().getVariables().size(); i++) {
      if (getAttachedModel().getVariables().get(i).getId().equals(this.getId())) {
        return i;
      }
    }
    return -1;
  }

  public Long getVariableAreaId() {
    return variableArea.getId();
  }

  public Long getVariableSubAreaId() {
    return variableSubArea.getId();
  }

  public boolean isModelledAtSegment() {
    return variableSubArea.isModelledAtSegment();
  }

  /** add a variable dependency */
  public void addDependency(Variable variable) {
    variableDependencies.add(variable);
  }

  @Override
  public VariableData asData() {
    // The argument order must match the VariableData components. The row comes from getRow, so
    // each conversion scans the model's variables; dependencies are reduced to their ids, and the
    // transient lists are passed through as they are.
    return new VariableData(
        id,
        getVariableName(),
        getVariableDescription(),
        getVariableAreaId(),
        getVariableSubAreaId(),
        getVariableFormula(),
        getVariableType(),
        getRow(),
        getVariableOrder(),
        getVariableDepth(),
        isVariableApplyToHistoricals(),
        getVariableFormat(),
        EntityDTOConverter.asData(getVariableValues()),
        getVariableDependencies().stream().map(Variable::getId).toList(),
        getEvaluatedVariableFormula(),
        getOriginalId(),
        "",
        historicalValues,
        projectionValues,
        isModelledAtSegment(),
        singleOrConstantValue,
        yearToDateValue,
        yearToGoValue);
  }

  public boolean isConstant() {
    return CONSTANT.equals(getVariableType());
  }

  @Override
  public Long getModelId() {
    return getAttachedModel().getId();
  }

  // Equality and hashing use only the id, so two unsaved variables with null ids are equal, and
  // the hash changes once an id is assigned.
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Variable variable) {
      return Objects.equals(variable.getId(), getId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getId());
  }

  /**
   * Get the column number for a specific segment and period
   *
   * @param segmentIndex Index of the segment, -1 when no segment applies
   * @param period Period number (historical < 0, projection >= 0, -500 for the period after the last projection)
   * @return An integer offset of the column
   */
  public int columnOfSegmentAndPeriod(final int segmentIndex, Integer period) {
    // Single and constant variables ignore the requested period and use period 0. This check comes
    // before the YTD check, so a YTD request on a constant also resolves to 0.
    if (isSingleOrConstantValue()) {
      period = 0;
    }
    // YTD_PERIOD is mapped to the index just past the last projection period. With 12 projection
    // periods (indices 0 to 11), YTD becomes 12.
    if (period == XLInstance.YTD_PERIOD) {
      period = getAttachedModel().getNbProjectionPeriod();
    }
    // The segment index is shifted by one, so "no segment" (-1) becomes factor 0 and the first
    // segment (0) becomes factor 1.
    return new DataPeriod(attachedModel, period, segmentIndex + 1, isSingleOrConstantValue()).getColumn();
  }

  /**
   * Get the column number for a specific segment and period
   *
   * @param segment an instance of the segment in question
   * @param period Period number (historical < 0, projection >= 0)
   * @return An integer offset of the column
   */
  public int columnOfSegmentAndPeriod(final Segment segment, final Integer period) {
    int segmentIndex = -1;
    if (segment != null) {
      // indexOf returns -1 for a segment that is not in the model's list, which gives the same
      // column as passing null.
      segmentIndex = getAttachedModel().getSegments().indexOf(segment);
    }
    return columnOfSegmentAndPeriod(segmentIndex, period);
  }

  public boolean isPercentOrKPI() {
    // True when the format equals XLInstance.PERCENT or when the type is "kpi"; either condition
    // alone is enough.
    return this.getVariableFormat().equals(XLInstance.PERCENT) || this.getVariableType().equals("kpi");
  }

  public boolean isTypeTotal() {
    return NO_VALUE_VARIABLE_TYPES.contains(getVariableType());
  }

  public Long getId() {
    return this.id;
  }

  public String getVariableName() {
    return this.variableName;
  }

  public String getVariableDescription() {
    return this.variableDescription;
  }

  public String getVariableFormula() {
    return this.variableFormula;
  }

  public String getVariableType() {
    return this.variableType;
  }

  public Integer getVariableOrder() {
    return this.variableOrder;
  }

  public Integer getVariableDepth() {
    return this.variableDepth;
  }

  public boolean isVariableApplyToHistoricals() {
    return this.variableApplyToHistoricals;
  }

  public String getVariableFormat() {
    return this.variableFormat;
  }

  public String getEvaluatedVariableFormula() {
    return this.evaluatedVariableFormula;
  }

  public Area getVariableArea() {
    return this.variableArea;
  }

  public SubArea getVariableSubArea() {
    return this.variableSubArea;
  }

  public Model getAttachedModel() {
    return this.attachedModel;
  }

  public List<VariableValue> getVariableValues() {
    return this.variableValues;
  }

  public List<Variable> getVariableDependencies() {
    return this.variableDependencies;
  }

  public Long getOriginalId() {
    return this.originalId;
  }

  public List<Object[]> getHistoricalValues() {
    return this.historicalValues;
  }

  public List<Object[]> getProjectionValues() {
    return this.projectionValues;
  }

  public List<Object> getSingleOrConstantValue() {
    return this.singleOrConstantValue;
  }

  public List<Object> getYearToDateValue() {
    return this.yearToDateValue;
  }

  public List<Object> getYearToGoValue() {
    return this.yearToGoValue;
  }

  public List<VariableReplacementOccurrence> getReplacementOccurrences() {
    return this.replacementOccurrences;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public void setVariableName(final String variableName) {
    this.variableName = variableName;
  }

  public void setVariableDescription(final String variableDescription) {
    this.variableDescription = variableDescription;
  }

  public void setVariableFormula(final String variableFormula) {
    this.variableFormula = variableFormula;
  }

  public void setVariableType(final String variableType) {
    this.variableType = variableType;
  }

  public void setVariableOrder(final Integer variableOrder) {
    this.variableOrder = variableOrder;
  }

  public void setVariableDepth(final Integer variableDepth) {
    this.variableDepth = variableDepth;
  }

  public void setVariableApplyToHistoricals(final boolean variableApplyToHistoricals) {
    this.variableApplyToHistoricals = variableApplyToHistoricals;
  }

  public void setVariableFormat(final String variableFormat) {
    this.variableFormat = variableFormat;
  }

  public void setEvaluatedVariableFormula(final String evaluatedVariableFormula) {
    this.evaluatedVariableFormula = evaluatedVariableFormula;
  }

  public void setVariableArea(final Area variableArea) {
    this.variableArea = variableArea;
  }

  public void setVariableSubArea(final SubArea variableSubArea) {
    this.variableSubArea = variableSubArea;
  }

  public void setAttachedModel(final Model attachedModel) {
    this.attachedModel = attachedModel;
  }

  public void setVariableValues(final List<VariableValue> variableValues) {
    this.variableValues = variableValues;
  }

  public void setVariableDependencies(final List<Variable> variableDependencies) {
    this.variableDependencies = variableDependencies;
  }

  public void setOriginalId(final Long originalId) {
    this.originalId = originalId;
  }

  public void setHistoricalValues(final List<Object[]> historicalValues) {
    this.historicalValues = historicalValues;
  }

  public void setProjectionValues(final List<Object[]> projectionValues) {
    this.projectionValues = projectionValues;
  }

  public void setSingleOrConstantValue(final List<Object> singleOrConstantValue) {
    this.singleOrConstantValue = singleOrConstantValue;
  }
}
