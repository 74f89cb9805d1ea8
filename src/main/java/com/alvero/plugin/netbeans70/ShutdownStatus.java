/*
 * A DeploymentStatus with no state of its own: every getter returns a constant describing a
 * finished, successful execution of a stop command.
 */
package com.alvero.plugin.netbeans70;

import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.status.DeploymentStatus;

/**
 * The completed "stop" that PatchedProfiler reports when the profiled server shuts down.
 */
final class ShutdownStatus implements DeploymentStatus {

    public StateType getState() {
        return StateType.COMPLETED;
    }

    public CommandType getCommand() {
        return CommandType.STOP;
    }

    public ActionType getAction() {
        return ActionType.EXECUTE;
    }

    public String getMessage() {
        return "Server stopped";
    }

    public boolean isCompleted() {
        return true;
    }

    /**
     * The three flags agree with getState: completed, not failed and not running.
     */
    public boolean isFailed() {
        return false;
    }

    public boolean isRunning() {
        return false;
    }
}
