/*
 * One accounting year of a company's income statement as read from Enin; every amount may be null,
 * but validation requires the accounting year.
 */
package app.elvodex.webservice.enin.records;

import jakarta.validation.constraints.NotNull;

public record IncomeStatementRecord(

        Float total_sales,

        Float other_operating_income,

        Float cost_of_goods_sold,

        Float inventory_change,

        Float personnel_expenses,

        Float other_operating_expenses,

        Float ordinary_depreciation,

        Float write_downs,

        Float total_fin_income,

        Float total_fin_expenses,

        Float total_taxes,

        @NotNull Integer accounting_year
){}
