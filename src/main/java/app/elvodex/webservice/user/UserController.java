/*
 * Exposes REST endpoints that read a user's model roles and that grant or remove roles on a model.
 * The caller is identified by the Principal's name, matched against stored emails. Model endpoints
 * bind the modelId path variable to a Model, and PreAuthorize checks the caller's role on it
 * before the method runs. Changes are saved through EntityService after the user's role map is
 * changed.
 */
package app.elvodex.webservice.user;

import app.elvodex.webservice.EntityService;
import app.elvodex.webservice.helpers.EntityDTOConverter;
import app.elvodex.webservice.helpers.exceptions.ResourceException;
import app.elvodex.webservice.model.Model;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.validation.Valid;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserController {
	private final UserRepository userRepository;
	private final EntityService entityService;

	public UserController(UserRepository userRepository, EntityService entityService) {
		this.userRepository = userRepository;
		this.entityService = entityService;
	}

	@GetMapping("/api/user/models")
	@ResponseBody
	public ResponseEntity<UserData> getModels(Principal principal) {
		// A known email returns its stored roles. An unknown email gets a new unsaved User with
		// only the email, so the response has id 0, no sub and no models, and nothing is written.
		if (principal != null) {
			User user = userRepository.findByEmail(principal.getName());
			ResponseEntity<UserData> myResponseEntity;
			if (user != null) {
				myResponseEntity = ResponseEntity.ok(EntityDTOConverter.asData(user));
			} else {
				User newUser = new User();
				newUser.setEmail(principal.getName());
				myResponseEntity = ResponseEntity.ok(EntityDTOConverter.asData(newUser));
			}
			return myResponseEntity;
		}

		throw new ResourceException(HttpStatus.BAD_REQUEST, "You do not have access to any models yet");
	}

	/**
	 * #model in PreAuthorize refers to the bound Model parameter, so the caller needs READER on
	 * that model.
	 */
	@Operation(summary = "List all users having access to the model",
			responses = {
					@ApiResponse(responseCode = "200", description = "Successfull operation"),
					@ApiResponse(responseCode = "400", description = "Invalid request parameters"),
					@ApiResponse(responseCode = "401", description = "Unauthorized access"),
					@ApiResponse(responseCode = "500", description = "Server error")
			})
	@GetMapping("/api/model/{modelId}/users")
	@PreAuthorize("authentication.principal.hasModelRole(#model,'READER')")
	@ResponseBody
	public ResponseEntity<List<UserAccessData>> getUserModelAccess(@Parameter(description = "The id of the model to be amended or deleted", in = ParameterIn.PATH, required = true)
																   @Schema(type="Integer", minimum = "1") @PathVariable("modelId") Model model,
																   Principal principal
	) {
		if (principal != null) {
			// Each user's role is read back from its map using the same model as the key, then
			// parsed with valueOf.
			ArrayList<User> users = userRepository.findByModel(model);
			return ResponseEntity.ok(
					users.stream().map(user -> new UserAccessData(user.getId(), user.getEmail(), User.MODEL_ROLE.valueOf(user.getModelRoles().get(model))))
							.toList()
			);
		}
		throw new ResourceException(HttpStatus.BAD_REQUEST, "You do not have access to any models yet");
	}

	/**
	 * Grants the role to the user with the given email and creates that user first when none
	 * exists; granting again replaces the earlier role. Only callers with ADMIN on the model reach
	 * this, and the reply is 200 with no body.
	 */
	@PutMapping(value = "/api/model/{modelId}/role/{role}", consumes = "application/json")
	@PreAuthorize("authentication.principal.hasModelRole(#model,'ADMIN')")
	public ResponseEntity<Long> addUserToModel(@Parameter(description = "The id of the model to be amended or deleted", in = ParameterIn.PATH, required = true)
											   @Schema(type="Integer", minimum = "1") @PathVariable("modelId") Model model,
											   @PathVariable("role") User.MODEL_ROLE role,
											   @Valid @RequestBody Email email,
											   Principal principal
	) {
		User existingUser = userRepository.findByEmail(email.value());
		if (existingUser == null) {
			// Create new user
			User newUser = new User();
			newUser.setEmail(email.value());

			// The created entity is used from here on, so the role is added to the stored user.
			existingUser = entityService.create(User.class, newUser);
		}

		existingUser.addModel(model, role);
		entityService.safeUpdate(User.class, existingUser, existingUser);
		return new ResponseEntity<>(HttpStatus.OK);
	}

	/**
	 * A missing user gives 404 before the self-check runs, and only after both checks is the role
	 * removed, so an admin can remove other admins but not themself.
	 */
	@DeleteMapping("/api/model/{modelId}/user/{userId}")
	@PreAuthorize("authentication.principal.hasModelRole(#model,'ADMIN')")
	public ResponseEntity<Void> removeUserModelRole(@Parameter(description = "The id of the model to be amended or deleted", in = ParameterIn.PATH, required = true)
													@Schema(type="Integer", minimum = "1") @PathVariable("modelId") Model model,
													@Parameter(description = "The id of the user to be deleted") @PathVariable Long userId,
													Principal principal
	) {
		User existingUser = userRepository.findById(userId).orElse(null);
		User principalUser = userRepository.findByEmail(principal.getName());
		if (existingUser == null) return ResponseEntity.notFound().build();
		// User inherits Object.equals, so this compares the two loaded instances by identity.
		if (existingUser.equals(principalUser)) {
			throw new ResourceException(HttpStatus.BAD_REQUEST, "You cannot delete yourself from this model, please ask another administrator");
		}

		// Changes the live role map; removing a model the user holds no role on changes nothing,
		// but the user is still saved.
		existingUser.getModelRoles().remove(model);

		entityService.safeUpdate(User.class, existingUser, existingUser);
		return new ResponseEntity<>(HttpStatus.OK);
	}

}
