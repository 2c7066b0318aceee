/*
 * Default factory hook that returns null; implementations supply a real CalcDocument.
 */
package app.elvodex.webservice.xlhandler;

public interface CalcDocumentFactory {
    default CalcDocument getDocument() {
        return null;
    }
}
