// Stand-in for the platform's result of an object selection: one page of result dictionaries.
package com.torneno.object;

import com.torneno.suiteapi.common.ResultPage;

public class AppianObjectSelectionResult {
  private final ResultPage resultPage;

  AppianObjectSelectionResult(ResultPage resultPage) {
    this.resultPage = resultPage;
  }

  public ResultPage getResultPage() {
    return resultPage;
  }
}
