/*
 * Builds a portal's branding map by evaluating an expression call to a!prtl_util_brandingMap with
 * the portal bound as ri!portalObject, inside a script context that carries the current service
 * context. Each call makes fresh bindings and a fresh script context, so no evaluation state is
 * shared between calls.
 */
package com.torneno.portaldesigner.functions.designer;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.cdt.value.PortalDto;

/**
 * This function calls a portal library function to build the branding map of a portal.
 */
public class GetBrandingMap {

    private final ServiceContextProvider serviceContextProvider;

    public GetBrandingMap(ServiceContextProvider serviceContextProvider) {
        this.serviceContextProvider = serviceContextProvider;
    }

    public ImmutableDictionary getBranding(PortalDto portalDto) throws ScriptException {
        // The expression text reads ri!portalObject, so the binding must use Domain.RI and the
        // exact name portalObject; changing either side alone breaks the evaluation.
        AppianBindings newBindings = new AppianBindings();
        newBindings.set(new Id(Domain.RI, "portalObject"), (portalDto.toValue()));

        // Fetched per call, so the evaluation runs under whatever service context the provider
        // supplies at that moment.
        ServiceContext serviceContext = serviceContextProvider.get();
        AppianScriptContext scriptContext = AppianScriptContextBuilder.init()
            .serviceContext(serviceContext)
            .bindings(newBindings)
            .build();

        Value<Object> eval = ParseFactory.create("a!prtl_util_brandingMap(portalObject: ri!portalObject)")
            .eval(EvalPath.init(), scriptContext);
        // The cast expects the library function to return a dictionary; any other result type
        // raises ClassCastException here.
        return (ImmutableDictionary) eval.getValue();
    }
}
