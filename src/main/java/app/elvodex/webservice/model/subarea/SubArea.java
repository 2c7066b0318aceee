/*
 * JPA entity for a sub-area that belongs to one Area and carries a name, description, segment flag
 * and display order. asData turns it into its data record. Both constructors go through
 * updateWith, which sets every field except the id. updateWith picks the order by checking whether
 * this sub-area's id is already in the area's list. The copy constructor relies on that path and
 * then restores the original's order.
 */
package app.elvodex.webservice.model.subarea;

import app.elvodex.webservice.helpers.DataTransformer;
import app.elvodex.webservice.helpers.ModelProvider;
import app.elvodex.webservice.model.area.Area;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Objects;
import java.util.OptionalInt;

@Entity
public class SubArea implements DataTransformer<SubAreaData>, ModelProvider {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * Owning side of the link to the parent area; asData and getModelId both dereference it, so it
	 * must be set before either is called.
	 */
	@ManyToOne
	private Area attachedArea;
	private String subAreaName;
	private String subAreaDescription;
	private boolean modelledAtSegment;
	private Integer subAreaOrder;

	public SubArea() {
	}

	public SubArea(SubArea subArea) {
		// The copy's id stays at 0 because updateWith never sets it, so updateWith normally treats
		// the copy as new and appends it; the next line puts back the original's order.
		this(subArea.asData(), subArea.getAttachedArea());
		setSubAreaOrder(subArea.getSubAreaOrder());
	}

	public SubArea(SubAreaData subAreaData, Area area) {
		updateWith(subAreaData, area);
	}

	private int nextSubAreaOrder(Area area) {
		// The highest order in the area plus one, or 1 when the area has no sub-areas; orders 1, 2
		// and 5 give 6.
		OptionalInt max = area.getSubAreas().stream().mapToInt(SubArea::getSubAreaOrder).max();
		return max.orElse(0) + 1;
	}

	@Override
	public SubAreaData asData() {
		return new SubAreaData(id, subAreaName, subAreaDescription, modelledAtSegment, subAreaOrder,
				attachedArea.getId());
	}

	/**
	 * The requested order is kept only for a sub-area already in the area's list, which keeps its
	 * order when none is sent. Any other sub-area is appended after the highest order, so the
	 * client's order is ignored on create.
	 */
	public void updateWith(SubAreaData subAreaData, Area area) {
		setSubAreaName(subAreaData.subAreaName());
		setSubAreaDescription(subAreaData.subAreaDescription());
		setModelledAtSegment(Boolean.TRUE.equals(subAreaData.modelledAtSegment()));
		setAttachedArea(area);
		if (area.getSubAreas().stream().anyMatch(subArea -> subArea.id == this.id)) {
			// A null order from the client keeps the current one, so a stored 3 stays 3 when null
			// is sent.
			setSubAreaOrder(Objects.requireNonNullElse(subAreaData.subAreaOrder(), subAreaOrder));
		} else
			setSubAreaOrder(nextSubAreaOrder(area));
	}

	@Override
	public Long getModelId() {
		return attachedArea.getModelId();
	}

	// Getters and setters

	public long getId() {
		return this.id;
	}

	public Area getAttachedArea() {
		return this.attachedArea;
	}

	public String getSubAreaName() {
		return this.subAreaName;
	}

	public String getSubAreaDescription() {
		return this.subAreaDescription;
	}

	public boolean isModelledAtSegment() {
		return this.modelledAtSegment;
	}

	public Integer getSubAreaOrder() {
		return this.subAreaOrder;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public void setAttachedArea(final Area attachedArea) {
		this.attachedArea = attachedArea;
	}

	public void setSubAreaName(final String subAreaName) {
		this.subAreaName = subAreaName;
	}

	public void setSubAreaDescription(final String subAreaDescription) {
		this.subAreaDescription = subAreaDescription;
	}

	public void setModelledAtSegment(final boolean modelledAtSegment) {
		this.modelledAtSegment = modelledAtSegment;
	}

	public void setSubAreaOrder(final Integer subAreaOrder) {
		this.subAreaOrder = subAreaOrder;
	}
}
