/*
 * Stores one recorded change as a JPA entity linked many-to-one to a Model, and turns itself into
 * the flat LogEntryData record through asData. Lombok supplies the no-argument constructor JPA
 * needs, an all-arguments constructor, accessors and a builder. The registered LogEntryNotifier
 * receives the JPA lifecycle callbacks for these entities.
 */
package app.elvodex.webservice.model.logentry;

import app.elvodex.webservice.LogEntryNotifier;
import app.elvodex.webservice.helpers.DataTransformer;
import app.elvodex.webservice.model.Model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@EntityListeners(LogEntryNotifier.class)
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
public class LogEntry implements DataTransformer<LogEntryData> {
    /**
     * The database assigns the id from an identity column on insert, so a built or unsaved
     * instance holds 0.
     */
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Id
    private long id;

    @ManyToOne
    private Model attachedModel;
    
    private String action;
    
    private String username;
    private Boolean isModelChange;
    
    /**
     * The column is sized for formula texts of up to 500 characters.
     */
    @Column(length = 500)
    private String fromFormula;
    @Column(length = 500)
    private String toFormula;

    private Float fromValue;
    private Float toValue;
    
    private LocalDateTime changeDate;
    
    private Integer period;
    private Long variableId;

    @Override
    public LogEntryData asData() {
        // The attached model is left out, so the record holds no entity reference. The argument
        // order must match the LogEntryData components.
        return new LogEntryData(
            id,
            action,
            username,
            isModelChange,
            fromFormula,
            toFormula,
            fromValue,
            toValue,
            changeDate,
            period,
            variableId);
    }
}
