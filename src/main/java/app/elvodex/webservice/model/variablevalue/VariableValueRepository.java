/*
 * Spring Data repository for VariableValue rows, giving the standard operations by id plus a JPQL
 * query that returns every value attached to one segment id.
 */
package app.elvodex.webservice.model.variablevalue;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface VariableValueRepository extends JpaRepository<VariableValue, Long> {

	@Query(value = "select vv from VariableValue vv where vv.attachedSegment.id=?1")
	List<VariableValue> findSegmentVariables(long segmentId);

}
