/*
 * JPA entity for a named, ordered area inside a model, owning its sub-areas through a cascading
 * one-to-many list sorted by subAreaOrder. An area is built from request data, where its order is
 * set to one past the model's current area count, or field by field, or copied as a snapshot that
 * serves as the old version in change events. asData turns the entity and its sub-areas into an
 * AreaData record. updateFrom applies request data by changing only the name and description.
 */
package app.elvodex.webservice.model.area;

import app.elvodex.webservice.helpers.DataTransformer;
import app.elvodex.webservice.helpers.EntityDTOConverter;
import app.elvodex.webservice.helpers.ModelProvider;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.subarea.SubArea;
import app.elvodex.webservice.model.subarea.SubAreaData;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.ArrayList;
import java.util.List;

/**
 * Area names must be unique within one model, enforced by a database constraint on the model id
 * and name columns.
 */
@Entity
@Table(uniqueConstraints = {@UniqueConstraint(columnNames = {"attached_model_id", "area_name"})})
public class Area implements DataTransformer<AreaData>, ModelProvider {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    @ManyToOne private Model attachedModel;

    @Column(name = "area_name") private String areaName;

    @Column(name = "area_description") private String areaDescription;

    @Column(name = "area_order") private Integer areaOrder;

    // ALL cascades persist and remove from the area to its sub-areas, and orphanRemoval deletes a
    // sub-area once it is taken out of this list.
    @OneToMany(mappedBy = "attachedArea", fetch = FetchType.LAZY,
            cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("subAreaOrder ASC")
    private List<SubArea> subAreas = new ArrayList<>();

    // Must run before the new area is added to model.getAreas(): with three existing areas the
    // size is 3 and the new area gets order 4. Any order in the request data is ignored.
    public Area(AreaData areaData, Model model) {
        updateFrom(areaData);
        this.attachedModel = model;
        this.setAreaOrder(model.getAreas().size() + 1);
    }

    public Area(Model attachedModel, String areaName, String description, Integer order) {
        this.attachedModel = attachedModel;
        this.areaName = areaName;
        this.areaDescription = description;
        this.areaOrder = order;
    }

    // Snapshot used as an event's old version; it holds the same sub-area list object rather than
    // a copy, and its id stays at the default.
    public Area(Area existingArea) {
        this.attachedModel = existingArea.getAttachedModel();
        this.areaName = existingArea.getAreaName();
        this.areaDescription = existingArea.getAreaDescription();
        this.areaOrder = existingArea.getAreaOrder();
        this.subAreas = existingArea.getSubAreas();
    }

    @Override
    public AreaData asData() {
        List<SubAreaData> subAreaData = EntityDTOConverter.asData(this.subAreas);
        return new AreaData(this.id, this.areaName, this.areaDescription, this.areaOrder, subAreaData);
    }

    @Override
    public Long getModelId() {
        return this.attachedModel.getId();
    }

    // Id, order and sub-areas in the data are not applied, so order changes only through the
    // setters.
    public void updateFrom(AreaData areaData) {
        this.areaName = areaData.areaName();
        this.areaDescription = areaData.areaDescription();
    }

    public long getId() {
        return this.id;
    }

    public Model getAttachedModel() {
        return this.attachedModel;
    }

    public String getAreaName() {
        return this.areaName;
    }

    public String getAreaDescription() {
        return this.areaDescription;
    }

    public Integer getAreaOrder() {
        return this.areaOrder;
    }

    public List<SubArea> getSubAreas() {
        return this.subAreas;
    }

    public Area() {
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setAttachedModel(final Model attachedModel) {
        this.attachedModel = attachedModel;
    }

    public void setAreaName(final String areaName) {
        this.areaName = areaName;
    }

    public void setAreaDescription(final String areaDescription) {
        this.areaDescription = areaDescription;
    }

    public void setAreaOrder(final Integer areaOrder) {
        this.areaOrder = areaOrder;
    }
}
