/*
 * Spring Data repository giving access to stored Variable entities by Long id.
 */
package app.elvodex.webservice.model.variable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VariableRepository extends JpaRepository<Variable, Long> {}
