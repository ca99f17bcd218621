// Stand-in for the platform's object selectors: what an object query selects.
package com.torneno.object.selector;

public interface Select {
}
