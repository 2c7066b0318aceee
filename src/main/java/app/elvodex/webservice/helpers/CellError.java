/*
 * Describes one error at a period, with its type and message text.
 */
package app.elvodex.webservice.helpers;

public record CellError(Integer period, String type, String message){}
