/*
 * Picks an action from a command's type string and runs it with the given result; "pushStat" is
 * the only type mapped to an action.
 */
package app.push;

public class PushCommandDispatcher {

    public <T> void dispatch(Command command, CommandResult<T> commandResult) {
        CommandAction action = null;
        try {
            switch (command.getType()) {
                case "pushStat": action = new PushStatAction();
                    break;
                default:
                    break;
            }
        } catch (ClassCastException e) {
            // A ClassCastException during the lookup is logged and the command is dropped without
            // running anything.
            com.pushwoosh.internal.utils.PWLog.error("Command", "Can't cast command");
            return;
        }

        // Any unmapped type leaves action null, so it is ignored without an error.
        if (action == null) return;
        action.execute(commandResult);
    }

}
