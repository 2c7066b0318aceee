/*
 * Pairs a company's identity record with its details record; either may be null.
 */
package app.elvodex.webservice.enin.records;

public record CompanyNameRecord(
        CompanyRecord company,
        CompanyDetailsRecord company_details
){
}
