// Stand-in for the host application's API, written from the plug-ins' calls; the host supplies the real class.
package com.flowjo.lib.parameters;

import java.util.List;

/** Gives the parameter names of the data a plug-in works on. */
public interface ParameterSetMgrInterface {
    List<String> getParameterNames();
}
