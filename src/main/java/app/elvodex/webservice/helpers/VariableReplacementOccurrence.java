/*
 * Pairs a searched variable and its search string with a list of StringReplacer objects.
 */
package app.elvodex.webservice.helpers;

import app.elvodex.webservice.model.variable.Variable;

import java.util.List;

public record VariableReplacementOccurrence(
        Variable searchVariable,
        String searchString,
        List<StringReplacer> stringReplacers
){}
