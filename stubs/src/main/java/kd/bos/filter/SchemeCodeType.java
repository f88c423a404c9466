// Stand-in for the host platform: how a filter scheme's content is written.
package kd.bos.filter;

public enum SchemeCodeType {
    JSON, XML
}
