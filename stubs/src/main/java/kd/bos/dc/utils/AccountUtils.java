/*
 * Stand-in for the platform's kd.bos.dc.utils.AccountUtils, loaded by name: the environment holds
 * the one account of the current request context.
 */
package kd.bos.dc.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;

public class AccountUtils {

    public static List<RequestContext> getAllAccountsOfCurrentEnv() {
        return Collections.singletonList(RequestContext.getOrCreate());
    }
}
