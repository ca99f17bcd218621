// Stand-in for the platform's knowledge folder: content that holds documents, known by its name.
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

public class KnowledgeFolder extends Content {
  public KnowledgeFolder(String name) {
    super(name);
  }
}
