/*
 * Upload reply holder. MainActivity treats resultCODE 201 as a stored scan.
 */
package pt.dorririx.pdtexporter;

public class TResponse {
    int resultCODE;
    String resultMSG;
}
