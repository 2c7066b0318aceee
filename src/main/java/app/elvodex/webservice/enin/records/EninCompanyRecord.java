/*
 * Bundles a company number with its description and arrays of income statements and balance
 * sheets.
 */
package app.elvodex.webservice.enin.records;

public record EninCompanyRecord(
        String companyNumber,
        EninCompanyDescriptionRecord description,
        IncomeStatementRecord[] incomeStatementRecords,
        BalanceSheetRecord[] balanceSheetRecords
){
}
