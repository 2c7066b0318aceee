/*
 * Spring Data JPA repository for Model entities keyed by Long id.
 */
package app.elvodex.webservice.model;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ModelRepository extends JpaRepository<Model, Long> {}
