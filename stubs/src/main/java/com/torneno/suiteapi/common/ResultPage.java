// Stand-in for the platform's page of results: the array of the page's items.
package com.torneno.suiteapi.common;

public class ResultPage {
  private final Object results;

  public ResultPage(Object results) {
    this.results = results;
  }

  public Object getResults() {
    return results;
  }
}
