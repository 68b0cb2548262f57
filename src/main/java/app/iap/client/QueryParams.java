/*
 * Carries a type string and a list of SKUs for a query, with a nested Builder that the constructor
 * takes.
 */
package app.iap.client;

import java.util.List;

public class QueryParams {
    public String type;
    public List<String> skus;

    public QueryParams(Builder builder) {
    }

    public static class Builder {
    }
}
