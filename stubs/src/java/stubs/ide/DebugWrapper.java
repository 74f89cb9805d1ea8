/*
 * Stand-in for the IDE's "Debug File" action on Java, JSP and HTML files (its class name ends in
 * DebugWrapper, as the IDE's did); the 6 generation puts its Profile action right after it.
 */
package stubs.ide;

import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

public final class DebugWrapper extends CallableSystemAction {
    @Override
    public String getName() {
        return "Debug File";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public void performAction() {
        // Only prints, unlike the IDE's action, which debugs the file.
        System.out.println("debug: not in this stand-in");
    }
}
