// Stand-in for the platform's page of results: the page's items and how many items there are in all.
package com.torneno.suiteapi.common;

public class ResultPage {
  private final Object[] results;
  private final int numResults;

  public ResultPage(Object[] results, int numResults) {
    this.results = results;
    this.numResults = numResults;
  }

  public Object[] getResults() {
    return results;
  }

  public int getNumResults() {
    return numResults;
  }
}
