/*
 * Gives every caller the same UniversalInputStrategy instance, created once per dispatcher.
 */
package unnamed;

public class EditDispatcher {
    private final UniversalInputStrategy strategy = new UniversalInputStrategy();

    public void recordEdit(InputEdit edit) {
    }

    public InputStrategy getStrategy() {
        return strategy;
    }

    public void reset() {
    }
}
