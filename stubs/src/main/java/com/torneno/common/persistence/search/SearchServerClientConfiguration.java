// Stand-in for the platform's search server settings: the node urls, from the system property
// searchserver.urls (comma-separated; default http://localhost:9200).
package com.torneno.common.persistence.search;

import com.google.common.base.Splitter;

import java.util.List;

public class SearchServerClientConfiguration {
  public List<String> getNodeUrls() {
    return Splitter.on(',').trimResults().omitEmptyStrings()
        .splitToList(System.getProperty("searchserver.urls", "http://localhost:9200"));
  }
}
