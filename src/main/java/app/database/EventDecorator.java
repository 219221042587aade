package app.database;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Supplies the parameters, headers and JSON body for one report of a batch of events; copy returns a
 * new instance with the same settings.
 */
public interface EventDecorator {
    Map getExtraParams(List events);
    Map getCommonHeaders(List events);
    JSONArray buildRequestBody(List events);
    EventDecorator copy();
}
