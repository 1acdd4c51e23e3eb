/*
 * Looks up request-context and account methods by reflection once, at class load, and exposes
 * tenant id, account id and per-account path prefixes. Each getter invokes the cached Method
 * objects and falls back to an empty string or an empty list on any failure. That includes the
 * case where the lookup failed and the fields stayed null.
 */
package kd.bos.fileservice.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TAUtil {
    public static final String EMPTY_STR = "";

    private static final Log logger = LogFactory.getLog(TAUtil.class);

    private static Method getOrCreateRequestContext;

    private static Method getAccountId;

    private static Method getTenantId;

    private static Method getAllAccountsOfCurrentEnv;

    // 通过反射获取上下文与账套相关方法，避免直接依赖
    static {
        // A failed lookup is only logged. Every field not yet assigned stays null, so if
        // RequestContext is missing, the AccountUtils method is never looked up either.
        try{
            Class<?> cls = Class.forName("kd.bos.context.RequestContext");
            getAccountId = cls.getMethod("getAccountId");
            getOrCreateRequestContext = cls.getMethod("getOrCreate");
            getTenantId = cls.getMethod("getTenantId");

            Class<?> accountUtilsClass = Class.forName("kd.bos.dc.utils.AccountUtils");
            getAllAccountsOfCurrentEnv = accountUtilsClass.getMethod("getAllAccountsOfCurrentEnv");
        }catch (Exception e){
            logger.warn("FilePathCheckUtil static error.", e);
        }
    }


    public static String getTenantId() {
        try {
            // getOrCreate is static, so it is invoked with a null receiver, and its result is then
            // the target of getTenantId.
            return (String) getTenantId.invoke(getOrCreateRequestContext.invoke(null));
        } catch (Exception e) {
            return EMPTY_STR;
        }
    }

    public static String getAccountId() {
        try {
            return (String) getAccountId.invoke(getOrCreateRequestContext.invoke(null));
        } catch (Exception e) {
            return EMPTY_STR;
        }
    }

    /**
     * @param splitStr should support "\",as showed as a sample below.
     *                 List<String> allTAPrefixList =  TAUtil.getAllTAPrefixList("\\");
     */
    public static List<String> getAllTAPrefixList(String splitStr) {
        try {
            List<?> accountList = (List<?>)getAllAccountsOfCurrentEnv.invoke(null);
            List<String> taPrefixList = new ArrayList<>(1);

            // A null account list throws inside the try block, which yields the empty list.
            for (Object account : accountList) {
                Method[] methods = account.getClass().getMethods();
                StringBuilder taPrefix = new StringBuilder();
                String tenantId = null;
                String accountId = null;

                // Public methods are matched by name only. If an account has no such getter, the
                // value stays null and is appended as the text "null".
                for (Method getter : methods) {
                    String methodName = getter.getName();
                    if (methodName.equals("getTenantId")) {
                        tenantId = (String) getter.invoke(account);
                    } else if (methodName.equals("getAccountId")) {
                        accountId = (String) getter.invoke(account);
                    }
                }

                // With splitStr "\\", tenant "t1" and account "a1", the prefix is "\t1\a1".
                taPrefix.append(splitStr).append(tenantId).append(splitStr).append(accountId);
                taPrefixList.add(taPrefix.toString());
            }

            return taPrefixList;
        } catch (Exception e) {
            // Any failure gives an immutable empty list rather than partial results.
            return Collections.emptyList();
        }
    }
}
