package app.elvodex.webservice.model;

import jakarta.persistence.Embeddable;

import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The model's main outputs and key value drivers: a variable id and a period for each slot. An id
 * of -1 marks an empty slot.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
public class KeyParam {
    private Long keyOutput1Id = -1L;
    private Long keyOutput2Id = -1L;
    private Long keyParam1Id = -1L;
    private Long keyParam2Id = -1L;
    private Long keyParam3Id = -1L;
    private Long keyParam4Id = -1L;
    private Integer keyOutput1Period = 0;
    private Integer keyOutput2Period = 0;
    private Integer keyParam1Period = 0;
    private Integer keyParam2Period = 0;
    private Integer keyParam3Period = 0;
    private Integer keyParam4Period = 0;

    /**
     * Copies every id and period of existing; a null existing copies nothing.
     */
    public void copyFromExisting(KeyParam existing, Model model) {
        if (existing == null) {
            return;
        }
        keyOutput1Id = existing.getKeyOutput1Id();
        keyOutput2Id = existing.getKeyOutput2Id();
        keyParam1Id = existing.getKeyParam1Id();
        keyParam2Id = existing.getKeyParam2Id();
        keyParam3Id = existing.getKeyParam3Id();
        keyParam4Id = existing.getKeyParam4Id();
        keyOutput1Period = existing.getKeyOutput1Period();
        keyOutput2Period = existing.getKeyOutput2Period();
        keyParam1Period = existing.getKeyParam1Period();
        keyParam2Period = existing.getKeyParam2Period();
        keyParam3Period = existing.getKeyParam3Period();
        keyParam4Period = existing.getKeyParam4Period();
    }

    /**
     * Maps each id through idMap, as when a template's variables are copied; an unmapped id
     * becomes -1.
     */
    public void replaceIds(Map<Long, Long> idMap) {
        keyOutput1Id = idMap.getOrDefault(keyOutput1Id, -1L);
        keyOutput2Id = idMap.getOrDefault(keyOutput2Id, -1L);
        keyParam1Id = idMap.getOrDefault(keyParam1Id, -1L);
        keyParam2Id = idMap.getOrDefault(keyParam2Id, -1L);
        keyParam3Id = idMap.getOrDefault(keyParam3Id, -1L);
        keyParam4Id = idMap.getOrDefault(keyParam4Id, -1L);
    }

    /**
     * Empties every slot holding variableId.
     */
    public void deleteVariableFromKeyParam(Long variableId) {
        if (Objects.equals(keyOutput1Id, variableId)) { keyOutput1Id = -1L; keyOutput1Period = 0; }
        if (Objects.equals(keyOutput2Id, variableId)) { keyOutput2Id = -1L; keyOutput2Period = 0; }
        if (Objects.equals(keyParam1Id, variableId)) { keyParam1Id = -1L; keyParam1Period = 0; }
        if (Objects.equals(keyParam2Id, variableId)) { keyParam2Id = -1L; keyParam2Period = 0; }
        if (Objects.equals(keyParam3Id, variableId)) { keyParam3Id = -1L; keyParam3Period = 0; }
        if (Objects.equals(keyParam4Id, variableId)) { keyParam4Id = -1L; keyParam4Period = 0; }
    }
}
