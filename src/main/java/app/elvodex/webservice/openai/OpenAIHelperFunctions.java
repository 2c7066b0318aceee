/*
 * Turns a model's calculated variables into JSON for a chat request and runs that request.
 * prepareSingleVariable reads CalculationData and writes the chosen variable, and optionally its
 * direct dependencies, with constant or per-year values and per-segment breakdowns. Every number
 * passes through getDoubleFromObject, which rounds it and maps unusable input to null so that
 * entry is dropped. doRequest sends the message list, appends the reply to that same list, and
 * returns either function-call arguments or wrapped text.
 */
package app.elvodex.webservice.openai;

import app.elvodex.webservice.helpers.CalculationData;
import app.elvodex.webservice.helpers.exceptions.ResourceException;
import app.elvodex.webservice.model.Model;
import app.elvodex.webservice.model.segment.Segment;
import app.elvodex.webservice.model.variable.Variable;
import app.elvodex.webservice.model.variable.VariableData;
import app.elvodex.webservice.xlhandler.XLInstance;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatCompletionResult;
import com.theokanning.openai.completion.chat.ChatFunctionCall;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.service.FunctionExecutor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.DateUtil;
import org.springframework.http.HttpStatus;

public class OpenAIHelperFunctions {

	private static final Logger log = LogManager.getLogger(OpenAIHelperFunctions.class);

	/**
	 * Produces {model, variable, dependencies}. The 'variable' key is set only if the requested id
	 * occurs in calculationData, and 'dependencies' appears only when at least one dependency
	 * matched. Only direct dependencies are searched, not their own dependencies.
	 */
	public static ObjectNode prepareSingleVariable(CalculationData calculationData, Model model, Variable variable,
			boolean includeDependencies) {
		ObjectMapper objectMapper = new ObjectMapper();
		// Create structure for named variable
		ObjectNode rootNode = objectMapper.createObjectNode();
		ObjectNode modelNode = objectMapper.createObjectNode();
		modelNode.put("company", model.getCompany());
		modelNode.put("currency", model.getCurrency());
		modelNode.put("name", model.getName());
		modelNode.put("nbHistoricalPeriod", model.getNbHistoricalPeriod());
		modelNode.put("nbProjectionPeriod", model.getNbProjectionPeriod());
		rootNode.set("model", modelNode);
		ArrayNode variableDependenciesArray = objectMapper.createArrayNode();
		// Keeps the requested variable and, when includeDependencies is true, any entry whose id
		// is listed among its dependencies. Every other variable in the calculation data is
		// skipped.
		calculationData.getVariables().stream().filter(v -> {
			boolean currentVariable = Objects.equals(v.id(), variable.getId());
			boolean isDependency = variable.getVariableDependencies().stream()
					.anyMatch(dep -> Objects.equals(dep.getId(), v.id()));
			return (currentVariable || (includeDependencies && isDependency));
		}).forEach(v -> {
			ObjectNode variableNode = objectMapper.createObjectNode();
			variableNode.put("variableName", v.variableName());
			variableNode.put("variableId", v.id());
			variableNode.put("formula", v.variableFormula());
			if (v.isSingleEntry()) {
				// Entry 0 of singleOrConstantValue supplies 'value'. If it cannot be converted,
				// neither a value nor segment values are written for this entry.
				Double constantValue = getDoubleFromObject(v.singleOrConstantValue().get(0), v);
				if (Objects.nonNull(constantValue)) {
					variableNode.put("value", constantValue);
					// The segment test reads the requested variable's flag, and it applies to
					// every emitted entry, dependencies included.
					if (variable.isModelledAtSegment()) {
						// substitute with check if isSegment value
						if (v.singleOrConstantValue().size() == model.getSegments().size() + 1) {
							ArrayNode jsonArray = objectMapper.createArrayNode();
							int i = 1;
							for (Segment seg : model.getSegments()) {
								ObjectNode segmentVariableValue = objectMapper.createObjectNode();
								Double value = getDoubleFromObject(v.singleOrConstantValue().get(i), v);
								// A segment whose value cannot be converted is left out, so this
								// array can be shorter than the segment list.
								if (Objects.nonNull(value)) {
									segmentVariableValue.put("segmentName", seg.getSegmentName());
									segmentVariableValue.put("value", value);
									jsonArray.add(segmentVariableValue);
								}
								i++;
							}
							variableNode.set("segmentValues", jsonArray);
						}
					}
				}
			} else {
				ArrayNode valuesArray = objectMapper.createArrayNode();
				// Writes one {year: value} object per projection period from row 0 of
				// projectionValues, with keys counted from the start year. For example, start year
				// Y with 3 periods gives Y, Y+1 and Y+2. Each row must hold at least
				// nbProjectionPeriod entries.
				for (int i = 0; i < model.getNbProjectionPeriod(); i++) {
					ObjectNode valueNode = objectMapper.createObjectNode();
					Double value = getDoubleFromObject(v.projectionValues().get(0)[i], v);
					if (Objects.nonNull(value)) {
						valueNode.put(String.valueOf(model.getStartYear() + i), value.doubleValue());
						valuesArray.add(valueNode);
					}
				}
				variableNode.set("values", valuesArray);
				if (variable.isModelledAtSegment()) {
					// substitute with check if isSegment value
					if (v.projectionValues().size() == model.getSegments().size() + 1) {
						ArrayNode segmentArray = objectMapper.createArrayNode();
						int i = 1;
						for (Segment seg: model.getSegments()) {
							ObjectNode segmentNode = objectMapper.createObjectNode();
							segmentNode.put("segmentName", seg.getSegmentName());
							ArrayNode segmentValuesArray = objectMapper.createArrayNode();
							// A segment node is added even when none of its values convert,
							// leaving an empty 'values' array.
							for (int j = 0; j < model.getNbProjectionPeriod(); j++) {
								ObjectNode valueNode = objectMapper.createObjectNode();
								Double value = getDoubleFromObject(v.projectionValues().get(i)[j], v);
								if (Objects.nonNull(value)) {
									valueNode.put(String.valueOf(model.getStartYear() + j), value.doubleValue());
									segmentValuesArray.add(valueNode);
								}
							}
							segmentNode.set("values", segmentValuesArray);
							segmentArray.add(segmentNode);
							i++;
						}
						variableNode.set("segmentValues", segmentArray);
					}
				}
			}
			// Only the requested variable lands under 'variable'. Every other entry that passed
			// the filter is a dependency.
			if (Objects.equals(v.id(), variable.getId())) {
				rootNode.set("variable", variableNode);
			} else {
				variableDependenciesArray.add(variableNode);
			}
		});
		if (!variableDependenciesArray.isEmpty()) {
			rootNode.set("dependencies", variableDependenciesArray);
		}
		return rootNode;
	}

	/**
	 * Accepts BigDecimal, Integer, Float or Double and rounds half-up to 4 decimals for the
	 * percent format, otherwise to 1. For example, 0.123456 as percent gives 0.1235, and 12.35 in
	 * any other format gives 12.4. Null input, a null format, or any other type returns null,
	 * because requireNonNull, equalsIgnoreCase or the final Double cast throws and the exception
	 * is caught.
	 */
	public static Double getDoubleFromObject(Object valueObject, VariableData variableData) {
		try {
			Objects.requireNonNull(valueObject);
			int scale = 1;
			if (variableData.variableFormat().equalsIgnoreCase(XLInstance.PERCENT)) {
				scale = 4;
			}
			BigDecimal returnValue;
			if (valueObject instanceof BigDecimal) {
				returnValue = (BigDecimal) valueObject;
			} else if (valueObject instanceof Integer) {
				returnValue = BigDecimal.valueOf(((Integer) valueObject).doubleValue());
			} else if (valueObject instanceof Float) {
				returnValue = BigDecimal.valueOf(((Float) valueObject).doubleValue());
			} else {
				// Any type not matched above reaches this cast, and a non-Double throws the
				// ClassCastException handled below.
				returnValue = BigDecimal.valueOf(((Double) valueObject).doubleValue());
			}
			returnValue = returnValue
					.setScale(scale, RoundingMode.HALF_UP);
			return returnValue.doubleValue();
		} catch (ClassCastException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Returns a single space when the value cannot be converted. For the date format, the number,
	 * already rounded to one decimal, is read as an Excel serial date through POI and printed as
	 * yyyy-MM-dd. Otherwise percent values are scaled by 100 with a % suffix, negatives go in
	 * parentheses, and the result is rounded to one decimal. For example, -0.125 as percent
	 * becomes -12.5 and is printed as (12.5)%.
	 */
	public static String getFormattedValueAsString(Object valueObject, VariableData variableData) {
		Double value = getDoubleFromObject(valueObject, variableData);
		String suffix = "";
		String prefix = "";
		String returnString = " ";
		if (value == null) {
			return returnString;
		}
		if (variableData.variableFormat().equalsIgnoreCase("date")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date date = DateUtil.getJavaDate(value);
			return simpleDateFormat.format(date);
		}
		if (variableData.variableFormat().equalsIgnoreCase(XLInstance.PERCENT)) {
			value *= 100;
			suffix = "%";
		}
		// The parenthesis is added around any existing suffix, so a percent value ends with ")%".
		if (value < 0) {
			value = Math.abs(value);
			prefix = "(";
			suffix = ")" + suffix;
		}
		returnString = BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).toString();
		return prefix + returnString + suffix;
	}

	/**
	 * Attaches the function schema named functionName only when functionExecutor is non-null, and
	 * otherwise sends a plain chat request. Only the first choice is read, and it is appended to
	 * messages, so the caller's list grows by one.
	 */
	public static JsonNode doRequest(OpenAiServiceImplementation openAiServiceImplementation,
			List<ChatMessage> messages, FunctionExecutor functionExecutor, String functionName) {
		try {
			ChatCompletionRequest chatCompletionRequest;
			if (functionExecutor != null) {
				chatCompletionRequest = openAiServiceImplementation.getChatRequestWithFunction(messages,
						functionExecutor, functionName);
			} else {
				chatCompletionRequest = openAiServiceImplementation.getChatRequest(messages);
			}
			log.debug("Chat was created");
			ChatCompletionResult chatCompletionResult = openAiServiceImplementation.getOpenAiService()
					.createChatCompletion(chatCompletionRequest);
			ChatMessage responseMessage = chatCompletionResult.getChoices().get(0).getMessage();
			messages.add(responseMessage);
			ChatFunctionCall functionCall = responseMessage.getFunctionCall();
			if (functionCall != null) {
				// A function call is answered with its argument JSON. If the printed arguments are
				// empty, the result is BAD_REQUEST.
				if (!functionCall.getArguments().toPrettyString().isEmpty()) {
					System.out.println("Executed " + functionCall.getName() + ".");
					return functionCall.getArguments();
				}
				throw new ResourceException(HttpStatus.BAD_REQUEST, "Couldn't parse function call to OpenAI");
			}
			// A text reply is wrapped as {"response": text}. A null content throws inside the try
			// and ends as GATEWAY_TIMEOUT.
			if (!responseMessage.getContent().isEmpty()) {
				ObjectMapper objectMapper = new ObjectMapper();
				ObjectNode rootNode = objectMapper.createObjectNode();
				rootNode.put("response", responseMessage.getContent());
				return rootNode;
			}
			throw new ResourceException(HttpStatus.BAD_REQUEST, "Couldn't parse empty response OpenAI");
		} catch (ResourceException e) {
			throw e;
		} catch (Exception e) {
			log.debug(e);
			throw new ResourceException(HttpStatus.GATEWAY_TIMEOUT, "the OPen AI server did not respond");
		}
	}
}
