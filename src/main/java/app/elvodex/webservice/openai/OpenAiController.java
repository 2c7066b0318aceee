/*
 * Offers two GET endpoints that send one variable of a model, with its direct dependencies and
 * base-scenario values, to a chat service. Each one checks that the variable belongs to the model,
 * loads the BASE scenario CalculationData from the model's XL instance, and serialises it with
 * prepareSingleVariable. Each then passes a two-message conversation, a system instruction
 * followed by the JSON as a user message, to doRequest. They differ in where the system
 * instruction comes from and in whether a function schema is attached.
 */
package app.elvodex.webservice.openai;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import app.elvodex.webservice.helpers.CalculationData;
import app.elvodex.webservice.helpers.exceptions.ResourceException;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.variable.Variable;
import app.elvodex.webservice.xlhandler.SCENARIO;
import app.elvodex.webservice.xlhandler.XLHandleManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.completion.chat.ChatMessageRole;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OpenAiController {

	private static final Logger log = LogManager.getLogger(OpenAiController.class);

	private final XLHandleManager xlHandleManager;
	private final OpenAiServiceImplementation openAiServiceImplementation;

	@Autowired
	public OpenAiController(XLHandleManager xlHandleManager, OpenAiServiceImplementation openAiServiceImplementation) {
		this.xlHandleManager = xlHandleManager;
		this.openAiServiceImplementation = openAiServiceImplementation;
	}

	/**
	 * Rejects with BAD_REQUEST when the variable id resolved to null or when its model id differs
	 * from the path model's id. The role check covers only the model, so this check is what
	 * refuses a variable taken from another model.
	 */
	private static void requireVariableOfModel(Model model, Variable variable) {
		if (variable == null || !Objects.equals(variable.getModelId(), model.getId())) {
			throw new ResourceException(HttpStatus.BAD_REQUEST, "Variable does not belong to the model");
		}
	}

	/**
	 * Requires the READER role on the model. The system message is the caller's prompt, an
	 * unannotated String that Spring MVC binds as an optional request parameter.
	 */
	@Operation(summary = "Review the model using OpenAI", description = "Use this entrypoint to review the model's variable using OPENAI", responses = {
			@ApiResponse(responseCode = "200", description = "Successfull operation"),
			@ApiResponse(responseCode = "400", description = "Invalid request parameters"),
			@ApiResponse(responseCode = "401", description = "Unauthorized access"),
			@ApiResponse(responseCode = "500", description = "Server error") })
	@GetMapping(value = { "/api/model/{modelId}/variable/{variableId}/aiprompt" }, produces = APPLICATION_JSON_VALUE)
	@PreAuthorize("authentication.principal.hasModelRole(#model,'READER')")
	public ResponseEntity<JsonNode> prompt(
			@Parameter(description = "The id of the model to be amended or deleted", in = PATH, required = true) @Schema(type = "Integer", minimum = "1") @PathVariable(value = "modelId") Model model,
			@Parameter(description = "The id of the variable to be amended", in = PATH, required = true) @Schema(type = "Integer", minimum = "1") @PathVariable(value = "variableId") Variable variable,
			@Schema(type = "String") String prompt) {
		// Validation runs before the calculation data is loaded, so a mismatched variable fails
		// without any calculation work.
		requireVariableOfModel(model, variable);
		final CalculationData calculationData = xlHandleManager.getXLInstanceForModel(model)
				.getContent(SCENARIO.BASE);
		ObjectNode returnObject = OpenAIHelperFunctions.prepareSingleVariable(calculationData, model, variable, true);
		// The order matters: the system instruction comes first, then the serialised variable as
		// the user turn.
		ChatMessage systemMessage = new ChatMessage(ChatMessageRole.SYSTEM.value(), prompt);
		ChatMessage firstMsg = new ChatMessage(ChatMessageRole.USER.value(), returnObject.toPrettyString());
		List<ChatMessage> messages = new ArrayList<>();
		messages.add(systemMessage);
		messages.add(firstMsg);
		// No function executor is passed, so a text reply comes back as {"response": ...}.
		return ResponseEntity.ok(OpenAIHelperFunctions.doRequest(openAiServiceImplementation, messages, null, null));
	}

	/**
	 * Sends a fixed reviewing instruction instead of a caller prompt and requests a structured
	 * answer through a function call.
	 */
	@Operation(summary = "Review the model using OpenAI", description = "Use this entrypoint to review the model's variable using OPENAI", responses = {
			@ApiResponse(responseCode = "200", description = "Successfull operation"),
			@ApiResponse(responseCode = "400", description = "Invalid request parameters"),
			@ApiResponse(responseCode = "401", description = "Unauthorized access"),
			@ApiResponse(responseCode = "500", description = "Server error") })
	@GetMapping(value = { "/api/model/{modelId}/variable/{variableId}/review" }, produces = APPLICATION_JSON_VALUE)
	@PreAuthorize("authentication.principal.hasModelRole(#model,'READER')")
	public ResponseEntity<JsonNode> reviewVariable(
			@Parameter(description = "The id of the model to be amended or deleted", in = PATH, required = true) @Schema(type = "Integer", minimum = "1") @PathVariable(value = "modelId") Model model,
			@Parameter(description = "The id of the variable to be amended", in = PATH, required = true) @Schema(type = "Integer", minimum = "1") @PathVariable(value = "variableId") Variable variable) {
		requireVariableOfModel(model, variable);
		final CalculationData calculationData = xlHandleManager.getXLInstanceForModel(model)
				.getContent(SCENARIO.BASE);
		ObjectNode returnObject = OpenAIHelperFunctions.prepareSingleVariable(calculationData, model, variable, true);
		// The instruction names the 'values' and 'value' keys that prepareSingleVariable writes,
		// so renaming those keys there would leave this text pointing at fields that no longer
		// exist.
		String question = "You are a financial analyst reviewing the soundness of a financial model provided in JSON. "
				+ "Comment on the consistency of the forecast using a mathematical approach. "
				+ "Forecasted values are in the field 'values' or 'value' if the variable is a constant";
		ChatMessage systemMessage = new ChatMessage(ChatMessageRole.SYSTEM.value(), question);
		ChatMessage firstMsg = new ChatMessage(ChatMessageRole.USER.value(), returnObject.toPrettyString());
		List<ChatMessage> messages = new ArrayList<>();
		messages.add(systemMessage);
		messages.add(firstMsg);
		// Passing the review function with the name get_review asks for a function call, and its
		// argument JSON is returned directly as the response body.
		return ResponseEntity.ok(OpenAIHelperFunctions.doRequest(openAiServiceImplementation, messages,
				openAiServiceImplementation.getReviewFunction(), "get_review"));
	}
}
