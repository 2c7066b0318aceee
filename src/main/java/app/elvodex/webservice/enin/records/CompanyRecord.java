/*
 * Holds a company's name together with its org_nr and org_nr_schema strings.
 */
package app.elvodex.webservice.enin.records;

public record CompanyRecord(
        String name,
        String org_nr,
        String org_nr_schema
){
}
