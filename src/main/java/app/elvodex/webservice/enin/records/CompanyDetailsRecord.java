/*
 * Carries a company's latest accounting year as an Integer that may be null.
 */
package app.elvodex.webservice.enin.records;

public record CompanyDetailsRecord(
        Integer latest_accounting_year
){}
