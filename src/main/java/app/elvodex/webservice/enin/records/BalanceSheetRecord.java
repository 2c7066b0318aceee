/*
 * Carries one balance sheet for a company as an immutable record: identifiers, a currency code,
 * several dozen line items from intangible assets through equity and debt, the accounting year and
 * an app_url string. Every figure is a boxed Float, so any item can be null. Totals are stored as
 * given, not computed or checked against their parts. Accessors keep the snake_case component
 * names, for example total_assets().
 */
package app.elvodex.webservice.enin.records;

import jakarta.validation.constraints.NotNull;

public record BalanceSheetRecord(

        String uuid,

           @NotNull String accounts_uuid,

        String currency_code,

        Float research_and_development,

        Float licenses_and_patents,

        Float deferred_tax_asset,

        Float goodwill,

        Float total_intangible_assets,

        Float land_buildings_and_other_real_estate,

        Float machinery_and_equipment,

        Float ships_rigs_planes_etc,

        Float operating_movable_property_furniture_tools_etc,

        Float total_tangible_assets,

        Float investments_in_subsidiaries,

        Float investments_in_group_companies,

        Float loan_to_group_companies,

        Float investments_in_associated_companies,

        Float loans_to_associated_companies,

        Float change_in_inventory_of_work_in_progress,

        Float equities_and_investments,

        Float bonds_and_other_long_term_receivables,

        Float pension_fund,

        Float fixed_fin_assets,

        Float other_fixed_assets,

        Float total_fixed_assets,

        Float raw_materials_and_purchased_semifinished_goods,

        Float work_in_progress,

        Float finished_goods,

        Float total_inventories,

        Float accounts_receivables,

        Float other_short_term_receivables,

        Float accounts_receivables_group_companies,

        Float payments_to_be_received_from_owners,

        Float total_receivables,

        Float equities_and_investments_in_group_companies,

        Float marketable_shares,

        Float marketable_bonds,

        Float other_marketable_fin_instruments,

        Float other_fin_instruments,

        Float total_short_term_investments,

        Float cash_and_deposits,

        Float other_current_assets,

        Float total_current_assets,

        Float total_assets,

        Float share_capital,

        Float treasury_stock,

        Float share_premium_reserve,

        Float other_paid_up_equity,

        Float paid_up_equity,

        Float reserve_for_valuation_variations,

        Float retained_equity,

        Float retained_earnings,

        Float minority_interest,

        Float total_equity,

        Float pension_liabilities,

        Float deferred_tax_assets,

        Float allowances_for_liabilities,

        Float total_allowances_for_liabilities,

        Float convertible_long_term_debt,

        Float debenture_loan,

        Float collateral_backed_debt_to_fin_institutions,

        Float long_term_debt_to_group_companies,

        Float subordinated_debt,

        Float misc_long_term_debt,

        Float other_long_term_debt,

        Float total_other_long_term_debt,

        Float total_long_term_debt,

        Float convertible_short_term_debt,

        Float certificate_loans,

        Float debt_to_fin_institutions,

        Float accounts_payable,

        Float tax_payable,

        Float value_added_taxes,

        Float dividend,

        Float short_term_debt_to_group_companies,

        Float other_current_debt,

        Float total_current_debt,

        Float total_liabilities,

        Float total_equity_and_liabilities,

        Float overdraft,

        Float overdraft_limit,

        Float loss_buffer,

        @NotNull Integer accounting_year,

        @NotNull String company_uuid,

        @NotNull String accounts_type_uuid,

        String app_url
){}
