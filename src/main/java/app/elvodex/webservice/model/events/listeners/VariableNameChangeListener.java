/*
 * Keeps variable formulas in step with variable names by reacting to published variable events.
 * When an update changes a variable's name, it finds the model's variables that list it as a
 * dependency and rewrites each one's formula. When a variable is created, it re-evaluates every
 * formula in the model that already mentions the new name as a whole word. Both paths save the
 * changes through entityService.updateAll as pairs of a before copy and the changed variable.
 */
package app.elvodex.webservice.model.events.listeners;

import app.elvodex.webservice.EntityService;
import app.elvodex.webservice.helpers.FormulaEvaluator;
import app.elvodex.webservice.model.events.Event;
import app.elvodex.webservice.model.variable.Variable;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.event.EventListener;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class VariableNameChangeListener {

    private static final Logger log = LogManager.getLogger(VariableNameChangeListener.class);

    private static final String WORD_BOUNDARY = "\\b";

    public static final String ZERO_OR_MORE_CHARACTERS = ".*";

    private final EntityService entityService;

    public VariableNameChangeListener(EntityService entityService) {
        this.entityService = entityService;
    }

    @EventListener
    private void handleEvent(Event<Variable> variableEvent) {
        if (isNameChanged(variableEvent)) {
            Variable myNewVariable = variableEvent.getNewVersion();
            List<Variable> dependants = getDependants(myNewVariable);

            List<Pair<Variable, Variable>> pairs = dependants.stream().map(variable -> {
                // The copy is built before updateFormula changes the variable, so the pair carries
                // the state from before the change and then the state after it.
                Variable oldVariable = new Variable(variable);
                updateFormula(variable);
                return Pair.of(oldVariable, variable);
            }).toList();

            entityService.updateAll(Variable.class, pairs);
        }

        if(variableEvent.isCreate()) {

            Variable createdVariable = variableEvent.getNewVersion();
            // The new variable stays in its model's list only while the re-evaluation runs. The
            // finally block takes it out again, even when evaluation or saving throws.
            createdVariable.getAttachedModel().getVariables().add(createdVariable);
            try {
            // The name is lowercased, quoted and wrapped in word boundaries. For example, "Revenue"
            // gives ".*\b\Qrevenue\E\b.*", which matches "revenue*2" but not "netrevenue*2".
            String variableNamePattern = contains(exactWord(Pattern.quote(createdVariable.getVariableName().toLowerCase(Locale.ROOT))));
            // The stream covers the whole model list, including the just-added variable. Only
            // formulas whose evaluated text matches the whole-word pattern are re-evaluated.
            List<Pair<Variable, Variable>> variablesDependingOnCreatedVariable = createdVariable.getAttachedModel().getVariables().stream()
                    .filter(variable -> variable.getEvaluatedVariableFormula() != null)
                    .filter(variable -> variable.getEvaluatedVariableFormula().matches(variableNamePattern))
                    .map(variable -> {
                        Variable oldVariable = new Variable(variable);
                        variable.setEvaluatedVariableFormula(FormulaEvaluator.evaluateVariableFormula(variable));
                        return Pair.of(oldVariable, variable);
                    }).toList();

            // When nothing matched, updateAll is not called.
            if (!variablesDependingOnCreatedVariable.isEmpty()) {
                entityService.updateAll(Variable.class, variablesDependingOnCreatedVariable);
            }
            } finally {
                createdVariable.getAttachedModel().getVariables().remove(createdVariable);
            }
        }
    }

    /**
     * Rebuilds the formula from the evaluated text by turning "{id}" placeholders back into the
     * dependencies' current names. A variable with no evaluated formula is left unchanged.
     */
    private void updateFormula(Variable variable) {
        if (variable.getEvaluatedVariableFormula() != null) {
            String tempFormula = variable.getEvaluatedVariableFormula();
            for (Variable variableDependency : variable.getVariableDependencies()) {
                // The braces are escaped for the regex, and quoteReplacement inserts names
                // containing "$" or "\" literally. For example, "{7}*2" with dependency 7 named
                // "price" becomes "price*2".
                tempFormula = tempFormula.replaceAll("\\{" + variableDependency.getId() + "\\}", Matcher.quoteReplacement(variableDependency.getVariableName()));
            }
            variable.setVariableFormula(tempFormula);
        }
    }

    /**
     * The \b anchors only act where the name starts or ends with a word character.
     */
    public static String exactWord(String variableName) {
        return WORD_BOUNDARY + variableName + WORD_BOUNDARY;
    }

    public static String contains(String value) {
        return ZERO_OR_MORE_CHARACTERS + value + ZERO_OR_MORE_CHARACTERS;
    }


    /**
     * Compares the given variable's id against each dependency id in the same model, so a variable
     * is a dependant if any of its dependencies has that id.
     */
    private List<Variable> getDependants(Variable variable) {
        return variable.getAttachedModel().getVariables().stream().filter(otherVariable -> {
            return otherVariable.getVariableDependencies().stream().mapToLong(Variable::getId).anyMatch(value -> value == variable.getId());
        }).toList();
    }

    /**
     * isUpdate is checked first, so the old version is read only for updates. Names are compared
     * exactly, so a change of letter case alone counts as a rename.
     */
    private boolean isNameChanged(Event<Variable> variableEvent) {
        return variableEvent.isUpdate() && !variableEvent.getOldVersion().getVariableName()
                .equals(variableEvent.getNewVersion().getVariableName());
    }
}
