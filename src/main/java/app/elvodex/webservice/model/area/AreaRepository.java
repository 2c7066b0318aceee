/*
 * Spring Data JPA repository for Area entities with Long ids.
 */
package app.elvodex.webservice.model.area;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AreaRepository extends JpaRepository<Area, Long> {
}
