/*
 * Stores a user's email, subject and role name for each model, and decides whether the user may
 * act on a model. validateRole combines a role lookup and a lock lookup over the same modelRoles
 * map. asData turns that map into a list sorted by model name.
 */
package app.elvodex.webservice.user;

import app.elvodex.webservice.helpers.DataTransformer;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.ModelData;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.AccessDeniedException;

@Entity
@Table(name = "\"User\"",
		uniqueConstraints = {
			@UniqueConstraint(columnNames = {"user_email"})
		})
public class User implements DataTransformer<UserData> {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(name = "user_email")
	private String email;

	@Column(name = "user_sub")
	private String sub;

	// Values are MODEL_ROLE names, and validateRole and asData parse them with valueOf, so any
	// other string makes those methods throw.
	@ElementCollection
	private final Map<Model, String> modelRoles = new HashMap<>();

	public void setEmail(String email) {
		this.email = email;
	}

	// This is a linear scan that compares by id rather than by Model equality, so a bare id is
	// enough to find the role.
	public String getModelRoleWithModelId(long modelId) {
		return modelRoles.entrySet().stream()
				.filter(entry -> entry.getKey().getId() == modelId)
				.findFirst()
				.map(Map.Entry::getValue)
				.orElse(null); // Returns null if no matching entry is found
	}

	// Returns false when the user has no entry for the model, even if the model itself is locked.
	public boolean getModelIsLocked(long modelId) {
		return modelRoles.entrySet().stream().anyMatch(entry -> entry.getKey().getId() == modelId && entry.getKey().isLocked());
	}

	// The checks run in order: no role denies, a matching role on an unlock request passes even
	// when locked, a locked model allows only READER, and then rank decides. For example, an
	// EDITOR asking for EDITOR on a locked model passes only with isAnUnlockRequest. A READER
	// asking for EDITOR on an unlocked model gets false, not an exception.
	public boolean validateRole(String requiredRole, Long modelId, boolean isAnUnlockRequest) throws AccessDeniedException {
		String userRole = getModelRoleWithModelId(modelId);
		boolean isLocked = getModelIsLocked(modelId);

		if (userRole == null) {
			throw new AccessDeniedException("User does not have access to this model");
		}

		MODEL_ROLE userModelRole = MODEL_ROLE.valueOf(userRole);
		MODEL_ROLE requiredModelRole = MODEL_ROLE.valueOf(requiredRole);

		// If required role matches user role for an unlock request, validate unlocking
		if (isAnUnlockRequest && userModelRole.equals(requiredModelRole)) {
			return true;
		}

		// If the model is locked, only reading is allowed
		if (isLocked && MODEL_ROLE.READER.equals(requiredModelRole)) {
			return true;
		} else if (isLocked && (MODEL_ROLE.EDITOR.equals(requiredModelRole) || MODEL_ROLE.ADMIN.equals(requiredModelRole))) {
			throw new AccessDeniedException("Model is locked for changes. Ask an administrator to unlock the model.");
		}

		// Role priority validation logic
		if (userModelRole.equals(MODEL_ROLE.ADMIN)) {
			return true; // ADMIN can perform all actions
		} else if (MODEL_ROLE.EDITOR.equals(userModelRole)) {
			return MODEL_ROLE.EDITOR.equals(requiredModelRole) || MODEL_ROLE.READER.equals(requiredModelRole);
		} else return MODEL_ROLE.READER.equals(userModelRole) && MODEL_ROLE.READER.equals(requiredModelRole);
	}

	// put replaces any earlier role for the same model, so this also changes an existing role.
	public void addModel(Model model, MODEL_ROLE role) {
		getModelRoles().put(model, role.name());
	}

	public enum MODEL_ROLE {
		ADMIN, EDITOR, READER
	}

	@Override
	public UserData asData() {
		List<SingleModelAccessData> asData = new ArrayList<>();
		modelRoles.forEach((model, access) -> {
			SingleModelAccessData accessData = new SingleModelAccessData(MODEL_ROLE.valueOf(access), model.asData());
			asData.add(accessData);
		});
		asData.sort(Comparator.comparing(SingleModelAccessData::modelData, Comparator.comparing(ModelData::name)));

		return new UserData(
				getId(),
				getEmail(),
				getSub(),
				asData
		);
	}

	public long getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getSub() {
		return sub;
	}

	// Returns the live map, and callers such as the controller add and remove roles through it.
	public Map<Model, String> getModelRoles() {
		return modelRoles;
	}

}
