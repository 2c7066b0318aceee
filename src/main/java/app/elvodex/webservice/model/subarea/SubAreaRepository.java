/*
 * Spring Data JPA repository for sub-areas keyed by Long id, declaring no extra queries.
 */
package app.elvodex.webservice.model.subarea;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SubAreaRepository extends JpaRepository<SubArea, Long> {

}
