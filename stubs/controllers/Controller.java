// Stand-in for an unidentified controller type (not served): execute performs its pending action,
// which may run only once isReady holds.
package controllers;

public interface Controller {
    boolean isReady();

    void execute();
}
