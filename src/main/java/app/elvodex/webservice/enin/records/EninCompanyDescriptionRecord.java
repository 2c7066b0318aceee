/*
 * Holds one company description with its type, owning company and from and to dates kept as
 * unparsed strings.
 */
package app.elvodex.webservice.enin.records;

public record EninCompanyDescriptionRecord(
            String uuid,
            String company_uuid,
            String company_description_type_uuid,
            String description,
            String from_date,
            String to_date,
            String app_url
){}
