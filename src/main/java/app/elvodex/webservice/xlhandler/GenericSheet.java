/*
 * Abstraction over one spreadsheet sheet: writing values and formulas by column and row,
 * triggering recalculation, and reading results, raw values or cell errors back.
 */
package app.elvodex.webservice.xlhandler;

public interface GenericSheet {

    void computeCellValues(CellValue... models);

    String getName();

    void setFormula(String formula, int column, int row);

    void setCellValues(CellValue... models);

    void setValue(String[][] excelRows, int columns, int rows);

    double getValue(int column, int row);

    double getValueWithoutRecalculation(int column, int row);

    void computeCalculations();

    void computeCell(int column, int row);

    Object[][] getValues(int endColumn, int endRow);

    String getErrorInCell(int column, int row);

    void setRowValues(int row, String[] stringArray);

    /**
     * Immutable value for one cell position, built by CellValueHelper.cellValueOf from a variable
     * value.
     */
    record CellValue(double value, int column, int row) {
    }
}
