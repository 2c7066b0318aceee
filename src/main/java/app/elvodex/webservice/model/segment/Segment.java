/*
 * JPA entity for a named segment with a currency that belongs to one Model. The table allows a
 * segment name only once per model. Both constructors go through updateFrom, which copies the name
 * and currency from a SegmentData and sets the model, while asData goes the other way. The copy
 * constructor gives the controller a snapshot of the old state for its update events.
 */
package app.elvodex.webservice.model.segment;

import app.elvodex.webservice.helpers.DataTransformer;
import app.elvodex.webservice.helpers.ModelProvider;
import app.elvodex.webservice.model.Model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@NoArgsConstructor
@Getter
@Setter
@Table(
        uniqueConstraints=
        @UniqueConstraint(columnNames = {"attached_model_id", "segment_name"}))
public class Segment implements DataTransformer<SegmentData>, ModelProvider {
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Id
    @Setter(AccessLevel.NONE)
    private long id;
    @ManyToOne
    private Model attachedModel;
    @Column(name = "segment_name")
    private String segmentName;
    @Column(name = "segment_currency")
    private String segmentCurrency;

    public Segment(Segment segment) {
        // The copy shares the same Model reference, and its id stays 0 because updateFrom ignores
        // the record's id.
        this(segment.asData(), segment.getAttachedModel());
    }

    public Segment(SegmentData segmentData, Model attachedModel) {
        this.updateFrom(segmentData,attachedModel);
    }

    @Override
    public SegmentData asData() {
        return new SegmentData(id, segmentName, segmentCurrency);
    }

    // The id inside segmentData is ignored, so a request body cannot change which row this entity
    // represents.
    public void updateFrom(SegmentData segmentData, Model model) {
        this.attachedModel = model;
        this.segmentName = segmentData.segmentName();
        this.segmentCurrency = segmentData.segmentCurrency();
    }

    @Override
    public Long getModelId() {
        // Throws NullPointerException when no model is attached.
        return this.attachedModel.getId();
    }
}
