package app.elvodex.webservice.helpers;

import java.util.List;

/**
 * Turns entities into their data-side form, one at a time or a whole list in order.
 */
public final class EntityDTOConverter {

    private EntityDTOConverter() {
    }

    public static <T> T asData(DataTransformer<T> entity) {
        return entity.asData();
    }

    public static <T> List<T> asData(List<? extends DataTransformer<T>> entities) {
        return entities.stream().map(DataTransformer::asData).toList();
    }
}
