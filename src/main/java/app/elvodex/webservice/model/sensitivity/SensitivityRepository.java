/*
 * Spring Data JPA repository giving CRUD access to Sensitivity rows by Long id.
 */
package app.elvodex.webservice.model.sensitivity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SensitivityRepository extends JpaRepository<Sensitivity, Long> {
}
