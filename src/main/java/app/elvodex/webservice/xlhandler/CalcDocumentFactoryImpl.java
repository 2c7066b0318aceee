/*
 * Spring component that hands out a new POI-backed CalcDocument on every getDocument call, with no
 * caching or sharing between callers.
 */
package app.elvodex.webservice.xlhandler;

import org.springframework.stereotype.Component;

@Component
public class CalcDocumentFactoryImpl implements CalcDocumentFactory {
    @Override
    public CalcDocument getDocument() {
        return new POICalcDocument();
    }
}
