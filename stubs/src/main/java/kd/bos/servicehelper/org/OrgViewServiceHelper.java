// Stand-in for the host platform: the org view service (its class name names queries on the org structure).
package kd.bos.servicehelper.org;

public class OrgViewServiceHelper {
}
