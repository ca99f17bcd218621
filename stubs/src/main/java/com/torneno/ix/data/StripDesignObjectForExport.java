// Stand-in for the platform's export choice: whether exported objects leave out the values given as
// their parameterized export properties.
package com.torneno.ix.data;

public enum StripDesignObjectForExport {
  YES,
  NO
}
