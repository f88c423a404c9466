/*
 * A single action that takes no arguments and returns nothing, marked as a functional interface so
 * that a lambda can implement it.
 */
package kd.epm.eb.service;

/**
 * @Description 支持lambda的接口
 */
@FunctionalInterface
public interface IRunner {

    void doRun();
}
