/*
 * Spring Data repository of users, looked up by email or by a model on which they hold a role.
 */
package app.elvodex.webservice.user;

import app.elvodex.webservice.model.Model;

import java.util.ArrayList;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, Long> {

	/**
	 * Derived query on email; it gives null when no user has that email.
	 */
	User findByEmail(String email);

	/**
	 * The users holding a role on the model.
	 */
	@Query("select u from User u join u.modelRoles r where key(r) = :model")
	ArrayList<User> findByModel(@Param("model") Model model);
}
