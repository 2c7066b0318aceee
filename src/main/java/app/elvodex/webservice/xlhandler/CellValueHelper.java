/*
 * Turns variable values into sheet cell coordinates and builds A1-style cell references for
 * variables. The column comes either from the model's constant column or from the variable's
 * primary column, shifted by a period offset, and the row is taken from the variable.
 */
package app.elvodex.webservice.xlhandler;

import app.elvodex.webservice.helpers.DataPeriod;
import app.elvodex.webservice.model.variable.Variable;
import app.elvodex.webservice.model.variablevalue.VariableValue;

public class CellValueHelper {

    /**
     * Number of letters A to Z, 26; column numbers are split in this base into an optional prefix
     * letter and a final letter.
     */
    public static final int AZ_COUNTER = 'Z' - 'A' + 1;

    /*
     * Display utility
     */

    public static GenericSheet.CellValue cellValueOf(VariableValue variableValue) {
        Variable variable = variableValue.getAttachedVariable();
        int columnOfSegmentAndPeriod =
                variable.columnOfSegmentAndPeriod(variableValue.getAttachedSegment(), variableValue.getPeriod());
        return new GenericSheet.CellValue(variableValue.getValue().floatValue(), columnOfSegmentAndPeriod, variable.getRow());
    }

    /* Generate the address of this cell value */
    public static String generateAddress(Variable variable, DataPeriod dataPeriod) {
        // Check what kind of variable this is
        int columnToAssess;
        // Constant variables share the model's constant column shifted by the segment offset; all
        // others start at their own primary column shifted by the total period offset.
        if (variable.isSingleOrConstantValue()) {
            columnToAssess =
                    variable.getAttachedModel().getConstantColumn() + dataPeriod.getSegmentOffsetAsInteger();
        } else {
            columnToAssess = variable.getPrimaryColumn() + dataPeriod.getTotalOffsetAsInteger();
        }
        return generateAddress(variable, columnToAssess);
    }

    /* Generate the address of this cell value, absolute for single or constant values */
    public static String generateAddress(Variable variable, int columnToAssess) {
        String returnString = "";
        // Rows are zero-based here while A1 references count from 1, hence the +1.
        int rowToAssess = variable.getRow() + 1;

        // Example: column 27 gives multiplier 1 and rest 1, so prefix A and letter B, giving AB;
        // column 26 gives AA, and column 25 gives Z with no prefix.
        int multiplier = columnToAssess / AZ_COUNTER;
        int rest = columnToAssess % AZ_COUNTER;

        String prefix = "";
        if (multiplier >= 1) {
            prefix = Character.toString((char) ('A' + multiplier - 1));
        }

        String column = prefix + (char) ('A' + rest);

        // Single or constant values get a dollar-anchored reference such as $C$5, which stays
        // fixed when a formula holding it is copied.
        if (variable.isSingleOrConstantValue()) {
            returnString = "$" + column + "$" + rowToAssess;
        } else {
            returnString = column + rowToAssess;
        }

        return returnString;
    }

}
