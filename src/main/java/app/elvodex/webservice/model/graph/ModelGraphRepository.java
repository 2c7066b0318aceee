/*
 * Spring Data JPA repository for ModelGraph entities keyed by Long ids.
 */
package app.elvodex.webservice.model.graph;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ModelGraphRepository extends JpaRepository<ModelGraph, Long> {

}
