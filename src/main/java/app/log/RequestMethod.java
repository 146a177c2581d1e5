/*
 * Integer codes for the two methods HttpClient handles, matched against Request.method.
 */
package app.log;

public interface RequestMethod {

    Integer METHOD_GET = 1;

    Integer METHOD_POST = 2;
}
