/*
 * Stores one numeric value of a variable for a period and scenario, optionally tied to a segment,
 * and converts itself into a VariableValueData record. The unique constraint allows at most one
 * row per variable, period, segment and scenario number. Both asData and getModelId read through
 * attachedVariable, so it must be set before either is called.
 */
package app.elvodex.webservice.model.variablevalue;

import app.elvodex.webservice.helpers.DataTransformer;
import app.elvodex.webservice.helpers.ModelProvider;
import app.elvodex.webservice.model.segment.Segment;
import app.elvodex.webservice.model.variable.Variable;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = { "attached_variable_id", "period","attached_segment_id","scenarioNumber" })})
public class VariableValue implements DataTransformer<VariableValueData>, ModelProvider {

	// The database generates the id and there is no setter, so it is only assigned when the row is
	// persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Setter(AccessLevel.NONE)
	private long id;
	private Integer period;
	private Float value;
	private LocalDateTime lastChanged;
	private Integer scenarioNumber;
	private String editor;
	private String sourceFile;
	@ManyToOne
	private Variable attachedVariable;
	@ManyToOne
	private Segment attachedSegment;

	// Copies the fields from the incoming record and stamps lastChanged with the current time. A
	// null scenarioNumber becomes 0, which keeps the unique constraint meaningful. The segment is
	// left null here.
	public VariableValue(VariableValueData variableData, Variable variable) {
		this.period = variableData.period();
		this.value = variableData.value();
		this.lastChanged = LocalDateTime.now();
		this.scenarioNumber = variableData.scenarioNumber()!= null ? variableData.scenarioNumber() : 0;
		this.attachedVariable = variable;
		this.editor = variableData.user();
		this.sourceFile = variableData.sourceFile();
	}

	// Returns null when no segment is attached, so a value not tied to a segment maps to a null
	// segment id in asData.
	private Long getAttachedSegmentId() {
		if (attachedSegment!=null) return attachedSegment.getId();
		return null;
	}

	@Override
	public VariableValueData asData() {
		return new VariableValueData(this.id, this.period, this.value, this.lastChanged, this.scenarioNumber, getAttachedSegmentId(), getAttachedVariable().getId(), this.editor, this.sourceFile);
	}

	@Override
	public Long getModelId() {
		return getAttachedVariable().getModelId();
	}

}
