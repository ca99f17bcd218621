// Stand-in for the platform's object query service. The util functions only hand it on to the
// suggestion stand-in, which reads the user store itself.
package com.torneno.object;

public class AppianObjectService {
}
