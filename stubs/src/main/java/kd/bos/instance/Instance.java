/*
 * Stand-in for the platform's kd.bos.instance.Instance: light-weight deployment is switched on by
 * the system property lightweight.deploy=true.
 */
package kd.bos.instance;

public class Instance {

    public static boolean isLightWeightDeploy() {
        return Boolean.getBoolean("lightweight.deploy");
    }
}
