// Stand-in for an unidentified owner of a controller (not served).
package controllers;

public final class ControllerHolder {
    public final Controller controller;

    public ControllerHolder(Controller controller) {
        this.controller = controller;
    }
}
