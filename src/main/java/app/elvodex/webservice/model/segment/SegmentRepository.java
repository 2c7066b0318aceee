/*
 * Spring Data JPA repository for Segment entities keyed by Long, with only inherited methods.
 */
package app.elvodex.webservice.model.segment;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SegmentRepository extends JpaRepository<Segment,Long> {
}
