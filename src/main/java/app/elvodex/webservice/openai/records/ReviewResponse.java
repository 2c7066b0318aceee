/*
 * Holds one review result for a forecast variable as a Jackson record. Every component is marked
 * required and carries a description, and the score is 1, 2 or 3 for stable, volatile or abnormal.
 */
package app.elvodex.webservice.openai.records;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

public record ReviewResponse(
		@JsonPropertyDescription("the id of the rated variable") @JsonProperty(required = true) long variableId,
		@JsonPropertyDescription("the score describing the reasonableness of the forecasted values. 1 is stable, 2 is volatile, 3 is abnormal") @JsonProperty(required = true) int score,
		@JsonPropertyDescription("the explanation for the score, no more than 20 words") @JsonProperty(required = true) String explanation,
		@JsonPropertyDescription("A suggested replacement for improving the modelling of the variable") @JsonProperty(required = true) String suggestion
) {
	
}
