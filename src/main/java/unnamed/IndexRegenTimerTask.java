package unnamed;

/**
 * Periodic timer task run by the index factory - passes on regen request to the
 * underlying index.
 */
final class IndexRegenTimerTask extends SafeTimerTask
{
    private final CdbIndex3 index;

    public IndexRegenTimerTask(CdbIndex3 index)
    {
        super("CdbIndex " + index.getName() + " regen timer task", 2);
        this.index = index;
    }

    protected final void execute()
    {
        AppUtils.logEntryUnflushed(-8595504495021050964L, new Object[] {
            String.valueOf(index.getName())
        });
        // Passes true here, while regeneration runs pass false.
        index.maybeCompact(true);
    }
}
