/*
 * Turns a variable's formula text into a spreadsheet formula for one data period. It rewrites
 * ConvergeTo(...) expressions and period keywords, then swaps references to other variables for
 * cell addresses or ranges. References are written as {id}, {id}[t±n] or {id}[predefined]. On the
 * first call for a variable they are parsed into VariableReplacementOccurrence entries stored on
 * the variable. Later calls reuse those entries with a different DataPeriod. Out-of-bounds offsets
 * and unclosed brackets are not thrown; they are collected as CellError entries in the caller's
 * map, keyed by variable id.
 */
package app.elvodex.webservice.xlhandler;

import app.elvodex.webservice.helpers.CellError;
import app.elvodex.webservice.helpers.DataPeriod;
import app.elvodex.webservice.helpers.StringReplacer;
import app.elvodex.webservice.helpers.VariableReplacementOccurrence;
import app.elvodex.webservice.model.variable.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static helpers, so the constructor is private.
 */
public class VariableEvaluator {

    private static final Logger log = LogManager.getLogger(VariableEvaluator.class);

    private VariableEvaluator() {
    }

    /**
     * Group 2 is the ConvergeTo argument. The greedy .+ runs to the last closing parenthesis, so
     * nested calls stay inside the target.
     */
    private static final String CONVERGE_TO_GROUPS = "(convergeto\\()(.+)(\\))";
    public static final String EQUALS = "=";
    /**
     * Matches one time offset inside brackets: bare t, or t followed by an optional sign and
     * digits, such as t-1 or t+2.
     */
    private static final String REGEX_STRING_INTERVAL = "t[\\-|\\+]?\\d*";

    private static final Pattern PATTERN = Pattern.compile(REGEX_STRING_INTERVAL);
    private static final String LEFT_BRACKET = "[";
    private static final String RIGHT_BRACKET = "]";
    private static final String LEFT_CURLY = "{";
    private static final String RIGHT_CURLY = "}";
    /**
     * Segment index meaning the aggregate over all segments. It is also used as the period value
     * of a CellError raised while parsing, when no period applies.
     */
    public static final int AGGREGATION_SEGMENT = -1;
    private static final String ALL_PERIODS = "allperiods";
    private static final String HISTORICAL_PERIOD = "historicalperiod";
    private static final String PROJECTION_PERIOD = "projectionperiod";
    private static final String LAST_PERIOD = "lastperiod";
    private static final String FIRST_PERIOD = "firstperiod";

    /**
     * Keywords that stand for a whole range of periods rather than a single offset. Each is
     * handled before t-offset parsing.
     */
    private static final String[] PREDEFINED_MODIFIERS = {ALL_PERIODS, HISTORICAL_PERIOD, PROJECTION_PERIOD, LAST_PERIOD, FIRST_PERIOD};


    /**
     * A formula that parses as a number is returned as "=" plus that number. Otherwise, ConvergeTo
     * is applied, then period keywords, then reference replacement. Errors found along the way go
     * into formulaErrors, and a formula is still returned.
     */
    public static String evaluateVariable(Variable variable, DataPeriod dataPeriod,
                                          Map<Long, List<CellError>> formulaErrors) {
        String currentEvaluatedFormula = variable.getEvaluatedVariableFormula();

        try {
            // If variableFormula is only a number, no operation is required
            Double.parseDouble(currentEvaluatedFormula);
            return asFormula(currentEvaluatedFormula);
        } catch (Exception e) {
            // Are there any convergence factors?
            if (currentEvaluatedFormula.toLowerCase().matches(CONVERGE_TO_GROUPS)) {
                currentEvaluatedFormula = makeConvergeFunction(variable, dataPeriod, currentEvaluatedFormula);
            }

            currentEvaluatedFormula = replacePeriodIndicatorsAndPeriodChecks(variable, dataPeriod, currentEvaluatedFormula);
            // We evaluate on first iteration only
            if (variable.getReplacementOccurrences().isEmpty()) {
                evaluateVariableReplacers(variable, formulaErrors);
            }

            if (variable.getReplacementOccurrences() != null && !variable.getReplacementOccurrences().isEmpty()) {
                for (VariableReplacementOccurrence variableReplacement : variable.getReplacementOccurrences()) {
                    // Each occurrence is replaced in turn; because String.replace swaps every
                    // match, a duplicate occurrence of the same text finds nothing left to
                    // replace.
                    currentEvaluatedFormula = replace(currentEvaluatedFormula, getReplacementString(variable, dataPeriod, variableReplacement, formulaErrors), variableReplacement);
                }
                return asFormula(currentEvaluatedFormula);
            }
            return asFormula(currentEvaluatedFormula);
        }
    }

    private static String replace(String formula, String replacementString, VariableReplacementOccurrence variableReplacement) {
        // Replaces every instance of the occurrence's full text, such as {42}[t-1], not only the
        // first.
        return formula.replace(variableReplacement.searchString(), replacementString);
    }

    static String asFormula(String currentEvaluatedFormula) {
        // Prefixes "=" so the sheet treats the text as a formula, for example 3.5 becomes =3.5.
        return (EQUALS + currentEvaluatedFormula);
    }

    /**
     * Starts from the bracket part of the occurrence; for {42}[t-1] the prefix {42} is cut,
     * leaving [t-1]. A plain {42} leaves an empty string, which the null-modifier branch replaces
     * entirely.
     */
    private static String getReplacementString(Variable variable, DataPeriod dataPeriod, VariableReplacementOccurrence variableReplacement, Map<Long, List<CellError>> formulaErrors) {
        String replacementString = variableReplacement.searchString();
        String prefixSearchString = LEFT_CURLY + variableReplacement.searchVariable().getId() + RIGHT_CURLY;
        String targetReplacementString = replacementString.substring(prefixSearchString.length());

        // A variable without segments has only one column set, so the segment factor is forced to
        // 0 to avoid addressing a segment column it lacks.
        if (!variableReplacement.searchVariable().isModelledAtSegment()) {
            // The search variable is not modelled at segment level so the data period must match that.
            dataPeriod = new DataPeriod(variable.getAttachedModel(), dataPeriod.periodOffset(), 0, variableReplacement.searchVariable().isSingleOrConstantValue());
        }
        for (StringReplacer myReplacer : variableReplacement.stringReplacers()) {
            if (myReplacer.modifier() == null) {
                // No modifier
                targetReplacementString = switch (myReplacer.searchString()) {
                    case ALL_PERIODS ->
                            variableReplacement.searchVariable().generateAllPeriodsRange(dataPeriod);
                    case HISTORICAL_PERIOD -> variableReplacement.searchVariable().generateHistoricalRange(dataPeriod);
                    case PROJECTION_PERIOD ->
                            variableReplacement.searchVariable().generateProjectionRange(dataPeriod);
                    case FIRST_PERIOD ->
                            variableReplacement.searchVariable().generateFirstPeriodRange(dataPeriod);
                    case LAST_PERIOD ->
                            variableReplacement.searchVariable().generateLastPeriodRange(dataPeriod);
                    default ->
                            CellValueHelper.generateAddress(variableReplacement.searchVariable(), dataPeriod);
                };
            } else if (dataPeriod.isWithinBound(dataPeriod.periodOffset() + myReplacer.modifier())) {
                // The modifier shifts the period. For example, at offset 3 the occurrence [t-1]
                // gives modifier -1, so the address comes from offset 2, replaces "t-1", and the
                // brackets are stripped, leaving only that address.
                DataPeriod newDataPeriod = new DataPeriod(variable.getAttachedModel(), myReplacer.modifier() + dataPeriod.periodOffset(), dataPeriod.segmentOffsetFactor(), variableReplacement.searchVariable().isSingleOrConstantValue());
                String addressReplacementString = CellValueHelper.generateAddress(variableReplacement.searchVariable(), newDataPeriod);
                targetReplacementString = targetReplacementString.replace(myReplacer.searchString(), addressReplacementString);
                targetReplacementString = targetReplacementString.replace(LEFT_BRACKET, "").replace(RIGHT_BRACKET, "");

            } else {
                // Means that we are looking out of bounds.
                targetReplacementString = "-1";
                // An offset outside the data period writes -1 into the formula and records an
                // error with the current period offset.
                CellError e = new CellError(dataPeriod.periodOffset(), "OutOfBounds error", "You are trying to access an unsafe area using " +
                        myReplacer.searchString() + " in formula " + variable.getVariableFormula());
                formulaErrors.computeIfAbsent(variable.getId(), l -> new ArrayList<>()).add(e);
            }
        }
        return targetReplacementString;
    }

    // Replace period indicators and period checks.
    private static String replacePeriodIndicatorsAndPeriodChecks(Variable myVariable,
                                                                 DataPeriod dataPeriod,
                                                                 String currentEvaluatedFormula) {
        // The period indicator is 1-based, so offset 0 becomes 1. These replacements are
        // case-sensitive, so only lowercase keywords are rewritten.
        currentEvaluatedFormula = currentEvaluatedFormula.replace("periodindicator",
                Integer.toString(dataPeriod.periodOffset() + 1));
        // Flags the last projection period; with 10 projection periods, only offset 9 gives 1.
        currentEvaluatedFormula = currentEvaluatedFormula.replace("islastperiod",
                dataPeriod.periodOffset() + 1 == myVariable.getAttachedModel().getNbProjectionPeriod() ? "1" : "0");
        currentEvaluatedFormula = currentEvaluatedFormula.replace("isfirstperiod",
                dataPeriod.periodOffset() == 0 ? "1" : "0");
        return currentEvaluatedFormula;
    }

    /**
     * The remaining count includes the current period. For example, with 10 projection periods at
     * offset 6 it is 4; a previous value of 100 and a target of 200 give 100 + (200 - 100) / 4 =
     * 125.
     */
    private static String makeConvergeFunction(Variable variable, DataPeriod dataPeriod, String originalFormula) {
        // Convergence factor for the variable.
        // ConvergeTo(target) moves the value of a cell from the previous period towards the target,
        // spreading the remaining distance over the remaining projection periods.

        int remainingPeriod = variable.getAttachedModel().getNbProjectionPeriod() - dataPeriod.periodOffset();
        String previousCellAddress = CellValueHelper.generateAddress(variable, dataPeriod.previousPeriod());

        Pattern p = Pattern.compile(CONVERGE_TO_GROUPS, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(originalFormula);
        String target;
        // Matching here ignores case, so ConvergeTo(x) and convergeto(x) both yield the same
        // target.
        if (m.find()) {
            target = m.group(2);
        } else {
            // Fallback only strips the lowercase prefix and every closing parenthesis, including
            // any inside the target.
            target = originalFormula.replace("convergeto(", "");
            target = target.replace(")", "");

        }

        // Semicolons separate the arguments. When the previous cell is not numeric, the target
        // divided by the remaining periods is used instead.
        return "if(isNumber(" + previousCellAddress + ");" +
                previousCellAddress + "+(" + target + "-" + previousCellAddress + ")/" + remainingPeriod + ";" +
                target + "/" + remainingPeriod + ")";
    }

    /**
     * Works on a scratch copy of the formula that is only used to find references. Each found
     * reference is cut out of that copy so the search loops end, and the occurrences are stored on
     * the variable.
     */
    private static void evaluateVariableReplacers(Variable variable, Map<Long, List<CellError>> formulaErrors) {
        String currentEvaluatedFormula = variable.getEvaluatedVariableFormula();
        for (Variable searchVariable : variable.getVariableDependencies()) {
            // Predefined keywords are taken out first, so the t-offset search below never sees
            // them.
            currentEvaluatedFormula = checkForPredefinedModifiers(variable, currentEvaluatedFormula, searchVariable);

            // Assume a fixed formula, i.e. {Variable-ID}[Modifier 1, Modifier 2]
            String searchString = LEFT_CURLY + searchVariable.getId() + RIGHT_CURLY + LEFT_BRACKET;
            int stringIndex;
            do {
                stringIndex = currentEvaluatedFormula.indexOf(searchString);
                if (stringIndex != -1) {
                    // Points at the opening bracket, so the middle text runs from "[" to the first
                    // "]" after the reference, for example [t-1].
                    int stringIndexMiddleStart = stringIndex + (searchString.length() - 1);
                    if (currentEvaluatedFormula.indexOf(RIGHT_BRACKET, stringIndex) != -1) {
                        List<StringReplacer> replacers = new ArrayList<>();
                        int stringIndexStop = currentEvaluatedFormula.indexOf(RIGHT_BRACKET, stringIndex) + 1;

                        String startString = currentEvaluatedFormula.substring(0, stringIndex);
                        String middleString = currentEvaluatedFormula.substring(stringIndexMiddleStart, stringIndexStop);
                        String endString = currentEvaluatedFormula.substring(stringIndexStop);

                        // Every t-offset inside the brackets becomes its own replacer, so [t-1+t]
                        // yields two replacers, t-1 and t.
                        Matcher m = PATTERN.matcher(middleString);
                        String tempModifierString;
                        while (m.find()) {
                            tempModifierString = m.group();
                            int modifier;
                            if (tempModifierString.equals("t")) {
                                modifier = 0;
                            } else {
                                // parseInt accepts a leading sign, so t+2 gives 2 and t-1 gives
                                // -1.
                                modifier = Integer.parseInt(tempModifierString.replace("t", ""));
                            }
                            StringReplacer replacer = new StringReplacer(tempModifierString, modifier);
                            replacers.add(replacer);
                        }
                        // The replacers are sorted before use, and getReplacementString applies
                        // them in this stored order.
                        replacers.sort(StringReplacer.StringReplacerComparatorDesc);
                        String middleStringBeforeReplacements = middleString;
                        for (StringReplacer replacer : replacers) {
                            middleString = middleString.replace(replacer.searchString(), "");
                        }

                        middleString = middleString.replace(LEFT_BRACKET, "");
                        middleString = middleString.replace(RIGHT_BRACKET, "");
                        // Splicing drops the {id} prefix along with the bracket text, so the next
                        // indexOf finds the following occurrence rather than this one again.
                        currentEvaluatedFormula = startString + middleString + endString;

                        // The stored search text is the reference with its original brackets, such
                        // as {42}[t-1], so evaluateVariable can find it in later formulas.
                        VariableReplacementOccurrence vro = new VariableReplacementOccurrence(
                                searchVariable, LEFT_CURLY + searchVariable.getId() + RIGHT_CURLY.concat(middleStringBeforeReplacements), replacers);
                        variable.getReplacementOccurrences().add(vro);

                    } else {
                        // Without a closing bracket, the reference cannot be split, so an error is
                        // recorded and the search for this dependency stops.
                        CellError e = new CellError(AGGREGATION_SEGMENT, "FormulaError",
                                "Couldn't find terminating bracket for formula " + variable.getVariableFormula());
                        formulaErrors.computeIfAbsent(variable.getId(), l -> new ArrayList<>()).add(e);
                        break;
                    }
                }
            } while (stringIndex != -1); // Keep looping until no occurrences of this variable
            // Now we search for occurrences on the form {Variable-ID}
            searchString = LEFT_CURLY + searchVariable.getId() + RIGHT_CURLY;
            // Bare references such as {42} remain once the bracketed forms are gone. The braces
            // keep {4} from matching inside {42}.
            do {
                stringIndex = currentEvaluatedFormula.indexOf(searchString);
                if (stringIndex != -1) {
                    List<StringReplacer> replacers = new ArrayList<>();
                    StringReplacer replacer = new StringReplacer(searchString, null);
                    replacers.add(replacer);
                    VariableReplacementOccurrence vro = new VariableReplacementOccurrence(
                            searchVariable, searchString, replacers);
                    variable.getReplacementOccurrences().add(vro);
                    // All bare instances are removed at once, so one occurrence covers every plain
                    // reference to this variable.
                    currentEvaluatedFormula = currentEvaluatedFormula.replace(searchString, "");
                }
            } while (stringIndex != -1); // Keep looping until no occurrences of this variable
        }
    }

    /**
     * Runs before t-offset parsing, because "lastperiod", "firstperiod", "historicalperiod" and
     * "projectionperiod" each contain a "t" that PATTERN would take as an offset.
     */
    private static String checkForPredefinedModifiers(Variable variable, String currentEvaluatedFormula, Variable searchVariable) {
        // Each keyword that appears gets one occurrence, and all its instances are cut from the
        // scratch formula, like the bare-reference case.
        for (String predefinedModifier : PREDEFINED_MODIFIERS) {
            String searchString = LEFT_CURLY + searchVariable.getId() + RIGHT_CURLY + LEFT_BRACKET + predefinedModifier + RIGHT_BRACKET;
            if (currentEvaluatedFormula.contains(searchString)) {
                StringReplacer replacer = new StringReplacer(predefinedModifier, null);
                VariableReplacementOccurrence vro = new VariableReplacementOccurrence(
                        searchVariable, searchString, Collections.singletonList(replacer));
                variable.getReplacementOccurrences().add(vro);
                currentEvaluatedFormula = currentEvaluatedFormula.replace(searchString, "");
            }
        }
        return currentEvaluatedFormula;
    }
}
