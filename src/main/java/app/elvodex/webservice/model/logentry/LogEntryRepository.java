package app.elvodex.webservice.model.logentry;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Spring Data repository for the audit entries of the models.
 */
@Repository
public interface LogEntryRepository extends JpaRepository<LogEntry, Long> {
}
