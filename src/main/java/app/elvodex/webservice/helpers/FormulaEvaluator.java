package app.elvodex.webservice.helpers;

import app.elvodex.webservice.model.variable.Variable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * First step of the formula engine: turns the formula a user typed into the evaluated formula that
 * VariableEvaluator reads.
 */
public final class FormulaEvaluator {

    private FormulaEvaluator() {
    }

    /**
     * Lower-cases the formula and replaces each whole-word name of a variable of the same model
     * (the variable itself included) by "{id}", longer names first, so "Revenue[t-1]*1.1" gives
     * "{12}[t-1]*1.1". The variable's dependencies become exactly the variables referenced. Words
     * that name no variable stay as lower-case text; a blank formula gives "0".
     */
    public static String evaluateVariableFormula(Variable variable) {
        List<Variable> dependencies = new ArrayList<>();
        String formula = variable.getVariableFormula();
        String evaluatedFormula = "0";
        if (formula != null && !formula.isBlank()) {
            evaluatedFormula = formula.trim().toLowerCase(Locale.ROOT);
            List<Variable> candidates = new ArrayList<>(variable.getAttachedModel().getVariables());
            if (!candidates.contains(variable)) {
                candidates.add(variable);
            }
            List<Variable> named = candidates.stream()
                    .filter(candidate -> candidate.getId() != null && candidate.getVariableName() != null
                            && !candidate.getVariableName().isBlank())
                    .sorted(Comparator.comparingInt((Variable candidate) -> candidate.getVariableName().length()).reversed())
                    .toList();
            for (Variable candidate : named) {
                Pattern pattern = Pattern.compile("(?<![\\w{])" + Pattern.quote(candidate.getVariableName().trim().toLowerCase(Locale.ROOT)) + "(?![\\w}])");
                Matcher matcher = pattern.matcher(evaluatedFormula);
                if (matcher.find()) {
                    evaluatedFormula = matcher.replaceAll(Matcher.quoteReplacement("{" + candidate.getId() + "}"));
                    if (dependencies.stream().noneMatch(dependency -> Objects.equals(dependency.getId(), candidate.getId()))) {
                        dependencies.add(candidate);
                    }
                }
            }
        }
        variable.getVariableDependencies().clear();
        variable.getVariableDependencies().addAll(dependencies);
        return evaluatedFormula;
    }
}
