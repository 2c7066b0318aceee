/*
 * Record that carries a model's settings as validated request and response data, and is built by
 * Model.asData. Historical periods must be 0 to 5, projection periods 1 to 21, and currency 1 to 5
 * characters. companyNumber, locked, includeYTD and keyParam are not constrained.
 */
package app.elvodex.webservice.model;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

public record ModelData(
        Long id,
        @NotEmpty
        @NotNull String name,
        @NotNull
        @Min(value = 0, message = "Start year must be greater than 0")
        Integer startYear,
        @NotNull
        @Min(value = 0, message = "Number of historical periods can't be less than 0")
        @Max(value = 5, message = "You can only have 5 years of historical periods")
        Integer nbHistoricalPeriod,
        @NotNull
        @Min(value = 1, message = "You need at least one projection period")
        @Max(value = 21, message = "You can only have 20 years of projection periods")
        Integer nbProjectionPeriod,
        @NotNull String company,
        String companyNumber,
        @NotNull
        @Size(min = 1, max = 5, message = "Currency must be a string between 1 to 5 characters")
        String currency,
        @Pattern(regexp = "property|template|") String simpleModel,
        boolean locked,
        boolean includeYTD,
        KeyParam keyParam
) {

    /**
     * For explicitly declared record accessors, the component annotations are not copied to the
     * method, so each constraint is repeated here to keep getter-level validation.
     */
    @NotEmpty
    @NotNull
    public String name() {
        return name;
    }

    @NotNull
    @Min(value = 0, message = "Start year must be greater than 0")
    public Integer startYear() {
        return startYear;
    }

    @NotNull
    @Min(value = 0, message = "Number of historical periods can't be less than 0")
    @Max(value = 5, message = "You can only have 5 years of historical periods")
    public Integer nbHistoricalPeriod() {
        return nbHistoricalPeriod;
    }

    @NotNull
    @Min(value = 1, message = "You need at least one projection period")
    @Max(value = 21, message = "You can only have 20 years of projection periods")
    public Integer nbProjectionPeriod() {
        return nbProjectionPeriod;
    }

    @NotNull
    public String company() {
        return company;
    }

    @NotNull
    @Size(min = 1, max = 5, message = "Currency must be a string between 1 to 5 characters")
    public String currency() {
        return currency;
    }

    @Pattern(regexp = "property|template|")
    public String simpleModel() {
        return simpleModel;
    }
}
