/*
 * Implements a three-argument spreadsheet function for Apache POI formula evaluation. It resolves
 * two date operands to Excel serial numbers and turns them into local dates in the system default
 * zone. It then returns the gap in whole years, total months or days, chosen by the unit string. A
 * wrong argument count gives #VALUE!, and an operand that can't be resolved gives #REF!.
 */
package app.elvodex.webservice.helpers.poiudf;

import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.EvaluationException;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.OperandResolver;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.Function;
import org.apache.poi.ss.usermodel.DateUtil;

public final class DateDif implements Function {
    private static final Logger log =  LogManager.getLogger(DateDif.class);

    @Override
    public ValueEval evaluate(ValueEval[] valueEvals, int srcCellRow, int srcCellCol) {
        // The argument count is checked before any operand is resolved, so a two- or four-argument
        // call returns #VALUE! instead of failing on the array index.
        if (valueEvals.length != 3) return ErrorEval.VALUE_INVALID;
        try {
            ValueEval v1 = OperandResolver.getSingleValue(valueEvals[0], srcCellRow, srcCellCol);
            ValueEval v2 = OperandResolver.getSingleValue(valueEvals[1], srcCellRow, srcCellCol);

            double startDate = OperandResolver.coerceValueToDouble(v1);
            double endDate = OperandResolver.coerceValueToDouble(v2);

            String unit = OperandResolver.coerceValueToString(OperandResolver.getSingleValue(valueEvals[2], srcCellRow, srcCellCol));

            Instant javaStartDate = DateUtil.getJavaDate(startDate).toInstant();
            Instant javaEndDate = DateUtil.getJavaDate(endDate).toInstant();

            Period period = Period.between(
                    javaStartDate.atZone(ZoneId.systemDefault()).toLocalDate(),
                    javaEndDate.atZone(ZoneId.systemDefault()).toLocalDate());

            NumberEval eval;
            // The match is case-sensitive, so "Y" or "D" falls through to the default branch.
            switch (unit) {
                case "y" -> eval = new NumberEval(period.getYears());
                // Example: 2020-01-15 to 2021-03-10 is 1 year, 1 month and 23 days, so the result
                // is 1 * 12 + 1 = 13.
                case "m" -> eval = new NumberEval(period.getYears() * 12 + period.getMonths());
                // This counts whole 24-hour spans between the instants, so a start serial with a
                // later time of day than the end serial gives one day less.
                case "d" -> eval = new NumberEval(ChronoUnit.DAYS.between(javaStartDate, javaEndDate));
                // Any other unit counts whole calendar years, like "y".
                default -> eval = new NumberEval(period.getYears());
            }

            return eval;
        } catch (EvaluationException | FormulaParseException e) {
            return ErrorEval.REF_INVALID;
        }
    }
}
