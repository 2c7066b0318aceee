/*
 * JPA entity holding one sensitivity setup for a model: two input variables, each swept over a
 * number of steps of a given size at one period, and a measurement variable read at its own
 * period. Periods are stored as indices relative to the model's start year but travel in
 * SensitivityData as calendar years. updateWith converts inbound years with fromYear, which also
 * rejects years outside the model, and asData converts them back with asModelYear. The model must
 * be attached before any year is converted.
 */
package app.elvodex.webservice.model.sensitivity;

import app.elvodex.webservice.helpers.DataTransformer;
import app.elvodex.webservice.helpers.ModelProvider;
import app.elvodex.webservice.model.Model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.time.LocalDateTime;

@Entity
public class Sensitivity implements DataTransformer<SensitivityData>, ModelProvider {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning model; its start year and its historical and projection period counts define the
     * valid index range for the three periods.
     */
    @ManyToOne
    private Model attachedModel;

    private String sensitivityName;
    private String sensitivityDescription;
    private Long sensitivityVariable1Id;
    private Long sensitivityVariable2Id;
    private Long sensitivityMeasurementVariableId;
    /**
     * Period fields hold offsets from the model start year, not years; negative values reach into
     * the historical periods.
     */
    private Integer sensitivityVariable1Period;
    private Integer sensitivityVariable2Period;
    private Integer sensitivityMeasurementVariablePeriod;
    private Integer sensitivityVariable1Steps;
    private Integer sensitivityVariable2Steps;
    private Float sensitivityVariable1StepSize;
    private Float sensitivityVariable2StepSize;
    /**
     * Set only through its setter or the copy constructor; updateWith leaves it untouched, so
     * editing a sensitivity keeps its last run time.
     */
    private LocalDateTime sensitivityLastRun;

    /**
     * Copies by converting the source to data and back, then restores id and last run, which
     * updateWith does not carry.
     */
    public Sensitivity(Sensitivity sensitivity) {
        this(sensitivity.asData(), sensitivity.getAttachedModel());
        this.id = sensitivity.id;
        this.sensitivityLastRun = sensitivity.sensitivityLastRun;
    }

    /**
     * Assigns the model first because fromYear reads its start year and period counts for every
     * non-null year.
     */
    public Sensitivity(SensitivityData sensitivityData, Model model) {
        this.attachedModel = model;
        updateWith(sensitivityData);
    }

    // Converts a calendar year into a period index relative to the model's start year
    public static Integer fromYear(Integer year, Model model) {
        if (year == null) {
            return null;
        }
        int yearIndex = year - model.getStartYear();
        // Example with start year 2020, 5 historical and 10 projection periods: 2017 gives -3 and
        // passes since -3 + 5 >= 0; 2031 gives 11 and fails since 11 - 10 > 0, so valid years run
        // from 2015 to 2030 inclusive.
        if (yearIndex + model.getNbHistoricalPeriod() < 0 || yearIndex - model.getNbProjectionPeriod() > 0)
            throw new IllegalArgumentException("Year: " + year + " is outside of the model (" + (model.getStartYear() - model.getNbHistoricalPeriod()) + " - " + (model.getStartYear() + model.getNbProjectionPeriod()) + ")");
        return yearIndex;
    }

    public Sensitivity() {
    }

    @Override
    public SensitivityData asData() {
        // Ids, steps, step sizes and last run pass through as stored; only the three periods are
        // turned back into calendar years.
        return new SensitivityData(
                id,
                sensitivityName,
                sensitivityDescription,
                sensitivityVariable1Id,
                sensitivityVariable2Id,
                sensitivityMeasurementVariableId,
                asModelYear(sensitivityVariable1Period, getAttachedModel()),
                asModelYear(sensitivityVariable2Period, getAttachedModel()),
                asModelYear(sensitivityMeasurementVariablePeriod, getAttachedModel()),
                sensitivityVariable1Steps,
                sensitivityVariable2Steps,
                sensitivityVariable1StepSize,
                sensitivityVariable2StepSize,
                sensitivityLastRun
        );
    }

    // Values beyond the projection range are returned unchanged
    public static Integer asModelYear(Integer indexedPeriod, Model model) {
        // With start year 2020 and 10 projection periods, index 3 becomes 2023 while index 12 is
        // returned as 12; a null index skips this test and becomes null below.
        if (indexedPeriod != null && indexedPeriod > model.getNbProjectionPeriod())
            return indexedPeriod;
        return asModelYear(indexedPeriod, model.getStartYear());
    }

    public static Integer asModelYear(Integer indexedPeriod, Integer startYear) {
        if (indexedPeriod == null) {
            return null;
        }
        return startYear + indexedPeriod;
    }

    @Override
    public Long getModelId() {
        // Dereferences the attached model, so it throws NullPointerException when no model is set.
        return getAttachedModel().getId();
    }

    /**
     * Overwrites every editable field from the data, nulls included, but not id, model or last
     * run. Fields are assigned in order, so when fromYear throws, the name, description and
     * variable ids are already replaced.
     */
    public void updateWith(SensitivityData sensitivityData) {
        this.sensitivityName = sensitivityData.name();
        this.sensitivityDescription = sensitivityData.description();
        this.sensitivityVariable1Id = sensitivityData.variable1Id();
        this.sensitivityVariable2Id = sensitivityData.variable2Id();
        this.sensitivityMeasurementVariableId = sensitivityData.measurementVariableId();
        this.sensitivityVariable1Period = fromYear(sensitivityData.variable1Period(), this.attachedModel);
        this.sensitivityVariable2Period = fromYear(sensitivityData.variable2Period(), this.attachedModel);
        this.sensitivityMeasurementVariablePeriod = fromYear(sensitivityData.measurementVariablePeriod(), this.attachedModel);
        this.sensitivityVariable1Steps = sensitivityData.variable1Steps();
        this.sensitivityVariable2Steps = sensitivityData.variable2Steps();
        this.sensitivityVariable1StepSize = sensitivityData.variable1StepSize();
        this.sensitivityVariable2StepSize = sensitivityData.variable2StepSize();
    }

    public Long getId() {
        return id;
    }

    public Model getAttachedModel() {
        return attachedModel;
    }

    public String getSensitivityName() {
        return sensitivityName;
    }

    public String getSensitivityDescription() {
        return sensitivityDescription;
    }

    public Long getSensitivityVariable1Id() {
        return sensitivityVariable1Id;
    }

    public Long getSensitivityVariable2Id() {
        return sensitivityVariable2Id;
    }

    public Long getSensitivityMeasurementVariableId() {
        return sensitivityMeasurementVariableId;
    }

    public Integer getSensitivityVariable1Period() {
        return sensitivityVariable1Period;
    }

    public Integer getSensitivityVariable2Period() {
        return sensitivityVariable2Period;
    }

    public Integer getSensitivityMeasurementVariablePeriod() {
        return sensitivityMeasurementVariablePeriod;
    }

    public Integer getSensitivityVariable1Steps() {
        return sensitivityVariable1Steps;
    }

    public Integer getSensitivityVariable2Steps() {
        return sensitivityVariable2Steps;
    }

    public Float getSensitivityVariable1StepSize() {
        return sensitivityVariable1StepSize;
    }

    public Float getSensitivityVariable2StepSize() {
        return sensitivityVariable2StepSize;
    }

    public LocalDateTime getSensitivityLastRun() {
        return sensitivityLastRun;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    /**
     * Stored period indices are not converted, so they are then read against the new model's start
     * year.
     */
    public void setAttachedModel(final Model attachedModel) {
        this.attachedModel = attachedModel;
    }

    public void setSensitivityVariable1Id(final Long sensitivityVariable1Id) {
        this.sensitivityVariable1Id = sensitivityVariable1Id;
    }

    public void setSensitivityVariable2Id(final Long sensitivityVariable2Id) {
        this.sensitivityVariable2Id = sensitivityVariable2Id;
    }

    public void setSensitivityMeasurementVariableId(final Long sensitivityMeasurementVariableId) {
        this.sensitivityMeasurementVariableId = sensitivityMeasurementVariableId;
    }

    public void setSensitivityLastRun(final LocalDateTime sensitivityLastRun) {
        this.sensitivityLastRun = sensitivityLastRun;
    }
}
