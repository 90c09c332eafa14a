package unnamed;

/**
 * Run by a timer while a spinner is shown over a widget: each run repaints
 * the widget, which draws the next turn of the spinner.
 */
final class SpinnerTask extends SafeTimerTask
{
    private final Widget target;

    SpinnerTask(Widget target)
    {
        super("spinner " + target, 1);
        this.target = target;
    }

    protected final void execute()
    {
        this.target.repaint();
    }
}
