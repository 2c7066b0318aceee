/*
 * JPA entity for a model's settings and period counts. With cascading deletes it owns its
 * variables, log entries, segments, areas, graphs and sensitivities. It also works out a column
 * layout: a fixed block of 10 leading columns, then one run of period-and-extra-value columns
 * repeated for each segment plus once more. asData copies the entity into a ModelData record and
 * realigns the key parameter periods. getKeyVariablesForModel gathers the variable ids referenced
 * by key parameters, graphs, sensitivities and variables that have scenario values.
 */
package app.elvodex.webservice.model;

import app.elvodex.webservice.helpers.DataTransformer;
import app.elvodex.webservice.helpers.ModelProvider;
import app.elvodex.webservice.model.area.Area;
import app.elvodex.webservice.model.graph.ModelGraph;
import app.elvodex.webservice.model.logentry.LogEntry;
import app.elvodex.webservice.model.segment.Segment;
import app.elvodex.webservice.model.sensitivity.Sensitivity;
import app.elvodex.webservice.model.variable.Variable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.annotations.ColumnDefault;

@Entity
public class Model implements DataTransformer<ModelData>, ModelProvider {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Defaults to -1L rather than null, so a new Model reports -1 until setTemplateId is called.
     */
    Long templateId = -1L;
    private String name;
    private Integer startYear;
    private Integer nbHistoricalPeriod;
    private Integer nbProjectionPeriod;
    private String company;
    private String companyNumber;
    private String currency;
    /**
     * ModelData's validation pattern also allows "template" here.
     */
    private String simpleModel; //empty = detailed, 'property' is for property
    @ColumnDefault("false")
    private boolean locked;
    @ColumnDefault("false")
    private boolean includeYTD;
    @Embedded
    private KeyParam keyParam;

    /**
     * mappedBy makes Variable.attachedModel the owning side, so a variable added here is linked
     * only once its attachedModel is set. Removing it from the list deletes its row through
     * orphanRemoval.
     */
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id ASC")
    private final List<Variable> variables = new ArrayList<>();
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private final List<LogEntry> logEntries = new ArrayList<>();
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id ASC")
    private final List<Segment> segments = new ArrayList<>();
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("areaOrder ASC")
    private final List<Area> areas = new ArrayList<>();
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private final List<ModelGraph> graphs = new ArrayList<>();
    @OneToMany(mappedBy = "attachedModel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private final List<Sensitivity> sensitivities = new ArrayList<>();

    /**
     * Not persisted; this is the fixed count of leading columns before the period data begins.
     */
    @Transient
    private final Integer colBeforeDataStart = 10;
    /**
     * Field initializers run in declaration order, so colBeforeDataStart is already 10 here and
     * this is 9; getArraySize uses it as the metadata width.
     */
    @Transient
    private final Integer constantColumn = colBeforeDataStart - 1;

    /**
     * Leaves startYear, currency and keyParam null and includeYTD false until they are set
     * separately.
     */
    public Model(String modelName, final Integer numberOfHistoricalPeriods, final Integer numberOfProjectionPeriod) {
        this.name = modelName;
        this.setNbHistoricalPeriod(numberOfHistoricalPeriods);
        this.setNbProjectionPeriod(numberOfProjectionPeriod);
    }

    /**
     * Copies neither id, simpleModel nor locked, so id stays null and the identity column assigns
     * one when the entity is first saved.
     */
    public Model(ModelData modelData) {
        this.name = modelData.name();
        this.currency = modelData.currency();
        this.company = modelData.company();
        this.companyNumber = modelData.companyNumber();
        this.nbProjectionPeriod = modelData.nbProjectionPeriod();
        this.nbHistoricalPeriod = modelData.nbHistoricalPeriod();
        this.startYear = modelData.startYear();
        this.keyParam = modelData.keyParam();
        this.includeYTD = modelData.includeYTD();
    }

    /**
     * No-argument constructor that JPA needs to instantiate entities it loads.
     */
    public Model() {

    }

    /**
     * Find the total size of the model , base on the number of time period and segment
     *
     * @return an int
     */
    public Integer getArraySize() {
        // Example: 3 historical and 5 projection periods without YTD give 9 columns per run; with
        // 2 segments that is 9 * 3 = 27, plus 9 gives 36.
        final int metadataSize = getConstantColumn();
        final int dataSize = getNumberOfPeriodsAndValue() * (getSegments().size() + 1);
        return metadataSize + dataSize;
    }

    /**
     * Calculate where to find the last column index of the data
     *
     * @return an int
     */
    public int indexOfLastColumn() {
        // Always equals getArraySize() - 1, since 10 + N - 2 + S * N = 9 + N * (S + 1) - 1. With
        // the numbers above it is 17 + 2 * 9 = 35.
        final int segmentColumnOffset = getNumberOfPeriodsAndValue();
        return getTotalNumberOfColumns(true) + getSegments().size() * segmentColumnOffset;
    }

    /**
     * Find the position of the first column containing projection values for the given model
     *
     * @return an int
     */
    public Integer getFirstProjectionColumn() {
        // Unboxes nbHistoricalPeriod, so it throws NullPointerException if that field was never
        // set; 3 historical periods put the first projection at 13.
        return colBeforeDataStart + nbHistoricalPeriod;
    }

    public int getTotalNumberOfColumns(boolean startingAtZero) {
        // With 9 columns per run this returns 17, and 18 for the one-based form.
        if (startingAtZero) return colBeforeDataStart + getNumberOfPeriodsAndValue() - 2; //For the use with arrays !
        return colBeforeDataStart + getNumberOfPeriodsAndValue() - 1;
    }

    public int getNumberOfPeriodsAndValue() {
        int nbAdditionalValues = 1; // for once off 0 or 1 (reused to find columns for allocated shares)
        if (includeYTD) nbAdditionalValues = 3; // to include YTD column + delta
        // Example: 3 historical and 5 projection periods with YTD give 3 + 5 + 3 = 11.
        return nbHistoricalPeriod + nbProjectionPeriod + nbAdditionalValues;
    }

    public int getNumberOfVariables() {
        return getVariables().size();
    }

    @JsonIgnore
    public Integer getMaxVariableOrder() {
        // Variables with a null order are skipped, and the result is 0 when there are no variables
        // or none has an order.
        return getVariables().stream()
                .map(Variable::getVariableOrder)
                .filter(Objects::nonNull)
                .max(Integer::compareTo)
                .orElse(0);
    }

    @JsonIgnore
    public Optional<Variable> getVariableWithID(long variableId) {
        return getVariables().stream()
                .filter(existingVariable -> existingVariable.getId() == variableId)
                .findFirst();
    }

    @Override
    public ModelData asData() {

        // A fresh KeyParam is built so that the period rewrites below change only the returned
        // snapshot, not the embedded value of this entity.
        KeyParam keyParamCopy = new KeyParam();
        keyParamCopy.copyFromExisting(getKeyParam(), this);

        //If the historical period has been changed, must keep the year values in sync :
        keyParamCopy.setKeyOutput1Period(Sensitivity.asModelYear(getKeyParam() != null ? getKeyParam().getKeyOutput1Period() : null, this));
        keyParamCopy.setKeyOutput2Period(Sensitivity.asModelYear(getKeyParam() != null ? getKeyParam().getKeyOutput2Period() : null, this));
        keyParamCopy.setKeyParam1Period(Sensitivity.asModelYear(getKeyParam() != null ? getKeyParam().getKeyParam1Period() : null, this));
        keyParamCopy.setKeyParam2Period(Sensitivity.asModelYear(getKeyParam() != null ? getKeyParam().getKeyParam2Period() : null, this));
        keyParamCopy.setKeyParam3Period(Sensitivity.asModelYear(getKeyParam() != null ? getKeyParam().getKeyParam3Period() : null, this));
        keyParamCopy.setKeyParam4Period(Sensitivity.asModelYear(getKeyParam() != null ? getKeyParam().getKeyParam4Period() : null, this));

        // The arguments follow the record's component order, so adding a component to ModelData
        // means adding a value at the matching position here.
        return new ModelData(
                id,
                name,
                startYear,
                nbHistoricalPeriod,
                nbProjectionPeriod,
                company,
                companyNumber,
                currency,
                simpleModel,
                locked,
                includeYTD,
                keyParamCopy
        );
    }

    @Override
    public Long getModelId() {
        return getId();
    }

    /**
     * Overwrites the generated identifier directly, because no ordinary id setter exists.
     */
    public void forceModelId(Long modelId) {
        this.id = modelId;
    }

    /**
     * Retrieve a set containing all variableId relevant for cumulative scenarios monitoring
     *
     * @return an Set of Long
     */
    public Set<Long> getKeyVariablesForModel() {
        // A set is used so that an id referenced by several key parameters, graphs or
        // sensitivities is counted once.
        final Set<Long> ids = new HashSet<>();

        //Get all Ids from KeyParams, Graph and Sensitivity
        if (getKeyParam() != null) {
            if (getKeyParam().getKeyOutput1Id() != null) ids.add(getKeyParam().getKeyOutput1Id());
            if (getKeyParam().getKeyOutput2Id() != null) ids.add(getKeyParam().getKeyOutput2Id());
            if (getKeyParam().getKeyParam1Id() != null) ids.add(getKeyParam().getKeyParam1Id());
            if (getKeyParam().getKeyParam2Id() != null) ids.add(getKeyParam().getKeyParam2Id());
            if (getKeyParam().getKeyParam3Id() != null) ids.add(getKeyParam().getKeyParam3Id());
            if (getKeyParam().getKeyParam4Id() != null) ids.add(getKeyParam().getKeyParam4Id());
        }

        getGraphs().forEach(modelGraph -> {
            if (modelGraph.getGraphVariable1Id() != null) ids.add(modelGraph.getGraphVariable1Id());
            if (modelGraph.getGraphVariable2Id() != null) ids.add(modelGraph.getGraphVariable2Id());
            if (modelGraph.getGraphVariable3Id() != null) ids.add(modelGraph.getGraphVariable3Id());
        });

        getSensitivities().forEach(sensitivity -> {
            if (sensitivity.getSensitivityMeasurementVariableId() != null) ids.add(sensitivity.getSensitivityMeasurementVariableId());
            if (sensitivity.getSensitivityVariable1Id() != null) ids.add(sensitivity.getSensitivityVariable1Id());
            if (sensitivity.getSensitivityVariable2Id() != null) ids.add(sensitivity.getSensitivityVariable2Id());
        });

        //Get all Ids for variables
        getVariables()
                .stream()
                .filter(variable ->
                        variable.getVariableValues() != null &&
                                variable
                                        .getVariableValues()
                                        .stream()
                                        .anyMatch(variableValue -> variableValue.getScenarioNumber() > 0)
                )
                .forEach(variable -> ids.add(variable.getId()));

        // Drops negative ids such as the -1 default; id 0 and above are kept.
        return ids.stream().filter(id -> id > -1L).collect(Collectors.toSet());
    }

    public Long getId() {
        return id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getName() {
        return name;
    }

    public Integer getStartYear() {
        return startYear;
    }

    public Integer getNbHistoricalPeriod() {
        return nbHistoricalPeriod;
    }

    public Integer getNbProjectionPeriod() {
        return nbProjectionPeriod;
    }

    public String getCompany() {
        return company;
    }

    public String getCompanyNumber() {
        return companyNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSimpleModel() {
        return simpleModel;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isIncludeYTD() {
        return includeYTD;
    }

    public KeyParam getKeyParam() {
        return keyParam;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public List<LogEntry> getLogEntries() {
        return logEntries;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public List<Area> getAreas() {
        return areas;
    }

    public List<ModelGraph> getGraphs() {
        return graphs;
    }

    public List<Sensitivity> getSensitivities() {
        return sensitivities;
    }

    public Integer getColBeforeDataStart() {
        return colBeforeDataStart;
    }

    public Integer getConstantColumn() {
        return constantColumn;
    }

    public void setTemplateId(final Long templateId) {
        this.templateId = templateId;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setStartYear(final Integer startYear) {
        this.startYear = startYear;
    }

    public void setNbHistoricalPeriod(final Integer nbHistoricalPeriod) {
        this.nbHistoricalPeriod = nbHistoricalPeriod;
    }

    public void setNbProjectionPeriod(final Integer nbProjectionPeriod) {
        this.nbProjectionPeriod = nbProjectionPeriod;
    }

    public void setCompany(final String company) {
        this.company = company;
    }

    public void setCompanyNumber(final String companyNumber) {
        this.companyNumber = companyNumber;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public void setSimpleModel(final String simpleModel) {
        this.simpleModel = simpleModel;
    }

    public void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public void setIncludeYTD(final boolean includeYTD) {
        this.includeYTD = includeYTD;
    }

    public void setKeyParam(final KeyParam keyParam) {
        this.keyParam = keyParam;
    }
}
