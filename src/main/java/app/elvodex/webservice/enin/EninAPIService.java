/*
 * Fetches a company's accounts and its description from two Enin endpoints with blocking WebClient
 * calls and merges them into one EninCompanyRecord. The accounts call runs first through the
 * datasets client, then the description call through the analysis client, and both build their
 * URIs on baseUrl. An error status from either call is rethrown as a ResourceException carrying
 * the same HTTP status.
 */
package app.elvodex.webservice.enin;

import app.elvodex.webservice.enin.records.BalanceSheetRecord;
import app.elvodex.webservice.enin.records.EninCompanyDescriptionRecord;
import app.elvodex.webservice.enin.records.EninCompanyRecord;
import app.elvodex.webservice.enin.records.IncomeStatementRecord;
import app.elvodex.webservice.helpers.exceptions.ResourceException;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

/**
 * Reads a company's accounts from the Enin API: its figures through the datasets client, its
 * description through the analysis client.
 */
@Service
public class EninAPIService {

    private final WebClient webClientDataset;
    private final WebClient webClientAnalysis;
    private final String baseUrl;

    public EninAPIService(@Qualifier("webClientDataset") WebClient webClientDataset,
                          @Qualifier("webClientAnalysis") WebClient webClientAnalysis,
                          @Value("${enin.api.base-url}") String baseUrl) {
        this.webClientDataset = webClientDataset;
        this.webClientAnalysis = webClientAnalysis;
        this.baseUrl = baseUrl;
    }

    /**
     * Shape of the accounts response body; the component names are the JSON field names, so they
     * keep the snake case of the body.
     */
    record Accounts(IncomeStatementRecord[] income_statements, BalanceSheetRecord[] balance_sheets) {
    }

    /**
     * The income statements and balance sheets of the company, or of its group when
     * doImportGroupFigures is set. An unknown company is answered with 404.
     */
    public EninCompanyRecord getCompanyRecord(String companyNumber, boolean doImportGroupFigures) {
        try {
            // The group flag is a URI variable, so true or false is written into the query string;
            // block() waits for the body, so the calling thread is held until both calls end.
            Accounts accounts = webClientDataset.get()
                    .uri(baseUrl + "/datasets/company/{companyNumber}/accounts?group={group}", companyNumber, doImportGroupFigures)
                    .retrieve()
                    .bodyToMono(Accounts.class)
                    .block();
            EninCompanyDescriptionRecord description = webClientAnalysis.get()
                    .uri(baseUrl + "/analysis/company/{companyNumber}/description", companyNumber)
                    .retrieve()
                    .bodyToMono(EninCompanyDescriptionRecord.class)
                    .block();
            return new EninCompanyRecord(companyNumber, description, accounts.income_statements(), accounts.balance_sheets());
        } catch (WebClientResponseException e) {
            // Only error statuses answered by Enin land here, and the code is copied unchanged, so
            // a 404 from Enin reaches the client as 404.
            throw new ResourceException(HttpStatus.valueOf(e.getStatusCode().value()), "Enin could not give the accounts of " + companyNumber);
        }
    }
}
